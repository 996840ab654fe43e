package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads messages off an inputstream and dispatches the message
 * based on the messages command. It uses the parent class to map command ids
 * to command handlers and makes a synchronous call to the handler.
 */
public class TunnelMessageStreamDispatcher extends TunnelMessageDispatcher 
	implements Runnable
{
	private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageStreamDispatcher.class");

	/**
	 * The InputStream is from a connected socket. 
	 */
	private InputStream is;

	/**
	 * The listener is notified when for any message reception activity.
	 */
	private ConnectionListenerMessageProcessorIF listener;

	/**
	 * Flag that tells when it is time to terminate.
	 */ 
	private boolean terminated;

	/**
	 * Thread the dispatcher runs in.
	 */
	private Thread dispatcherThread;

	/**
	 * Constructor requires an InputStream. 
	 */
	public TunnelMessageStreamDispatcher(InputStream is,
		ConnectionListenerMessageProcessorIF listener)
	{
		log.log(Level.FINEST, "In TunnelMessageStreamDispatcher");

		if (is == null)
		{
			IllegalArgumentException iae= new IllegalArgumentException(
				"Input stream cannot be null");
			log.log(Level.SEVERE, "FATAL", iae);
			throw iae;
		}

		this.is= is;
		this.listener= listener;

		dispatcherThread= null;
		terminated= false;
	}

	/**
	 * Starts the dispatcher thread if it has not been started yet.
	 */
	public void start()
	{
		log.log(Level.FINEST, "start called");

		if (dispatcherThread == null)
		{
			// dispatcherThread is never cleared, so only the first start takes effect. A later
			// start does not reopen the loop.
			terminated= false;

			dispatcherThread= new Thread(this);
			dispatcherThread.start();
		}
	}

	/**
	 * Call this method to terminate the Tunnel Message Dispatcher.
	 */
	public void terminate()
	{
		log.log(Level.FINEST, "terminate called");

		if (dispatcherThread == null)
		{
			// Unlike the receiver and transmitter, terminate before start is an error rather than
			// a no-op.
			throw new IllegalStateException("terminate called before start");
		}

		terminated= true;

		// Interrupt myself so that I don't sit waiting on a
		// blocking read.
		dispatcherThread.interrupt();

		// Block until have really terminated
		try
		{
			dispatcherThread.join();
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * The run method for the dispatcher theaded loop.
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
					listener.connectionActivity();
					// The listener gets the message before its handler does.
					listener.processMessage(tm);
				}

				// Dispatch the message to its handler
				if (dispatchMessage(tm) == false)
				{
					// The handler runs on this thread, so the next read waits until it returns. A
					// message with no handler stops the dispatcher through the generic catch
					// below.
					throw new Exception("No handler for this message: " + tm);
				}
			}
			catch (IOException e)
			{
				// IOException was probably due to client closing connection
				log.log(Level.WARNING, "TunnelMessageStreamDispatcher received "
					+ "an IOException trying to read message. Client has closed "
					+ "their connection. Dispatcher terminating.", e);

				// No point hanging around anymore.
				terminated= true;

				// Notify the listener about the dropped connection.
				if (listener != null)
				{
					// This path warns and notifies even when the IOException came from a
					// terminate() in progress.
					listener.connectionTerminated();
				}
			}
			catch (Exception e)
			{
				// Do something about exceptions. If I am not to terminate,
				// this is bad news and I should tell somebody. 
				if (terminated == false)
				{
					// When terminate() is already under way, the exception is expected and is not
					// logged. The listener is still told below.
					log.log(Level.WARNING, "TunnelMessageStreamDispatcher received "
						+ " an unexpected Exception whilst  dispatching messages. "
						+ "Dispatcher terminating.", e);

					// Make sure I terminate...
					terminated= true;
				}

				// If needed, notify listener that the connection is being
				// terminated due to an unforseen problem.
				if (listener != null)
				{
					listener.connectionTerminated();
				}
			}
		}
		log.log(Level.FINEST, "run terminated");
	}
}
