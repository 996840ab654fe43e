package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TunnelMessageTransmitter takes items off the message queue and
 * sends them to the out stream.
 */
public class TunnelMessageTransmitter extends Thread
{
	private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageTransmitter.class");

	/**
	 * Flag that tells me if *I* have been started.
	 */
	private boolean started;

	/**
	 * Flag that tells when it is time to terminate.
	 */ 
	private volatile boolean terminated;

	/**
	 * The OutputStream is from a connected socket. 
	 */
	protected OutputStream os;

	/**
	 * This is the message queue that will sent over the Output Stream.
	 */
	protected TunnelMessageQueue queue;

	/**
	 * The listener is notified whenever messages are transmitted.
	 */
	protected ConnectionListenerIF listener;

	/**
	 * Constructor requires an OutputStream and a Queue. 
	 */
	public TunnelMessageTransmitter(OutputStream os, TunnelMessageQueue queue,
		ConnectionListenerIF listener)
	{
		log.log(Level.FINEST, "In TunnelMessageTransmitter");

		if (os == null)
		{
			IllegalArgumentException iae= new IllegalArgumentException(
				"Output stream cannot be null");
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

		this.os= os;
		this.queue= queue;
		this.listener= listener;

		this.started= false;
		this.terminated= false;
	}

	/**
	 * Constructor requires an OutputStream and a Queue. 
	 */
	public TunnelMessageTransmitter(OutputStream os, TunnelMessageQueue queue)
	{
		this(os, queue, null);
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
	 * Call this method to terminate the Tunnel Message Transmitter.
	 */
	public void terminate()
	{
		log.log(Level.FINEST, "terminate called");

		if (terminated == false)
		{
			// The flag is set before the interrupt so that the interrupted dequeue is treated as a
			// shutdown in the catch below and is not logged.
			terminated= true;

			// Interrupt myself so that I don't sit waiting for the 
			// blocking queue.
			interrupt();

			// Block until have really terminated
			try
			{
				join();
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * The transmitter's run method. Dequeue messages from the queue and
	 * and put them on the OutputStream.
	 */
	public void run()
	{
		log.log(Level.FINEST, "run called");

		while (terminated == false)
		{
			try
			{
				// Do a blocking read to get a message from the queue
				TunnelMessage tm= queue.dequeueMessage();

				// If needed, notify listener that a message is being sent.
				if (listener != null)
				{
					// Fires before the write, so activity is reported even when the write then
					// fails.
					listener.connectionActivity();
				}

				// Allow the message to write itself.
				tm.writeMessage(os);
			}
			catch (Exception e)
			{
				// A message taken off the queue whose write fails is not requeued. It is dropped
				// when the loop ends.
				if (terminated == false)
				{
					log.log(Level.WARNING, "Unexpected exception occured during "
						+ "message transmission.", e);

					// Make sure I terminate...
					terminated= true;
				}
			}
		}

		// If needed, notify listener that the connection is being 
		// terminated, whether the loop ended by an exception or by a
		// terminate during a write.
		if (listener != null)
		{
			// Unlike the receiver, this runs once after the loop on every exit, a plain
			// terminate() included.
			listener.connectionTerminated();
		}
		log.log(Level.FINEST, "run terminated");
	}
}
