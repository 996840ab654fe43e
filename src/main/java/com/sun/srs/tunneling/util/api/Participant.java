package com.sun.srs.tunneling.util.api;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of a conference participant as seen by the application
 * developers.
 *
 * <P>Participants are immutable.
 *
 * SEE: Conference
 */
 public class Participant implements Serializable, Cloneable
{

    /**
     * The serialized form's version as it was before hashCode was added, so
     * that the server's copy of this class reads what the client writes.
     */
    private static final long serialVersionUID = -630393481657299953L;

    /**
     * The logger is static, so it is not part of the serialized form.
     */
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.api.Participant.class");


   /**
    * State of a participant whose state is not known.
    */
   public static final int PARTICIPANT_STATE_UNKNOWN = 0;

   /**
    * State for a participant who was unable to successfully join a conference
    * either because the invite timed out or because the other participants
    * rejected the join.
    */
   public static final int PARTICIPANT_STATE_JOIN_DENIED = 1;

   /**
    * State on a participant who joined the conference and either was told
    * to leave conference or chose to leave the conference.
    */
   public static final int PARTICIPANT_STATE_LEFT_CONFERENCE = 2;


   /**
    * State on a participant who joined the conference and was actively
    * participating when the conference was terminated by the inviter.
    */
   public static final int PARTICIPANT_STATE_TERMINATED = 3;

   /**
    * State on a participant who successfully joined the conference and was
    * actively participating at the time of method invocation.
    */
   public static final int PARTICIPANT_STATE_ACTIVE = 4;


    protected short participantID;
    protected String uniqueHostIdentifier;
    protected String userLogin;
    protected Map userInfo;
    protected boolean initiator;
    protected boolean target;
    protected int state;
    protected Date joinTime;
    protected Date leftTime;


    /**
     * Fully specified constructor
     */
    public Participant(short participantID,
                       String uniqueHostIdentifier,
                       String userLogin,
                       Map userInfo,
                       boolean initiator,
                       boolean target,
                       int state,
                       Date joinTime,
                       Date leftTime)
    {
        // The map and Dates are stored by reference. A Participant stays unchanged only while
        // callers leave those objects alone.
        this.participantID = participantID;
        this.uniqueHostIdentifier = uniqueHostIdentifier;
        this.userLogin = userLogin;
        this.userInfo = userInfo;
        this.initiator = initiator;
        this.target = target;
        this.state = state;
        this.joinTime = joinTime;
        this.leftTime = leftTime;
    }

    /**
     * Leaves every reference field null. Such an instance passed to equals throws
     * NullPointerException.
     */
    protected Participant() { }


    /**
     * Method to access the participantID of this Participant
     * @return participantID
     */
    public short getParticipantID() {
       log.log(Level.FINEST,"getParticipantID called");

       return participantID;
    }


    /**
     * Returns the userLogin for the event producer.
     * @return String userLogin
     */
    public String getUserLogin()
    {
	log.log(Level.FINEST,"getUserLogin called");
	return userLogin;
    }

    /**
     * Returns the producer's full Name
     * @return the producer's full name, or the userLogin if none is set
     */

    public String getFullName() {

       log.log(Level.FINEST,"getFullName called");
       // A null userInfo throws NullPointerException here. A FULL_NAME value that is not a String
       // throws ClassCastException.
       String fullName = 
           (String)getUserInfo().get("FULL_NAME");

       /*
        * If the fullName portion of the userInfo map is null then fall back
        * to the userLogin
        */
       if (fullName == null) {
           fullName = getUserLogin();
       }

       return fullName;
    }


    /**
     *
     * Returns the userInfo for the event producer
     * @return Map userInfo
     */
    public Map getUserInfo()
    {

	log.log(Level.FINEST,"getUserInfo called");
	return userInfo;
    }


   /**
    * Predicate that retuns true if this Participant is the initiator of the
    * conference in question.
    * @return boolean
    * @see Participant.isTarget()
    */
    public boolean isInitiator() {
      
       log.log(Level.FINEST,"isInitiator called");
       return initiator;
    }

   /**
    * Predicate that retuns true if this Participant has successfully joined
    * this conference at the time of method invocation.
    * @return boolean is this Participant is an active member of the conference
    */
    public boolean isActive() {
      
       log.log(Level.FINEST,"isActive called");
       // Only state 4, PARTICIPANT_STATE_ACTIVE, counts as active; the other four states all give
       // false.
       return (this.state == PARTICIPANT_STATE_ACTIVE);
    }


   /**
    * Returns this Particpant's / state as of the time when this instance
    * was constructed.
    * @return int the present state of the Participant
    */
     public int getState() {
       log.log(Level.FINEST,"getState called");
       return state;
    }


    /**
     * Returns the time this Participant joined/tried to join the conference
     * as a Date
     * @return the Date when this Participant joined/tried to join
     * this conference.
     */
     public Date getJoinTime() {

       log.log(Level.FINEST,"getJoinTime called");
       return joinTime;
    }

   /**
    * Returns the time this Participant left the conference either by hanging
    * up or through termination as a Date
    * @return the Date when this Participant left this conference.
    */
     public Date getLeftTime() {

       log.log(Level.FINEST,"getLeftTime called");
       return leftTime;
    }


    /**
     * Returns the host identifier of the computer from which the user 
     * proxyed into the conference.
     *
     * @return String the host identifier of the computer from which the 
     * user proxies into the conference.
     */
     public String getUniqueHostIdentifier() {

       log.log(Level.FINEST,"getUniqueHostIdentifier called");
       return uniqueHostIdentifier;
    }


    /**
    * Predicate that retuns true if this Participant is a target of this 
    * conference. 
    * @return boolean
    * @see Participant.isInitiator()
    */
    public boolean isTarget() {

       log.log(Level.FINEST,"isTarget called");
       return target;
    }


    /**
     * Checks a Participant object for equality against this Participant object.
     */
    public boolean equals(Object o) 
    {  
       // A null argument fails instanceof, so the result is false.
       if (!(o instanceof Participant)) {
          return false;
       }

       Participant p = (Participant)o;

       if (p.getParticipantID() != this.participantID) {
          return false;
       }

       // The argument's login, host identifier and join time must be non-null, or these calls
       // throw NullPointerException.
       if (!p.getUserLogin().equals(this.userLogin)) {
          return false;
       }

       if (p.getState() != this.state) {
          return false;
       }

       if (p.isInitiator() != this.initiator) {
          return false;
       }

       if (p.isTarget() != this.target) {
          return false;
       }

       if (!p.getUniqueHostIdentifier().equals(this.uniqueHostIdentifier)) {
          return false;
       }

       if (!p.getJoinTime().equals(this.joinTime)) {
          return false;
       }

       /*
        * The following fields are not part of the equality check:
        *
        *    protected Map userInfo;
        *    protected Date leftTime;
        */

       return true;
    }


    /**
     * Returns a hash code that agrees with <code>equals</code>: equal
     * participants have equal hash codes.
     * @return int the hash code of the fields that equals compares
     */
    public int hashCode()
    {
       // Uses the same seven fields as equals, so equal participants hash alike. userInfo and
       // leftTime are left out of both, and a field added to one must be added to the other.
       return Objects.hash(participantID, userLogin, state, initiator, target,
                           uniqueHostIdentifier, joinTime);
    }


    /**
     * Overridden to defined this object's human representation.
     * @return String a pretty formatted representation of this Participant 
     */
    public String toString() {

       StringBuffer sb = new StringBuffer();   

       sb.append("\n<Participant>\n");

       sb.append("\tParticipantID: "+participantID+"\n");

       sb.append("\tUser Login: "+userLogin+"\n");

       sb.append("\tUser Info: "+userInfo+"\n");

       sb.append("\tState: "+state+"\n");

       sb.append("\tInitiator: "+initiator+"\n");

       sb.append("\tTarget: "+target+"\n");

       sb.append("\tJoin time: "+joinTime+"\n");

       sb.append("\tLeft time: "+leftTime+"\n");

       sb.append("\tHost identifier: "+uniqueHostIdentifier+"\n");

       sb.append("</Participant>\n");

       return sb.toString();
    }


   /**
    * Returns a secondary copy of this participant. A clone will have exactly
    * the same state as the original, but will /not/ have the same memory
    * address.  This is a shallow copy.
    */

    public Object clone()
     throws CloneNotSupportedException
    {
       // The clone shares the userInfo map and the Date objects with the original.
       return super.clone();
    }
}
