package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.client.handlers.ApplicationMessageHandler;
import com.sun.srs.tunneling.client.handlers.ConferenceHandler;
import com.sun.srs.tunneling.client.handlers.HandlerManager;
import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.client.util.ConnectionManager;
import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;
import com.sun.srs.tunneling.util.misc.InstanceNumberGenerator;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   Defines the core methods and fields for all tunnels.

   This class is used as the basis for all tunnels and its methods and variables are
   posted to both {@link TunnelInitiator} and {@link TunnelParticipant}. Please refer to the
   documentation for those two classes.

   @see TunnelInitiator
   @see TunnelParticipant
*/

public abstract class Tunnel {
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.client.api.Tunnel.class");

    // Constants
    
    public final static int  CONNECT_STATUS_UNKNOWN           = 0;  // Connection status is unknown
    public final static int  CONNECT_STATUS_DISCONNECTING     = 1;  // Connection is being terminated
    public final static int  CONNECT_STATUS_DISCONNECTED      = 2;  // Connection is terminated
    public final static int  CONNECT_STATUS_CONNECTING        = 3;  // Connection is being established
    public final static int  CONNECT_STATUS_CONNECTED_UNSECURE = 4; // Connected, not secure
    public final static int  CONNECT_STATUS_CONNECTED_SECURE = 5; // Connected and secure
    
    public final static byte CONF_STATUS_UNKNOWN    = 0; // Conference status is unknown
    public final static byte CONF_STATUS_PENDING    = 1; // Conference status is pending
    public final static byte CONF_STATUS_ACTIVE     = 2; // Conference status is active
    public final static byte CONF_STATUS_TERMINATED = 3; // Conference status is terminated

    // Fields
    
    private TunnelUser user; // The TunnelUser that owns this tunnel
    private String applicationName; // The name of the application that this connection is linked to
    private boolean isInitiator; // "True" if this tunnel was created with a "true" isInitiator argument
                                 // Used to differentiate between TunnelInitiators and TunnelParticipants
    private boolean isTarget; // "True" is this tunnel was created with a "true" isTarget argument
                              // Indicates whether or not this tunnel is intended to run in a foreground
                              // or background context
                                                  

    private TunnelListenerIF listener; // The listener that will hear messages received by this tunnel
    private String uniqueHostIdentifier; // A string that uniquely identifies this host, consisting
                                         // of the host name, host ID, OS name and OS architecture

    // Fields that should be posted to the TunnelInitiator and TunnelParticipant

    protected ConnectionManager cm; // The connection manager
    protected int conferenceID; // The ID of the conference that owns this tunnel
    protected Conference conference; // The Conference object for the conference that owns this tunnel
    protected short participantID; // The ID of the participant that this tunnel belongs to
    protected byte connectionStatus; // The the connection status
    protected byte conferenceStatus; // The the conference status
    protected int channelNumber; // The channel number that this tunnel is attached to
                          
    // Constructors
    
    /**
       Constructor for the base class Tunnel. It registers
       the listener, creates a unique host identifier (for use by TunnelUser), 
       obtains a handle to the ConnectionManager, sets the connectionStatus
       from the connection state, allocates a free channel on the connection and registers a channel/tunnel/listener
       triplet with a handler to catch the replies and messages for this channel.

       @param   user The TunnelUser that owns this tunnel.
       @param   applicationName The name of the application that this tunnel is linked to.
       @param   isInitiator "true" if this tunnel was created with a "true" isInitiator argument.
                Used to differentiate between TunnelInitiators and TunnelParticipants.
       @param   isTarget Set to "true" is this tunnel was created with a "true" isTarget argument.
                Indicates whether or not this tunnel is intended to run in a foreground
                or background context.
       @param   listener The {@link TunnelListenerIF} object that will hear message received by this
                tunnel.

       @throws IOException
       @throws IllegalArgumentException if user, applicationName or listener is null.
       @throws IllegalStateException when there are no more channels available.

       @see com.sun.srs.tunneling.client.util.ConnectionManager
    */
    protected Tunnel(TunnelUser user, String applicationName,
                     boolean isInitiator, boolean isTarget,
                     TunnelListenerIF listener)
        throws IOException {
        
        log.log(Level.FINEST,
                "In Tunnel(....)");

        // The three null checks run before any field is set or any channel is taken, so a rejected
        // argument leaves nothing allocated.
        if (user == null) {
            throw new IllegalArgumentException ( "TunnelUser cannot be null");
        }
        
        if (listener == null) {
            throw new IllegalArgumentException ( "listener cannot be null");
        }
        
        if (applicationName == null) {
            throw new IllegalArgumentException ( "applicationName cannot be null");
        }

        this.user = user;
        this.applicationName = applicationName;
        this.isInitiator = isInitiator;
        this.isTarget = isTarget;
        this.listener = listener;
		// The identifier has the form host|hostid|os.name|os.arch. On a Linux amd64 JVM whose
		// hostname command fails it reads "hostname unknown|hostid unknown|Linux|amd64". Both
		// lookups start external processes, so construction waits for their first line of output.
		this.uniqueHostIdentifier = 
			getHostName() + "|" + 
				getHostID() + "|" +
				System.getProperty("os.name") + "|" +
				System.getProperty("os.arch");
                
        // -1 marks the conference and participant as not yet assigned. sendMessage stamps these
        // values onto every message, so requests sent before the server assigns real IDs carry -1.
        this.conferenceID = -1;
        this.participantID = -1;
        this.connectionStatus = CONNECT_STATUS_UNKNOWN;
        this.conferenceStatus = CONF_STATUS_UNKNOWN;
        
        try {
            // A failure to get the manager is rethrown as IOException with the original as its
            // cause, matching the constructor's declared exception. No channel has been allocated
            // yet.
            this.cm = ConnectionManager.getConnectionManager();
        }
        catch (TunnelServiceException tex) {
            log.log(Level.WARNING,
                    "Unexpected exception occurred whilst  trying to get the connection manager of the already  established connection." ,
                    tex);
            throw new IOException(tex.getMessage(), tex);
        }

        // Narrowed to a byte; the CONNECT_STATUS_* values 0 to 5 fit without loss.
        setConnectionStatus((byte) cm.getConnectionState());
        
        // The channel must be allocated before the handlers are registered, because both
        // registrations are keyed by it.
        this.channelNumber = this.cm.allocateConnectionChannel();

        // -1 from the allocator means every channel is in use. Nothing has been registered with
        // the handlers yet at this point.
        if (channelNumber == -1) {

            // No channels available so exit
            throw new IllegalStateException( "No free channels available");            
        }

        // This code grabs the Application Message Handler and registers
        // the tunnel on its own channel with the listener as a delegate
         
        HandlerManager hm = cm.getHandlerManager();

        // The same listener is registered with both handlers under this channel, and the
        // conference handler also receives this tunnel with it.
        ApplicationMessageHandler amh =
            hm.getApplicationMessageHandler();

        // The channel reference allows the handlers to track
        // the tunnel objects they manage.
        
        amh.registerListener(channelNumber, listener);

        ConferenceHandler ch = hm.getConferenceHandler();

        ch.registerTunnelAndListener(channelNumber, this, listener);
    }

     
    // Public and Protected Methods
    
    /**
       Shuts down the tunnel, marking it disconnected and terminated and freeing its channel.

       @see com.sun.srs.tunneling.client.util.ConnectionManager
       @see TunnelUser
    */
    
    public void shutdownTunnel() {
        log.log(Level.FINEST,
        "shutdownTunnel called");
        // After this an initiator can no longer send, since sendMessage accepts only pending or
        // active conferences. getConference and getMessageTransitTime also refuse, because the
        // status is no longer active.
        this.connectionStatus = CONNECT_STATUS_DISCONNECTED;
        this.conferenceStatus = CONF_STATUS_TERMINATED;

        // Returns the channel to the connection manager; this tunnel still holds the number
        // afterwards.
        cm.freeConnectionChannel(channelNumber);
    }

    /*
      Gets the host ID.
    */

    private String getHostID() {
        log.log(Level.FINEST,
        "getHostID called");
        // Returned as is on any system other than Solaris or SunOS, and when running hostid
        // throws.
        String id = "hostid unknown";

        // Only run hostid on Solaris
        
        if (System.getProperty("os.name").equals("Solaris") ||
            System.getProperty("os.name").equals("SunOS")) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process p = rt.exec("hostid");

                InputStream is = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Only the first line of output is used. If the command prints nothing, readLine
                // returns null and that null becomes the result.
                id =  br.readLine();
                p.destroy();
            }
            catch (Exception ex) {
                // Not the end of the world when this fails
                // so just issue a warning
                log.log(Level.WARNING,
                        "Executing hostid caused an exception",
                        ex);
            }
        }

        return id;
    }

    private String getHostName() {
        log.log(Level.FINEST,
        "getHostName called");
        String id = "hostname unknown";

        try {
            Runtime rt = Runtime.getRuntime();
            // A failure here is logged and the default "hostname unknown" is kept, so building a
            // tunnel does not fail on it.
            Process p = rt.exec("hostname");

            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            id =  br.readLine();
            p.destroy();
        }
        catch (Exception ex) {
            // Not the end of the world when this fails
            // so just issue a warning
            log.log(Level.WARNING,
                    "Executing hostname caused an exception",
                    ex);
        }

        return id;
    }

    /**
       Returns the {@link TunnelUser} that owns this tunnel

       @return The {@link TunnelUser} that owns this tunnel
        */
    
    public TunnelUser getTunnelUser() {
        log.log(Level.FINEST,
        "getTunnelUser called");
        return user;
    }

    /**
       Returns the name of the application

       @return The name of the application
    */
    
    public String getApplicationName() {
        log.log(Level.FINEST,
        "getApplicationName called");
        return applicationName;
    }

    /**
       Returns a string that uniquely idenitifes the host which this code is running on

       @return String uniquely identifying this host
    */

    public String getUniqueHostIdentifier() {
        log.log(Level.FINEST,
        "getUniqueHostIdentifier called");
        return uniqueHostIdentifier;
    }

    /**
       Indicates whether or not this tunnel is for a "TunnelInitiator"

       @return "true" if this is a "TunnelInitiator" tunnel
    */
    
    public boolean isInitiator() {
        log.log(Level.FINEST,
        "isInitiator called");
        return isInitiator;
    }

    /**
       Indicates whether or not this tunnel is for a "TunnelTarget" or a background context

       @return "true" if this is a "TunnelTarget" or background context tunnel
    */

    public boolean isTarget() {
        log.log(Level.FINEST,
        "isTarget called");
        return isTarget;
    }

    /**
       Get the Id of the conference

       @return "int" containing the conference id
    */
    
    public int getConferenceID() {
        log.log(Level.FINEST,
        "getConferenceID called");
        return conferenceID;
    }
    
    public void setConferenceID(int conferenceID) {
        log.log(Level.FINEST,
        "setConferenceID called");
        this.conferenceID = conferenceID;
    }
    
    /**
       Get the Id of the participant within the conference represented by this tunnel

       @return "short" containing the participant id
    */
    
    public short getParticipantID() {
        log.log(Level.FINEST,
        "getParticipantID called");
        return participantID;
    }
    
    public void setParticipantID(short participantID) {
        log.log(Level.FINEST,
        "setParticipantID called");
        this.participantID = participantID;
    }
    
    /**
       Get the current connection status

       @return "byte" containing the connection status (should check with Tunnel.CONNECT_STATUS_*)
    */
    
    public byte getConnectionStatus() {
        log.log(Level.FINEST,
        "getConnectionStatus called");
        return connectionStatus;
    }
    
    public void setConnectionStatus(byte connectionStatus) {
        log.log(Level.FINEST,
        "setConnectionStatus called");
        this.connectionStatus = connectionStatus;
    }
    
    /**
       Get the current conference status

       @return "byte" containing the conference status (should check with Tunnel.CONF_STATUS_*)
    */
    
    public byte getConferenceStatus() {
        log.log(Level.FINEST,
        "getConferenceStatus called");
        return conferenceStatus;
    }
    
    public void setConferenceStatus(byte conferenceStatus) {
        log.log(Level.FINEST,
        "setConferenceStatus called");
        this.conferenceStatus = conferenceStatus;
    }
    
    /**
       Retrieves an up-to-date version of the conference. This method can also
       be used to force a refresh of the current conference.

       <p><b>Note</b> If you are making heavy use of the {@link TunnelListenerIF} and/or are in possession
          of one or more large conferences (those with many participants), you should be aware that this
          blocking method may take some time to return.</p>

       @param   useCachedVersion Indicates whether the cached version of the Conference
                object should be returned (if the Tunnel has one) or if a fresh copy should
                be retrieved.
       
       @return "Conference" object retrieved from the Tunnel Manager

       @throws IOException
       @throws TunnelServiceException if the call times out or the conference is not active

       @see com.sun.srs.tunneling.util.api.Conference
    */
    
    public Conference getConference(boolean useCachedVersion)
        throws IOException, TunnelServiceException{

        log.log(Level.FINEST,
        "getConference called");

        // The status check comes before the cache lookup, so even a cached conference cannot be
        // read unless the conference is active.
        if (conferenceStatus != CONF_STATUS_ACTIVE) {
            String msg = 
            "Conference must be active before this method can be called";

            log.log(Level.SEVERE,
            msg);
            
            throw new TunnelServiceException(msg);
        }

        // A cached copy is returned only when one exists. With no cache the call falls through to
        // a fresh request, and the reply replaces the cache.
        if (useCachedVersion) {
            if (conference != null) {
                return conference;
            }
        }

        // Looks the manager up again rather than using the field; this local shadows cm for the
        // rest of the method.
        ConnectionManager cm = ConnectionManager.getConnectionManager();

        // Get the timeout value

        int timeoutInSeconds = cm.getAsyncCallTimeout();
        
        // This code sends a conference request message and waits for
        // the delivery of the conference to this specific instance of
        // AsyncWaiter

        HandlerManager hm = cm.getHandlerManager();

        ConferenceHandler ch = hm.getConferenceHandler();

        // The instance number is written first in the request and passed to the waiter. This ties
        // the reply to this call when several requests are outstanding.
        int instanceNumber =
            InstanceNumberGenerator.getInstance().generateInstanceNumber();

        // Inner class here
        class Waiter extends AsyncWaiter {
            public Waiter () {
                super("ConferenceWaiter", instanceNumber);
            }
        }

        // The waiter is registered before the request is sent, so a reply that arrives before
        // waitForDataReturn is called still has a waiter to go to.
        Waiter aw = new Waiter();
        
        // Register the waiter with the handler

        ch.registerWaiter(aw);

        // Send the request as a control message
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.DUMP_CONFERENCE);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        try {
            // Payload: 4-byte instance number, then 4-byte conference ID, 8 bytes in all.
            dos.writeInt(instanceNumber);
            dos.writeInt(this.conferenceID);
            dos.flush();
        }
        catch (Exception ex) {

            log.log(Level.SEVERE,
                    "FATAL: Unexpected error occured whilst creating a message to retrieve a conference.",
                    ex);

            // Not a lot I can do about this apart for
            // inform the user about my sorrow
            // and get out letting them clear up
            // this mess
        }
        
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        // On a failed send the waiter is removed before rethrowing, so no registration is left
        // behind for a reply that will never come.
        try {
            sendMessage(tm);
        } catch (IOException | RuntimeException ex) {
            ch.unregisterWaiter(aw);
            throw ex;
        }

        // Now sleep until we've received the conference
        // or the call has timed out

        Object o = aw.waitForDataReturn(timeoutInSeconds);

        // A null return means the wait ran past getAsyncCallTimeout seconds. The waiter is removed
        // in this case as well.
        if (o == null) {
            ch.unregisterWaiter(aw);            
            String msg = "Timeout occured waiting for conference data";
            log.log(Level.SEVERE, msg);
            throw new TunnelServiceException(msg);            
        }

        this.conference = (Conference)o;
        
        return conference;       
    }

    /**
       
       Get the message transit time between this tunnel and the Tunnel Manager for a
       message of the specified <b>payload</b> size. This
       method can be used by the application in order to obtain a moving
       average of message transit times which can then be used to determine if there is a
       significant change in network performance to and from a particular
       Application Host and this host.

       <p><b>Note</b> If you are making heavy use of the {@link TunnelListenerIF} and/or are in possession
          of one or more large conferences (those with many participants), you should be aware that this
          blocking method may take some time to return.</p>

       @param size Integer indicating the number of bytes to send to the server
       
       @return long timing of the round trip in milliseconds
       
       @throws IOException
       @throws TunnelServiceException if the call times out or the conference is not active
    */

    public long getMessageTransitTime(int size)
        throws IOException, TunnelServiceException {

        log.log(Level.FINEST,
        "getMessageTransitTime called");

        if (conferenceStatus != CONF_STATUS_ACTIVE) {
            String msg = 
            "Conference must be active before this method can be called";

            log.log(Level.SEVERE,
            msg);
            
            throw new TunnelServiceException(msg);
        }

        ConnectionManager cm = ConnectionManager.getConnectionManager();

        // Get the timeout value

        int timeoutInSeconds = cm.getAsyncCallTimeout();
        // This code sends a timing message and waits for
        // its return to this specific instance of AsyncWaiter

        HandlerManager hm = cm.getHandlerManager();

        ConferenceHandler ch = hm.getConferenceHandler();

        // Same request pattern as getConference: register a waiter keyed by a fresh instance
        // number, send, then block up to the async timeout.
        int instanceNumber =
            InstanceNumberGenerator.getInstance().generateInstanceNumber();

        // Inner class forward definition
        class Waiter extends AsyncWaiter {
            public Waiter () {
                super("MessageTimerWaiter", instanceNumber);
            }
        }

        Waiter aw = new Waiter();
        
        // Register the waiter with the handler

        ch.registerWaiter(aw);
        
        // Send the timing message as a control message
        
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    InfraMessageTypes.TIMING_MSG);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        // Create a byte array of the size specified

        byte [] content = new byte[size];
        // Fills the payload with a repeating 0 to 255 pattern; size 300 gives 0..255 followed by
        // 0..43. A negative size throws NegativeArraySizeException before anything is sent.
        for (int i = 0; i < size; i++) {
            content[i] = (byte) (i % 256);
        }
        
        // The message body is the 4-byte instance number followed by size bytes, so size 100 sends
        // 104 bytes.
        try {
            dos.writeInt(instanceNumber);
            dos.write(content,0,size);

            dos.flush();
        }
        catch (Exception ex) {
            log.log(Level.SEVERE,
                    "FATAL: Unexpected error occured whilst creating a message to get Message Transit Time.",
                    ex);

            // Not a lot I can do about this apart for
            // inform the user about my sorrow
            // and get out letting them clear up
            // this mess
        }
        
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        // Timing starts before sendMessage, so the result also covers addressing the message and
        // handing it to the connection manager. Example: sent at 1000 ms and answered at 1045 ms
        // returns 45.
        long sentTime = System.currentTimeMillis();
        try {
            sendMessage(tm);
        } catch (IOException | RuntimeException ex) {
            ch.unregisterWaiter(aw);
            throw ex;
        }

        // Now blocking on receipt
        
        Object o = aw.waitForDataReturn(timeoutInSeconds);

        if (o == null) {
            ch.unregisterWaiter(aw);   
            String msg = "Timeout occured waiting for returned timing message";
            log.log(Level.SEVERE, msg);
            throw new TunnelServiceException(msg);            
        }

        // The reply content is not examined; only its arrival time counts.
        long receivedTime = System.currentTimeMillis();

        return receivedTime - sentTime;
        
    }

    /**
       Retrieves the participant object associated with this tunnel.
       
       <p><b>Note</b> If you are making heavy use of the {@link TunnelListenerIF} and/or are in possession
          of one or more large conferences (those with many participants), you should be aware that this
          blocking method may take some time to return.</p>
          
       @param   useCachedVersion Indicates whether the cached version of the Conference
                object should be returned (if the Tunnel has one) or if a fresh copy should
                be retrieved.

       @return  "Participant" object retrieved from the Tunnel Manager

       @throws IOException
       @throws TunnelServiceException if the call times out or the conference is not active
        
       @see com.sun.srs.tunneling.util.api.Participant
    */
        
    public Participant getParticipant(boolean useCachedVersion)
        throws IOException, TunnelServiceException {

        log.log(Level.FINEST,
        "getParticipant called");

        // Go get me the conference
        
        Conference c = getConference(useCachedVersion); // Throws TunnelServiceException on failure

        if (c == null) {
            return null;
        }
        
        // Looks up this tunnel's own participant by participantID. The active-status requirement
        // and caching rule are those of getConference.
        return c.findParticipant(participantID);
    }

    /**
       Sends a message to the tunnel

       @param  msg TunnelMessage to send
       
       @throws IOException
       @throws IllegalStateException     if this is an initiator and the conference is neither pending nor active
       @throws NullPointerException      if msg is null

       @see com.sun.srs.tunneling.util.api.TunnelMessage
    */
    
    public void sendMessage(TunnelMessage msg)
        throws IOException {
        
        log.log(Level.FINEST,
        "sendMessage called");

        // An initiator may only send while the conference
        // is pending or active

        if (isInitiator && getConferenceStatus() != CONF_STATUS_PENDING &&
            getConferenceStatus() != CONF_STATUS_ACTIVE) {
            // Participants are not checked here; only an initiator's sends depend on conference
            // status, which its constructor sets to pending before the first message.
            throw new IllegalStateException("Tunnel messages can only be sent in a pending or active conferences");
        }
            
        // Get a handle to the ConnectionManager
        
        try {
            ConnectionManager.getConnectionManager();
        }
        catch (TunnelServiceException tex) {
            log.log(Level.WARNING,
                    "Unexpected exception occurred whilst  trying to get the connection manager of the already  established connection." ,
                    tex);
        }
        
        // Address the message from this tunnel
        msg.setConferenceID(conferenceID);
        // These setters overwrite whatever the caller put in the message, so every message goes
        // out addressed with this tunnel's conference, channel and participant.
        msg.setChannel(channelNumber);
        msg.getHeader().setSource(participantID);
        
        // Uses the manager stored by the constructor.
        cm.sendMessage(msg);
    }

    /**
       Returns the listener associated with this tunnel

       @return TunnelListenerIF associated with this tunnel
       
       @see TunnelListenerIF
    */
    
    public TunnelListenerIF getListener() {

        log.log(Level.FINEST,
        "getListener called");
        
        return listener;
    }

    protected void setChannelNumber(int channelNumber) {
        log.log(Level.FINEST,
        "setChannelNumber called");

        this.channelNumber = channelNumber;
    }

    /**
       Returns the connection channel number associated with this tunnel
       
       @return int representing the channel number
    */
    
    public int getChannelNumber() {
        log.log(Level.FINEST,
        "getChannelNumber called");

        return channelNumber;
    }

    /**
       Creates a re-join key

       @param   timeToLive integer containing the time that the key
                is to be valid for

       @return "String" containing the rejoin key

       @throws IOException
       @throws TunnelServiceException    if the call times out

       @see com.sun.srs.tunneling.util.api.Participant

    */
        
    public String createRejoinKey(int timeToLive)
        throws IOException, TunnelServiceException {

        log.log(Level.FINEST,
        "createRejoinKey called");
        
        // Create a new delegate waiter and then do a sync
        ConnectionManager cm = ConnectionManager.getConnectionManager();

        int timeoutInSeconds = cm.getAsyncCallTimeout();
        
        HandlerManager hm = cm.getHandlerManager();

        ConferenceHandler ch = hm.getConferenceHandler();

        // Same register, send and wait pattern as getConference; the reply delivered to this
        // waiter is returned as the key.
        int instanceNumber =
            InstanceNumberGenerator.getInstance().generateInstanceNumber();

        // Inner class forward definition
        class Waiter extends AsyncWaiter {
            public Waiter () {
                super("RejoinKeyWaiter", instanceNumber);
            }
        }

        Waiter aw = new Waiter();
        
        ch.registerWaiter(aw);
        
        // Send the message across; the type depends on whether we are the initiator

        short type =
            isInitiator ?
            InfraMessageTypes.CREATE_INIT_REJOIN_KEY :
            InfraMessageTypes.CREATE_PART_REJOIN_KEY;
        
        // The message type alone tells the server whether an initiator or a participant key is
        // wanted; the payload is the same for both.
        TunnelMessageHeader tmh =
            new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                                    type);

        TunnelMessage tm =
            new TunnelMessage(tmh);

        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
                
        DataOutputStream dos =
            new DataOutputStream(baos);

        try {
            // Payload: instance number, time to live, conference ID and participant ID, each a
            // 4-byte int. The short participant ID is widened, so -1 stays -1.
            dos.writeInt(instanceNumber);
            dos.writeInt(timeToLive);
            dos.writeInt(this.conferenceID);
            dos.writeInt(this.participantID);
            dos.flush();
        }
        catch (Exception ex) {

            log.log(Level.SEVERE,
                    "FATAL: Unexpected error occured whilst creating a message to create a rejoin key.",
                    ex);

            // Not a lot I can do about this apart for
            // inform the user about my sorrow
            // and get out letting them clear up
            // this mess
        }
        
        // Set the contents of the message to be the
        // current byte array stream

        tm.setContentFromStream(baos);

        try {
            sendMessage(tm);
        } catch (IOException | RuntimeException ex) {
            ch.unregisterWaiter(aw);
            throw ex;
        }
        
        // Now wait for the rejoin key
        
        Object o = aw.waitForDataReturn(timeoutInSeconds);

        if (o == null) {
            ch.unregisterWaiter(aw);
            String msg = "Timeout occured waiting for rejoin key";
            log.log(Level.SEVERE, msg);
            throw new TunnelServiceException(msg);            
        }

        // The reply is expected to be the key string; any other type fails here with
        // ClassCastException.
        return (String)o;
    }
}
