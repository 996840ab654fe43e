package com.sun.srs.tunneling.util.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conference represents an application specific conference.
 * Application developers will be able to get the information about the
 * conference through this class. 
 * @see Participant
 */

public class Conference implements Serializable, Cloneable
{

    /**
     * The logger name is this literal string, ending in ".class", so logging configuration must
     * use exactly that name.
     */
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.api.Conference.class");


    /**
      * The description given by the initiator of a conferencing session.
      */
    protected String description;

    /**
      * The name of the application that initiated a conferencing session.
      */
    protected String applicationName;

    /**
      * The id associated with this conference
      */
    protected int id;

    /**
      * The start time of the conference.
      */
    protected Date startTime;

    /**
      * The end time of the conference.  This is only initialized when
      * the conference has terminated
      */
    protected Date endTime;

    /**
     * The last time the state of the conference changed (i.e. the last time
     * someone was persisted to the backend.
     */
    protected Date lastUpdateTime;


    /**
      * Vector of participants who joined at some point during the conference.
      */
    protected Vector participants;

    /**
      * Flag indicating the state of the conference.
      */
    protected boolean terminated;

    /**
      * The message describing why the conference terminated 
      */
    protected String terminateMsg;

    /**
      * Fully specified Conference Constructor
      * Creates and returns a valid Conference object.  Members list
      * will *not* be a deep copy of the given members list.
      *
      * @param String name of the conference
      * @param String name of the application who initiated the conference
      * @param int conferenceID associated with this Conference
      * @param Date startTime of this conference
      * @param Date endTime of this conference.  null if ongoing.
      * @param Date Time at the last state change
      * @param Vector of participants who joined this conference
      * @param boolean flag indicating whether or not the conference has
      * terminated
      * @param String a string describing why or who terminated the conference.
      */
    public Conference(String description,
                      String applicationName,
                      int id,
                      Date startTime,
                      Date endTime,
                      Date lastUpdateTime,
                      Vector participants,
                      boolean terminated,
                      String terminateMsg)
    {
	log.log(Level.FINEST,"In Conference(........)");

        this.description = description;
        this.applicationName = applicationName;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastUpdateTime = lastUpdateTime;
        // The vector is kept by reference, so later changes made by the caller show up in this
        // conference.
        this.participants = participants;
        this.terminated = terminated;
        this.terminateMsg = terminateMsg;
    }

    /**
     * Leaves participants null. Until it is set, getParticipantList(boolean, boolean),
     * findParticipant and toString throw NullPointerException.
     */
    protected Conference() { }


    /**
      * Returns the ID associated with this conference
      * @return the ID associated with this conference
      */
    public int getID() {

	log.log(Level.FINEST,"getID called");
         return id;
    }

    /**
      * Returns true if the conference has been terminated.
      * @return true if the conference has been terminated
      */
    public boolean isTerminated() {

	log.log(Level.FINEST,"isTerminated called");
         return terminated;
    }


    /**
      * Returns the message associated with the termination of the conference.
      * @return the terminate message
      */
    public String getTerminateMsg() {

	log.log(Level.FINEST,"getTerminateMsg called");
        return terminateMsg;
    }

    /**
      * Returns the description for this conference.
      * @return the description for this conference
      */
    public String getDescription() {

	log.log(Level.FINEST,"getDescription called");
         return description;
    }

    /**
      * Returns the application name for this conference.
      * @return the application name for this conference
      */
     public String getApplicationName() {

	log.log(Level.FINEST,"getApplicationName called");
         return applicationName;
     }
 
     /**
      * Returns the start time for this conference.
      * @return the start time for this conference
      */
     public Date getStartTime() {

	log.log(Level.FINEST,"getStartTime called");
         return startTime;
     }

     /**
      * Returns the end time for this conference.
      * @return the end time for this conference.  null if the conference
      * is ongoing.
      */
     public Date getEndTime() {

	log.log(Level.FINEST,"getEndTime called");
         return endTime;
     }

    /**
      * Returns the time of the last state change.
      * @return the time of the last state change.
      */
    public Date getLastUpdateTime() {

       log.log(Level.FINEST,"getLastUpdateTime called");
       return lastUpdateTime;
    }


    /**
     * Returns the list of participants for this conference.  This is the
     * conference's internal participant vector, not a copy.
     * @return List Participant objects who joined this conference.
     */
    public List getParticipantList() 
    {

	log.log(Level.FINEST,"getParticipantList called");
       // Callers holding this list see, and can cause, changes to the conference's participants.
       return this.participants;
    }


    /**
     * Returns a list of particpants with specality conditions on inclusion
     * and whether or not active participants only are returned.
     *
     * @param  boolean flag to include a conference's initiator or not in the
     *         returned list
     * @param boolean flag to exclude non-active participants
     */
    public List getParticipantList(boolean includeInitiator,
                                   boolean activeOnly)
    {
	log.log(Level.FINEST,"getParticipantList (b,b) called");

       // The new list holds the same Participant objects; only the list itself is new.
       ArrayList newList = new ArrayList();
       
       // Iterates the live vector, so a change to it during the loop throws
       // ConcurrentModificationException.
       for(Iterator i1=participants.iterator(); i1.hasNext(); ) {
          Participant p = (Participant)i1.next();

          /*
           * If the participant in question is the initiator then use
           * includeInitiator and activeOnly
           */
          if (p.getParticipantID() == TunnelMessageHeader.DEST_INITIATOR) {
             if (includeInitiator && (!activeOnly ||
                 p.getState() == Participant.PARTICIPANT_STATE_ACTIVE)) {
                newList.add(p);
             }
          } else {
              /*
               * Since this isn't the initiator, go thru the following logic:
               *
               * if (activeOnly) {
               *    if active -> add
               *    else continue;
               * } else { add }
               *
               */
             if (activeOnly) {
                if (p.getState() == Participant.PARTICIPANT_STATE_ACTIVE) {
                   newList.add(p);
                } else {
                   continue;
                }
             } else {
                 newList.add(p);
             }
          }

       }
       /*
        * Return the newly created list, a snapshot separate from the
        * conference's internal vector.
        */
       return newList;

    }



    /**
     * Returns the first participant whose login equals name exactly, or null if none. A
     * participant with a null login makes this throw NullPointerException.
     */
    public Participant findParticipant(String name) {

	log.log(Level.FINEST,"findParticipant(name) called");
       /*
        * Iterate over a clone of the participants vector to ensure that
        * internal structures are not modified.
        */
       List nlist = (List) participants.clone();


       // The clone is a shallow snapshot, so participants added or removed by others during the
       // search do not disturb this loop.
       for(Iterator i = nlist.iterator(); i.hasNext(); ) {

          Participant p = (Participant)i.next();

          if (p.getUserLogin().equals(name)) {
             return p;
          }

       }

       return null;
    }

    /**
     * Returns the first participant with this ID, or null if none matches.
     */
    public Participant findParticipant(short participantID) {

	log.log(Level.FINEST,"findParticipant(int) called");
       /*
        * Iterate over a clone of the participants vector to ensure that
        * internal structures are not modified.
        */
       List nlist = (List) participants.clone();


       for(Iterator i = nlist.iterator(); i.hasNext(); ) {

          Participant p = (Participant)i.next();

          if (p.getParticipantID() == participantID) {
             return p;
          }

       }

       return null;
    }


     /**
      * Returns a string representation of the Conference.
      * @return a string representation of the Conference
      */

     public String toString()
     {
             StringBuffer sb = new StringBuffer();
 
             sb.append("\n<Conference>\n");
             sb.append("\tID: "+id+"\n");
             sb.append("\tTerminated: "+terminated+"\n");
             sb.append("\tTerminateMsg: "+terminateMsg+"\n");
	     sb.append("\tStart time: "+startTime+"\n");
	     // A null endTime means the conference has not ended.
	     sb.append("\tEnd time: "+((endTime != null)?endTime.toString():
                                                        "Conference ongoing")+
                                                        "\n");
	     sb.append("\tLast Update time: "+
                   ((lastUpdateTime != null)?lastUpdateTime.toString():
                                          "Conference hasn't been persisted")+
                                          "\n");
             sb.append("\tApplication name: "+applicationName+"\n");
             sb.append("\tDescription: "+description+"\n");

             // Iterating a shallow snapshot keeps this loop unaffected by concurrent changes to
             // the vector.
             List ml = (List)participants.clone();

             for (Iterator i = ml.iterator(); i.hasNext(); ) {
                 Participant p = (Participant)i.next();
                 sb.append(p.toString());
             }
             sb.append("</Conference>\n");
 
             return sb.toString();
    }


    /**
     * returns a secondary copy of this conference.  A clone will have exactly
     * the same state as the original, but will /not/ have the same memory
     * address.  This is a shallow copy.
     */

    public Object clone()
     throws CloneNotSupportedException
    {
       // The clone shares the participants vector and the Date objects with the original, so
       // changes to them are seen by both. CloneNotSupportedException is not thrown here because
       // this class implements Cloneable.
       return super.clone(); 
    }
}
