/*
 * Adds up frame times in ms until reset; tick reports whether 2000 ms have passed in total.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

public class ThresholdTimer implements Serializable{
	
	private final long threshold = 2000;
	private long elapsed;
	
	public ThresholdTimer(){}
	
	public void reset(){
		elapsed = 0;
	}
	
	public boolean tick(long now, long pre){
		elapsed += (now - pre);
		return elapsed >= threshold;
	}
}
