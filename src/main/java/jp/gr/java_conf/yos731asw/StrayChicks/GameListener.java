/*
 * Callbacks for a game's start and its finish.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

public interface GameListener{
	public void onStart();
	public void onFinish();
}
