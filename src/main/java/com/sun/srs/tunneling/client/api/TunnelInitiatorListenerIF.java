package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.JoinRequest;

/**
 * This interface extends {@link TunnelListenerIF TunnelListenerIF} and
 * is to be implemented by any class that needs to listen to tunnel initiator
 * related events.
 */
public interface TunnelInitiatorListenerIF extends TunnelListenerIF {

    /**
     * This method is called when a participant asks to join
     * a {@link Conference Conference}.
     *
     * @param jr is the {@link JoinRequest JoinRequest} sent by the participant
     * @see {@link JoinRequest JoinRequest}
     */
    public void joinRequest(JoinRequest jr);

    /**
     * This method is called once a {@link Conference Conference} is successfully created.
     *
     * @param conference is the {@link Conference Conference} that was created
     * @see {@link Conference Conference}
     */
    public void conferenceCreated(Conference conference);

    /**
     * This method is called when the conference cannot be persisted.
     */
    public void conferenceCannotBePersisted();
}
