package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.client.handlers.ConferenceHandler;
import com.sun.srs.tunneling.client.handlers.HandlerManager;
import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.client.util.ConnectionManager;
import com.sun.srs.tunneling.util.api.JoinRequest;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;
import com.sun.srs.tunneling.util.misc.InstanceNumberGenerator;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   The initiator of any shared application or conference must always create a {@link TunnelInitiator}.
*/

public class TunnelInitiator extends Tunnel {

    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.client.api.TunnelInitiator.class");
    
    // Constructors
    
    /**
       Creates a {@link TunnelInitiator} object.

       @param   user The TunnelUser associated with this object.
       @param   listener A listener that will hear the tunnel events.
       @param   applicationName The name of the associated application.
       @param   conferenceDescription A description of the conference the host is beginning.
       @param   isTarget Set to "true" if this tunnel should be launched in the foreground or
                a background context.

       @throws IOException
       @throws IllegalArgumentException if any of the arguments are null.
       @throws IllegalStateException when there are no more channels available.
       
       @see TunnelInitiatorListenerIF
       
    */
    public TunnelInitiator(TunnelUser user,
                           TunnelInitiatorListenerIF listener,
                           String applicationName,
                           String conferenceDescription,
                           boolean isTarget)
        throws IOException {
        
        super(user, applicationName, true, isTarget, listener);

        log.log(Level.FINEST,
        "In TunnelInitiator(.....)");

        // Must be set before sendMessage below. An initiator may only send while the conference is
        // pending or active, and the base constructor left the status unknown.
        setConferenceStatus(CONF_STATUS_PENDING);
        
        // Checked before serialization because writeUTF would throw NullPointerException on a null
        // description. By this point the base constructor has already taken a channel and
        // registered the listener.
        if (conferenceDescription == null) {
            throw new IllegalArgumentException ( "conferenceDescription cannot be null");
        }

        // Create the first message and send it down the tunnel.
        // This asks the server to create a pending conference.

        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.CREATE_CONFERENCE);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        // An ObjectOutputStream writes a stream header when it is built, so the receiver must read
        // this payload with an ObjectInputStream, in the order listed below.
        ObjectOutputStream oos =
            new ObjectOutputStream(baos); // For chaining object types

        // The arguments to this message are
        // 1. The conference description
        // 2. The application name
        // 3. The login of the initiator
        // 4. The user info of the initiator
        // 5. The unique host identifier
        // 6. The isTarget flag

        oos.writeUTF(conferenceDescription);
        // Each writeUTF string must encode to at most 65535 bytes, or UTFDataFormatException is
        // thrown.
        oos.writeUTF(applicationName);
        oos.writeUTF(user.getLogin());
        // Written with Java serialization, so the user info object's class must be Serializable or
        // NotSerializableException is thrown.
        oos.writeObject(user.getUserInfo());
        oos.writeUTF(super.getUniqueHostIdentifier());
        oos.writeBoolean(isTarget);
        oos.flush();

        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        // This first request goes out with conference ID -1 and participant ID -1, since neither
        // has been assigned yet.
        sendMessage(tm);
    }

    // Public Methods
    
    /**
       Terminates the conference, disconnects all participants and changes the status of the conference
       to terminated.

       @param  reason String containing the reason why the conference is being terminated. This will
               be posted to the {@link TunnelListenerIF} along with the termination order

       @throws IOException
    */
    public void terminateConference(String reason)
        throws IOException{

        log.log(Level.FINEST,
        "terminateConference called with reason: " + reason);

        // Must have one message to send to the TunnelService
        // One way or another, this tunnel will be terminated
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.TERMINATE_CONFERENCE);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        // Payload: 4-byte conference ID, then the reason as a length-prefixed UTF string.
        dos.writeInt(this.conferenceID);
        // A null reason is sent as an empty string. A reason over 65535 encoded bytes makes
        // writeUTF throw.
        dos.writeUTF((reason == null ? "" : reason));
        dos.flush();
            
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        // The local conference status is not changed here, and sendMessage still requires it to be
        // pending or active.
        sendMessage(tm);     
    }

    // Approve
    
    /**
       Approve or reject a join request for the conference.

       @param   joinerRequest A {@link JoinRequest} object characterizing the join request.
       @param   response Integer indicating whether the join request was successful or not.

       @throws IOException
       
       @see com.sun.srs.tunneling.util.api.JoinRequest
    */
    
    public void approveJoin(JoinRequest joinerRequest,
                            int response)
        throws IOException {
        
        log.log(Level.FINEST,
        "approveJoin called");

        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.JOIN_APPROVE_RESPONSE);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        ObjectOutputStream oos =
            new ObjectOutputStream(baos);

        // Three serialized objects in a fixed order: the request, the response code and the
        // conference ID, the last two boxed as Integer. The reader must take them in the same
        // order.
        oos.writeObject(joinerRequest);
        oos.writeObject(new Integer(response));
        oos.writeObject(new Integer(this.conferenceID));

        oos.flush();
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        sendMessage(tm);     
    }

    /**
       Creates a key which can be given to third party persons such that
       they can use it to join the conference.
       
       @param   timeToLive integer containing the time that the key
       is to be valid for

       
	   @return String containing the invitation key
       
       @throws IOException
       @throws TunnelServiceException    if the call times out
       
       @see com.sun.srs.tunneling.util.api.Participant
       @see com.sun.srs.tunneling.util.api.Conference

       
    */
    
    public String createInvitationKey(int timeToLive)
        throws IOException, TunnelServiceException {
        
        log.log(Level.FINEST,
        "createInvitationKey called");

        // Create a new delegate waiter and then do a sync
        ConnectionManager cm = ConnectionManager.getConnectionManager();

        int timeoutInSeconds = cm.getAsyncCallTimeout();
        
        HandlerManager hm = cm.getHandlerManager();
        ConferenceHandler ch = hm.getConferenceHandler();

        int instanceNumber =
            InstanceNumberGenerator.getInstance().generateInstanceNumber();

        // Inner class forward definition
        class Waiter extends AsyncWaiter {
            public Waiter () {
                super("InvitationKeyWaiter", instanceNumber);
            }
        }

        Waiter aw = new Waiter();
        
        // Registered before sending so an early reply still has a waiter. It is removed again if
        // the send fails or the wait times out.
        ch.registerWaiter(aw);
        
        // Send the message across

        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.CREATE_INVITATION_KEY);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(instanceNumber);
        dos.writeInt(timeToLive);
        dos.writeInt(this.conferenceID);
        // -1 fills the participant slot so the payload keeps the same four-int layout as a rejoin
        // key request: instance number, time to live, conference ID, participant ID.
        dos.writeInt(-1); // We're the initiator so no participant ID is
                          // necesssary
        dos.flush();
        
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        try {
            super.sendMessage(tm);
        } catch (IOException | RuntimeException ex) {
            ch.unregisterWaiter(aw);
            throw ex;
        }
        
        // Now wait for the invitation key
        
        Object o = aw.waitForDataReturn(timeoutInSeconds);

        if (o == null) {
            ch.unregisterWaiter(aw);
            String msg = "Timeout occured waiting for invitation key";
            log.log(Level.SEVERE, msg);
            throw new TunnelServiceException(msg);            
        }

        // The reply is expected to be the key string; any other type throws ClassCastException
        // here.
        return (String)o;
    }

    /**
       Disconnects the specified participant from the conference.
       
       @param   participant The {@link Participant} object representing the user you wish to terminate.
       
       @throws IOException
       
       @see com.sun.srs.tunneling.util.api.EventParticipantTerminated
    */
    
    public void terminateParticipant(Participant participant)
        throws IOException {
        
        log.log(Level.FINEST,
        "terminateParticipant called");

        // Only the participant's ID is sent, as the second int after the conference ID.
        if (participant == null) {
            throw new IllegalArgumentException("Participant cannot be null");
        }
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.TERMINATE_PARTICIPANT);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        dos.writeInt(this.conferenceID);
        dos.writeInt(participant.getParticipantID());
        dos.flush();
            
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        sendMessage(tm);
    }
    
    /**
       Sends a control message to a conference to start an application on a host.

       @param   srsID The ID of the Host
       @param   packageName The name of the package that will set up the target application
       @param   execCmdLineString The executable name and any args that need to be concatenated
                together to launch the target application.
                
       
       @throws IOException
       
       @see com.sun.srs.tunneling.util.api.EventStartApplication
       @see com.sun.srs.tunneling.util.api.Conference
    */
    
    public void startApplication(String srsID, String packageName,
                                 String execCmdLineString) throws IOException {
        
        log.log(Level.FINEST,
        "startApplication called");

        // Each string must be non-null and non-empty. Each is then written with writeUTF, which
        // also limits it to 65535 encoded bytes.
        if (srsID == null ||
            srsID.length() == 0) {
            throw new IllegalArgumentException("srsID cannot be null or empty");
        }

        if (packageName == null ||
            packageName.length() == 0) {
            throw new IllegalArgumentException("packageName cannot be null or empty");
        }

        if (execCmdLineString == null ||
            execCmdLineString.length() == 0) {
            throw new IllegalArgumentException("execCmdLineString cannot be null or empty");
        }

        // We always have a coherent, valid and non null
        // srsID, packageName and execCmdLineString now
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.START_TUNNELING_APP);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        // Payload: conference ID, then host ID, package name and command line as UTF strings, in
        // that order.
        dos.writeInt(this.conferenceID);
        dos.writeUTF(srsID);
        dos.writeUTF(packageName);
        dos.writeUTF(execCmdLineString);
        dos.flush();
            
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        sendMessage(tm);    
    }
    
    /**
       Posts a message to all listeners of the conference as an
       {@link com.sun.srs.tunneling.util.api.EventLogMessage} event.

       @param   message The message string to post.
              
       @throws IOException
       
       @see com.sun.srs.tunneling.util.api.EventLogMessage
    */
    
    public void logMessage(String message) throws IOException {

        log.log(Level.FINEST,
        "logMessage called: " + message);
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.LOG_CONFERENCE_MSG);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        dos.writeInt(this.conferenceID);
        // A null message makes writeUTF throw NullPointerException. Unlike terminateConference, no
        // empty string is put in its place.
        dos.writeUTF(message);
        dos.flush();
            
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        sendMessage(tm);        
    }
}
