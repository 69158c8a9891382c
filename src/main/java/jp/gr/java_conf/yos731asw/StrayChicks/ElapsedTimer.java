/*
 * Adds up frame times in ms until reset. tick and isExpired report when 2000 ms have passed, and
 * isHalfway when 1000 have.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;

public class ElapsedTimer implements Serializable{
	
	private final long threshold = 2000;
	private long elapsed;
	
	public ElapsedTimer(){}
	
	public void reset(){
		elapsed = 0;
	}
	
	public boolean tick(long now, long pre){
		elapsed += (now - pre);
		return elapsed >= threshold;
	}
	
	public boolean isHalfway(){
		return elapsed >= 1000;
	}
	
	public boolean isExpired(){
		return elapsed >= threshold;
	}
}
