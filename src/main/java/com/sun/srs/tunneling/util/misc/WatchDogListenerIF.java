package com.sun.srs.tunneling.util.misc;

/**
 * Specifies the methods needed by listeners wanting to receive 
 * notifications from the watchdog/timer. 
 */
public interface WatchDogListenerIF
{
	/**
	 * Invoked whenever a timer has expired.
	 */
	public void timeOut();
}
