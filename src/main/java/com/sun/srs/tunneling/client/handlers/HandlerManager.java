package com.sun.srs.tunneling.client.handlers;

import com.sun.srs.tunneling.util.misc.TunnelMessageDispatcher;
import com.sun.srs.tunneling.util.misc.TunnelMessageQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Title: HandlerManager</p>
 *
 * <p>Description: Provides a container for various handlers used by the client
 * and ensures their correct instantiation and registration with the tunnel
 * message dispatcher.</p>
 */
public class HandlerManager {

    private static Logger log = Logger.getLogger(
        "com.sun.srs.tunneling.client.handlers.HandlerManager.class");

    /**
     * Created once per manager; the getters always return these same instances.
     */
    private AuthenticationHandler authenticationHandler;
    private ConferenceHandler conferenceHandler;
    private ApplicationMessageHandler applicationMessageHandler;

    /**
     * The constructor instantiates the relevant handlers and adds them to the
     * dispatcher thread's mappings.
     *
     * @param dispatcher Client dispatcher thread object.
     * @param outboundQueue The outbound message queue (not used).
     */
    public HandlerManager(TunnelMessageDispatcher dispatcher, TunnelMessageQueue outboundQueue) {
        log.log(Level.FINEST, "In HandlerManager(...)");

        // Each handler is added to the dispatcher in the constructor, before the manager is
        // returned. outboundQueue is not used.
        applicationMessageHandler = new ApplicationMessageHandler();
        dispatcher.addHandler(applicationMessageHandler);

        // Tunnels, listeners and waiters must be registered on this instance, the one returned by
        // getConferenceHandler, because it is the one the dispatcher calls.
        conferenceHandler = new ConferenceHandler();
        dispatcher.addHandler(conferenceHandler);

        authenticationHandler = new AuthenticationHandler();
        dispatcher.addHandler(authenticationHandler);
    }

    /**
     * Returns the client's AuthenticationHandler.
     */
    public AuthenticationHandler getAuthenticationHandler() {
        log.log(Level.FINEST, "getAuthenticationHandler called");
        return authenticationHandler;
    }

    /**
     * Returns the client's ConferenceHandler.
     */
    public ConferenceHandler getConferenceHandler() {
        log.log(Level.FINEST, "getConferenceHandler called");
        return conferenceHandler;
    }

    /**
     * Returns the client's ApplicationMessageHandler.
     */
    public ApplicationMessageHandler getApplicationMessageHandler() {
        log.log(Level.FINEST, "getApplicationMessage called");
        return applicationMessageHandler;
    }
}
