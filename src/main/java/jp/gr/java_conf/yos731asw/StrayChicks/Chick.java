package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * A hole on the field. A chick within fallRadius of the centre falls in; within pullRadius it is
 * drawn toward it.
 */
public class Chick implements Serializable{
	public int kind;    //0: home, else trap
	public float x, y;
	public float fallRadius, pullRadius;

	public Chick(int kind, float x, float y, float fallRadius, float pullRadius){
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.fallRadius = fallRadius;
		this.pullRadius = pullRadius;
	}
}
