package com.sun.srs.tunneling.client.util;

import com.sun.srs.tunneling.client.handlers.HandlerManager;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.misc.ConnectionChannelManager;
import com.sun.srs.tunneling.util.misc.ConnectionListenerMessageProcessorIF;
import com.sun.srs.tunneling.util.misc.TunnelMessageQueue;
import com.sun.srs.tunneling.util.misc.TunnelMessageQueueDispatcher;
import com.sun.srs.tunneling.util.misc.TunnelMessageReceiver;
import com.sun.srs.tunneling.util.misc.TunnelMessageTransmitter;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * The one connection of this JVM to the tunnel server. It reads its
 * settings from <code>client.properties</code> on the class path, connects,
 * and runs the parts that carry messages over the connection: the
 * transmitter of the outbound queue, the receiver filling the inbound
 * queue, and the dispatcher handing inbound messages to the handlers.
 */
public class ConnectionManager implements ConnectionListenerMessageProcessorIF {

    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.client.util.ConnectionManager.class");

    /**
     * The settings file, read from the class path.
     */
    private static final String PROPS_FILE = "/client.properties";

    /**
     * The number of messages each of the queues holds.
     */
    private static final int QUEUE_SIZE = 100;

    private static ConnectionManager connectionManager = null;

    private Connection connection;
    private int asyncCallTimeout;
    private TunnelMessageQueue inboundQueue;
    private TunnelMessageQueue outboundQueue;
    private TunnelMessageReceiver receiver;
    private TunnelMessageTransmitter transmitter;
    private TunnelMessageQueueDispatcher dispatcher;
    private HandlerManager handlerManager;
    private ConnectionChannelManager channelManager;

    /**
     * Reads the settings, connects and starts the message parts.
     */
    private ConnectionManager() throws TunnelServiceException {
        log.log(Level.FINEST, "In ConnectionManager()");

        Properties props = new Properties();
        URL customerCert;
        URL caCert;
        String host;
        try {
            InputStream is = ConnectionManager.class.getResourceAsStream(PROPS_FILE);
            if (is == null) {
                throw new FileNotFoundException(PROPS_FILE + " is not on the class path");
            }
            try {
                props.load(is);
            } finally {
                is.close();
            }
            boolean direct = !"false".equals(getSetting(props, "directConnection"));
            host = direct ? getSetting(props, "destHost") : getSetting(props, "proxyHost");
            asyncCallTimeout = getNumber(props, "asyncCallTimeout", 30);
            connection = new Connection(getSetting(props, "destHost"),
                getNumber(props, "destPort", 0),
                getSetting(props, "proxyHost"),
                getNumber(props, "proxyPort", 0),
                getSetting(props, "proxyUser"),
                getSetting(props, "proxyPasswd"),
                direct,
                Boolean.valueOf(getSetting(props, "secureConnection")).booleanValue(),
                Boolean.valueOf(getSetting(props, "clientAuthentication")).booleanValue());
            customerCert = getURL(props, "customerCert");
            caCert = getURL(props, "caCert");
        } catch (Exception e) {
            String msg = "Unable to read the settings in client.properties: " + e.getMessage();
            log.log(Level.SEVERE, msg, e);
            throw new TunnelServiceException(msg, e, TunnelServiceException.PROPS_FILE_READ_ERROR);
        }

        if (!Connection.validReachableHost(host)) {
            String msg = "Unknown server host: " + host;
            log.log(Level.SEVERE, msg);
            throw new TunnelServiceException(msg, TunnelServiceException.UNKNOWN_SERVER_HOST);
        }

        try {
            connection.connect(customerCert, caCert);
        } catch (SSLException e) {
            String msg = "Unable to establish the SSL connection: " + e.getMessage();
            log.log(Level.SEVERE, msg, e);
            throw new TunnelServiceException(msg, e, TunnelServiceException.SSL_CERTIFICATE_ERROR);
        } catch (IOException e) {
            String msg = "Unable to connect to the tunnel server: " + e.getMessage();
            log.log(Level.SEVERE, msg, e);
            throw new TunnelServiceException(msg, e, TunnelServiceException.UNKNOWN);
        }

        inboundQueue = new TunnelMessageQueue(QUEUE_SIZE);
        outboundQueue = new TunnelMessageQueue(QUEUE_SIZE);
        receiver = new TunnelMessageReceiver(connection.getInputStream(), inboundQueue, this);
        transmitter = new TunnelMessageTransmitter(connection.getOutputStream(), outboundQueue, this);
        dispatcher = new TunnelMessageQueueDispatcher(inboundQueue);
        handlerManager = new HandlerManager(dispatcher, outboundQueue);
        channelManager = new ConnectionChannelManager();

        dispatcher.start();
        receiver.start();
        transmitter.start();
    }

    /*
     * Returns a setting, or null when it is not set.
     */
    private static String getSetting(Properties props, String name) {
        String value = props.getProperty(name);
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return value.trim();
    }

    /*
     * Returns the number a setting holds, or the default when it is not set.
     */
    private static int getNumber(Properties props, String name, int defaultValue) {
        String value = getSetting(props, name);
        return (value == null) ? defaultValue : Integer.parseInt(value);
    }

    /*
     * Returns the URL a setting names, or null when it is not set.
     */
    private static URL getURL(Properties props, String name) throws IOException {
        String value = getSetting(props, name);
        return (value == null) ? null : new URL(value);
    }

    /**
     * Returns the connection manager of this JVM, connecting on first use.
     *
     * @return the connection manager
     * @throws TunnelServiceException if the settings cannot be read or the
     *         connection cannot be established
     */
    public static synchronized ConnectionManager getConnectionManager()
        throws TunnelServiceException {
        log.log(Level.FINEST, "getConnectionManager called");
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    /**
     * Tells whether the SRS registration store lists the tsasim system.
     *
     * @return true if a tsasim registration exists, false if it does not or
     *         there is no registration store
     */
    public static boolean isTsasimInstalled() {
        log.log(Level.FINEST, "isTsasimInstalled called");
        try {
            return new SrsRegistrationStore().getRegInfoByName("tsasim") != null;
        } catch (FileNotFoundException e) {
            log.log(Level.FINE, "No SRS registration store", e);
            return false;
        }
    }

    /**
     * @return the state of the connection, one of Connection's
     *         CONNECTION_STATE_* values
     */
    public int getConnectionState() {
        log.log(Level.FINEST, "getConnectionState called");
        return connection.getConnectionState();
    }

    /**
     * Allocates a free channel on the connection.
     *
     * @return the channel number, or -1 if no channel is free
     */
    public int allocateConnectionChannel() {
        log.log(Level.FINEST, "allocateConnectionChannel called");
        return channelManager.allocateChannel();
    }

    /**
     * Frees a channel of the connection.
     *
     * @param channelNumber the channel to free
     */
    public void freeConnectionChannel(int channelNumber) {
        log.log(Level.FINEST, "freeConnectionChannel called");
        channelManager.freeChannel(channelNumber);
    }

    /**
     * @return the manager of the handlers of inbound messages
     */
    public HandlerManager getHandlerManager() {
        log.log(Level.FINEST, "getHandlerManager called");
        return handlerManager;
    }

    /**
     * @return the time in seconds a call waits for the server's reply
     */
    public int getAsyncCallTimeout() {
        log.log(Level.FINEST, "getAsyncCallTimeout called");
        return asyncCallTimeout;
    }

    /**
     * Queues a message to be sent to the server.
     *
     * @param tm the message to send
     */
    public void sendMessage(TunnelMessage tm) {
        log.log(Level.FINEST, "sendMessage called");
        outboundQueue.queueMessage(tm);
    }

    /**
     * Stops the message parts and closes the connection. The next
     * getConnectionManager call connects afresh.
     */
    public void shutdownConnectionManager() {
        log.log(Level.FINEST, "shutdownConnectionManager called");
        synchronized (ConnectionManager.class) {
            if (connectionManager == this) {
                connectionManager = null;
            }
        }
        transmitter.terminate();
        try {
            // A blocked socket read ends only when the connection closes
            connection.disconnect();
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to close the connection", e);
        }
        receiver.terminate();
        dispatcher.terminate();
        dispatcher.shutDownHandlers();
    }

    /**
     * Called on activity on the connection.
     */
    public void connectionActivity() {
        log.log(Level.FINEST, "connectionActivity called");
    }

    /**
     * Called when the connection has been terminated.
     */
    public void connectionTerminated() {
        log.log(Level.FINE, "connectionTerminated called");
    }

    /**
     * Called with each message received.
     *
     * @param tm the message received
     */
    public void processMessage(TunnelMessage tm) {
        log.log(Level.FINEST, "processMessage called");
    }
}
