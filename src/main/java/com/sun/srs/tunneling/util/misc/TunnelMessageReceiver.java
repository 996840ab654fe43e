package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class receives tunnel messages from the input stream of a socket. 
 * The received messages are added to the message queue. This class is a thread
 * because it has the potential to block for indeterminate periods of time
 * during message reception.
 */
public class TunnelMessageReceiver extends Thread
{
	private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageReceiver.class");

	/**
	 * Flag that tells me if *I* have been started.
	 */
	private boolean started;

	/**
	 * Flag that tells when it is time to terminate.
	 */ 
	private volatile boolean terminated;

	/**
	 * The InputStream is from a connected socket. 
	 */
	protected InputStream is;

	/**
	 * The queue the messages are received on. 
	 */
	protected TunnelMessageQueue queue;

	/**
	 * The listener is notified when for any message reception activity.
	 */
	protected ConnectionListenerMessageProcessorIF listener;

	/**
	 * Constructor requires an InputStream and a Queue. 
	 */
	public TunnelMessageReceiver(InputStream is, TunnelMessageQueue queue,
		ConnectionListenerMessageProcessorIF listener)
	{
		log.log(Level.FINEST, "In TunnelMessageReceiver");

		if (is == null)
		{
			IllegalArgumentException iae= new IllegalArgumentException(
				"Input stream cannot be null");
			log.log(Level.SEVERE, "FATAL", iae);
			throw iae;
		}
		if (queue == null)
		{
			IllegalArgumentException iae= new IllegalArgumentException(
				"Queue cannot be null");
			log.log(Level.SEVERE, "FATAL", iae);
			throw iae;
		}

		this.is= is;
		this.queue= queue;
		this.listener= listener;

		this.started= false;
		this.terminated= false;
	}
	/**
	 * Alternate Constructor requires an InputStream and a Queue. 
	 */
	public TunnelMessageReceiver(InputStream is, TunnelMessageQueue queue)
	{
		this(is, queue, null);
	}

	/**
	 * Just calls super method.
	 */
	public void start()
	{
		log.log(Level.FINEST, "start called");

		// A second call is ignored, so Thread.start never throws IllegalThreadStateException for a
		// repeated start.
		if (started == false)
		{
			super.start();
			started= true;
		}
	}

	/**
	 * Call this method to terminate the Tunnel Message Receiver.
	 */
	public void terminate()
	{
		log.log(Level.FINEST, "terminate called");

		// Only the first call acts. The flag is set before the interrupt so that the exception
		// this causes in run is treated as an expected shutdown and is not logged as a warning.
		if (terminated == false)
		{
			terminated= true;

			// Interrupt myself so that I don't sit waiting on a 
			// blocking read.
			interrupt();

			// Block until have really terminated
			try
			{
				// Waits for run to exit. Calling this from the receiver thread itself, for example
				// from a listener callback, would wait on itself.
				join();
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * The run method for the Receiver thread.
	 */
	public void run()
	{
		log.log(Level.FINEST, "run called");

		while (terminated == false)
		{
			try
			{
				// Do a blocking read for the message
				TunnelMessage tm= TunnelMessage.readMessage(is);

				log.log(Level.FINE, "Message Received: " + tm);

				// If needed, notify listener that a message has been received.
				if (listener != null)
				{
					// The listener sees each message before it is put on the queue.
					listener.connectionActivity();
					listener.processMessage(tm);
				}

				// Add the message to the queue.
				queue.queueMessage(tm);
			}
			catch (Exception e)
			{
				// Do something about exceptions. If I am not to terminate,
				// this is bad news and I should tell somebody. 
				if (terminated == false)
				{
					log.log(Level.WARNING, "Exception: " + e.getMessage() +
						" occurred during message reception. Receiver terminating.", e);

					// Make sure I terminate...
					terminated= true;
				}

				// If needed, notify listener that the connection is being 
				// terminated due to an unforseen problem.
				if (listener != null)
				{
					// Every exception path ends the loop, because terminated is true by this
					// point. So this runs once, including when terminate() caused the exception. A
					// loop that ends without an exception never calls it.
					listener.connectionTerminated();
				}
			}
		}
		log.log(Level.FINEST, "run terminated");
	}
}
