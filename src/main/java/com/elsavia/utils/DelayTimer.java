package com.elsavia.utils;

public class DelayTimer {
	public long startTime;
	public long delayMillis;
	public DelayTimer(long delayMillis) {
		super();
		this.delayMillis = delayMillis;
	}
	/**
	 * 如果还没超过指定时间，则等到指定时间到达为止
	 */
	public void waitRemaining() {
		// Without markStart, startTime is 0, so elapsed is huge and nothing sleeps.
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed <= delayMillis) {
			sleep(delayMillis - elapsed);
		}
	}
	public void markStart() {
		startTime = System.currentTimeMillis();
	}
	private void sleep(long t) {
		try {
			// An interrupt ends the wait early.
			Thread.sleep(t);	
			} catch(InterruptedException e) {
				return;
			}
	}
}
