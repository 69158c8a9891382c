package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * A wall segment from (x1, y1) to (x2, y2). dirX and dirY give the side the field lies on.
 */
public class Wall implements Serializable{
	public float x1, y1, x2, y2;
	public int dirX, dirY;

	public Wall(float x1, float y1, float x2, float y2, int dirX, int dirY){
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.dirX = dirX;
		this.dirY = dirY;
	}
}
