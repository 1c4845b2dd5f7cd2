/*
 * Pick-up time choices, each holding its delay in seconds, with 0 for now and -1 for none.
 */
package com.obnerex.patron.ui.dialog;

public enum UFOPickUpType {
    MINS_30 (1800),
    MINS_45 (2700),
    MINS_60 (3600),
    MINS_NOW (0),
    NONE (-1);
	
	private long seconds;
	private UFOPickUpType(long seconds) {
		this.seconds = seconds;
	}
	
	public long getSeconds() {
		return this.seconds;
	}
}
