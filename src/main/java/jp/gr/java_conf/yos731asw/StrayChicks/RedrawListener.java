/*
 * Single callback through which a redraw is asked for.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

public interface RedrawListener{
	public void onRedraw();
}
