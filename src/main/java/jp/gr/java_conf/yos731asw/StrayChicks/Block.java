package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

/**
 * An obstacle on a cell's edge. Stage.layout fills in the rectangle it is drawn in.
 */
public class Block implements Serializable{
	public int cell;
	public int orientation;   //0: horizontal, else vertical
	public int span;          //length in cells
	public float x, y, width, height;

	public Block(int cell, int orientation, int span){
		this.cell = cell;
		this.orientation = orientation;
		this.span = span;
	}
}
