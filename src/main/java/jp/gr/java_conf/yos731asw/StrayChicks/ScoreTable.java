/*
 * Twelve fixed point values that never rise, from 1000 down to 0.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

public class ScoreTable{

	public static final int[] scores = {1000, 500, 300, 200, 100, 70, 50, 30, 20, 10, 0, 0};
}
