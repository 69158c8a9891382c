package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * A hole on the field. A chick within dx of the centre falls in; within dy it is drawn toward it.
 */
public class Chick implements Serializable{
	public int kind;    //0: home, else trap
	public float x, y;
	public float dx, dy;

	public Chick(int kind, float x, float y, float dx, float dy){
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
	}
}
