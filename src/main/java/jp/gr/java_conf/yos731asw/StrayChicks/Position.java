package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * A hole's place on the field: y is its kind (0 home, 1 trap) and x its cell (row * 3 + column).
 */
public class Position implements Serializable{
	public int x;
	public int y;

	// Row first, as the stages list them: new Position(kind, cell).
	public Position(int y, int x){
		this.y = y;
		this.x = x;
	}
}
