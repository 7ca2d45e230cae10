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
		// This is time elapsed since markStart, not time left. Without markStart, startTime is 0,
		// so elapsed is huge and nothing sleeps.
		long timeToWait = System.currentTimeMillis() - startTime;
		if (timeToWait <= delayMillis) {
			sleep(delayMillis - timeToWait);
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
