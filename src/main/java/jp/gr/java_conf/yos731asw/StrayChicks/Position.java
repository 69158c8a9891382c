package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * A hole's place on the field: its kind (0 home, 1 trap) and its cell (row * 3 + column).
 */
public class Position implements Serializable{
	public int cell;
	public int kind;

	public Position(int kind, int cell){
		this.kind = kind;
		this.cell = cell;
	}
}
