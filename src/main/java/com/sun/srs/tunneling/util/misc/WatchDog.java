package com.sun.srs.tunneling.util.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is simple watchdog timer. 
 */
public class WatchDog extends Thread
{
	private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.WatchDog.class");

	/**
	 * The default time the watchdog pauses each time it reads its loop count.
	 */
	protected static int LOOP_INTERVAL= 500;

	/**
	 * Flag that tells when it is time to terminate.
	 */
	protected boolean terminated;

	/**
	 * The total number of times to execute the counting loop.
	 */
	protected int calculatedLoopCount;

	/**
	 * The current number of times remaining for the counting loop to execute
	 */
	protected int currentLoopCount;

	/**
	 * Constructor provides the only way to create the timer. 
	 */
	public WatchDog(int intervalInSeconds)
	{
		log.log(Level.FINEST, "In WatchDog constructor");

		// Calculate loop count from timeout interval
		if (intervalInSeconds <= 0)
		{
			IllegalArgumentException iae= new IllegalArgumentException(
				"A zero or negative timeout interval was specified");
			log.log(Level.SEVERE, "FATAL", iae);
			throw iae;
		}
		// The interval is turned into a count of naps. For example, 30 s * 1000 / 500 gives 60
		// naps of 500 ms. Values above 2,147,483 seconds overflow the int product.
		calculatedLoopCount= intervalInSeconds * 1000 / LOOP_INTERVAL;
		currentLoopCount= calculatedLoopCount;

		terminated= false;
		// Gives tickle and terminate a thread to interrupt before run starts. run replaces it with
		// the thread actually executing it.
		watchDogThread= this;
	}

	/**
	 * The timer requires that somebody call its start method.
	 */
	public void run()
	{
		log.log(Level.FINE, "run() called");
		watchDogThread= Thread.currentThread();

		while (terminated == false)
		{
			synchronized (timerLock)
			{
				// The old value is tested, so a count of N allows N naps before expiry. tickle
				// resets the count under the same lock.
				if (currentLoopCount-- <= 0)
				{
					break;
				}
			}

			// Take a loop nap
			try
			{
				// An interrupt from tickle cuts this nap short. The loop then counts down again
				// from the reset value.
				Thread.sleep(LOOP_INTERVAL);
			}
			catch (InterruptedException ie)
			{
				// Interrupted by tickle() or terminate(); the loop
				// re-checks its state.
			}
		}

		// Listeners are told only on expiry, never after terminate(). They are called on the
		// watchdog thread while listLock is held. Adding or removing listeners from timeOut
		// changes the list under the open iterator.
		if (terminated == false)
		{
			synchronized (listLock)
			{
				Iterator ite= listeners.iterator();

				while (ite.hasNext())
				{
					WatchDogListenerIF wdl=
						(WatchDogListenerIF) ite.next();

					wdl.timeOut();
				}
			}
		}
	}

	/**
	 * The timer requires that somebody has added ast least one valid listener
	 * before it is started. 
	 */
	public void start() throws IllegalStateException
	{
		log.log(Level.FINEST, "start called");

		int listenerCount= 0;
		synchronized (listLock)
		{
			listenerCount= listeners.size();
		}

		// There is no started guard here, so a second start reaches Thread.start and throws
		// IllegalThreadStateException.
		if (listenerCount == 0)
		{
			IllegalStateException ise= new IllegalStateException(
				"WatchDog has no listeners");
			log.log(Level.SEVERE, "FATAL", ise);
			throw ise;
		}

		super.start();
	}

	/**
	 * Stops the watchdog without notifying the listeners and waits for
	 * its thread to finish.
	 */
	public void terminate()
	{
		log.log(Level.FINEST, "terminate called");

		terminated= true;

		// Interrupt myself so that I don't sit waiting for longer that 
		// we really need to.
		watchDogThread.interrupt();

		// Block until have really terminated
		try
		{
			// Calling terminate from a listener's timeOut runs on the watchdog thread, so this
			// join would wait on itself.
			watchDogThread.join();
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * This is a simple way to reset the watchdog's waiting time.
	 */
	public void tickle()
	{
		log.log(Level.FINEST, "tickle called");

		synchronized (timerLock)
		{
			currentLoopCount= calculatedLoopCount;
		}

		// Make sure the correct thread is interrupted.
		watchDogThread.interrupt();
	}

	/**
	 * Add a watchdog listener to the list of listeners.
	 * @param listener WatchDogListener to add to list.
	 */
	public void addWatchDogListener(WatchDogListenerIF listener)
	{
		log.log(Level.FINEST, "addWatchDogListener called");

		synchronized (listLock)
		{
			// Duplicates, compared with equals, are ignored, so each listener is told at most once
			// per expiry.
			if (listeners.contains(listener) == false)
			{
				listeners.add(listener);
			}
		}
	}

	/**
	 * Remove a watchdog listener from the list of listeners.
	 * @param listener WatchDogListener to remove from list.
	 * @return boolean True, if the listener was found in the list of listeners.
	 */
	public boolean removeWatchDogListener(WatchDogListenerIF listener)
	{
		log.log(Level.FINEST, "removeWatchDogListener called");

		synchronized (listLock)
		{
			if (listeners.contains(listener) == false)
			{
				return false;
			}

			// add rejects duplicates, so at most one equal entry exists to remove.
			int index= listeners.indexOf(listener);
			listeners.remove(index);
			return true;
		}
	}

	/**
	 * This is the lock object for the counting loop.
	 */
	private Object timerLock= new Object();

	/**
	 * This is the lock object for the listener list.
	 */
	private Object listLock= new Object();

	/**
	 * This is the list of listeners.
	 */
	protected ArrayList listeners= new ArrayList();

	/**
	 * This is the thread the watchdog is running in.
	 */
	private Thread watchDogThread;
}
