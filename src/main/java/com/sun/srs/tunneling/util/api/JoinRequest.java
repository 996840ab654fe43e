package com.sun.srs.tunneling.util.api;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JoinRequest represents a request to join a conference.
 *
 * <P>
 * SEE: Conference
 */
public class JoinRequest  implements Serializable {



    /**
     * The logger name is this literal string, ending in ".class", so logging configuration must
     * use exactly that name.
     */
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.api.JoinRequest.class");


    private int connectionNumber;
    private int channelNumber;
    private String userLogin;
    private Map userInfo;
    private String uniqueHostIdentifier;
    private String invitationKey;
    private boolean isTarget;

    /**
     * Fully specified constructor.
     */
    public JoinRequest(int connectionNumber,
                         int channelNumber,
                         String userLogin,
                         Map userInfo,
                         String uniqueHostIdentifier,
                         String invitationKey,
                         boolean isTarget)
    {
      log.log(Level.FINEST,"In JoinRequest");

       this.connectionNumber = connectionNumber;
       this.channelNumber = channelNumber;
       this.userLogin = userLogin;
       // The map is kept by reference, and getFullName reads it on every call, so later changes by
       // the caller are seen.
       this.userInfo = userInfo;
       this.uniqueHostIdentifier = uniqueHostIdentifier;
       this.invitationKey = invitationKey;
       this.isTarget = isTarget;
    }


    /**
     * Returns the producer's tunneling connection number.
     * @return int tunneling connection number
     */
    public int getConnectionNumber() {

      log.log(Level.FINEST,"getConnectionNumber called");
       return connectionNumber;
    }

    /**
     * Returns the tunneling channel number for the producer of the join
     * event.
     * @return int tunneling channel number
     */
    public int getChannelNumber() {

      log.log(Level.FINEST,"getChannelNumber called");
       return channelNumber;
    }

    /**
     * Returns the userLogin of the producer of this join event.
     */
    public String getUserLogin() 
    {

	log.log(Level.FINEST,"getUserLogin called");
       return userLogin;
    }

    /**
     * Returns the producer's full name
     * @return the producer's full name, or the userLogin if none is set
     */

    public String getFullName() {
       log.log(Level.FINEST,"getFullName called");
       // A null userInfo throws NullPointerException here. A FULL_NAME value that is not a String
       // throws ClassCastException.
       String fullName = 
            (String)getUserInfo().get("FULL_NAME");

       /*
        * If the fullName portion of the userInfo map is null then return the
        * userLogin.
        */
       if (fullName == null) {
           // Null is returned when both FULL_NAME and userLogin are unset.
           fullName = getUserLogin();
       }

       return fullName;

    }

    /**
     * Returns the userInfo associated with this event.
     */ 
    public Map getUserInfo() {

      log.log(Level.FINEST,"getUserInfo called");
       return userInfo;
    }


    /**
     * @return String the host identifier of the computer from which the 
     * event producer joined the conference.
     */
    public String getJoinersUniqueHostIdentifier() {

      log.log(Level.FINEST,"getJoinersUniqueHostIdentifier called");
       return uniqueHostIdentifier;
    }


   /**
    * Returns the invitation key used by the client who originally received
    * the invitation.
    */
    public String getInvitationKey() {

      log.log(Level.FINEST,"getInvitationKey called");
       return invitationKey;
    }


    /**
    * Predicate that retuns true if the joiner is a target of this 
    * conference. 
    * @return boolean
    */
    public boolean getIsTarget() {

      log.log(Level.FINEST,"getIsTarget called");
       return isTarget;
    }


    /**
     * Overridden to return a string representation of the JoinRequest
     *
     * @return String pretty representation of a JoinRequest
     */
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("<JoinRequest>\n");
        sb.append("\tConnection Number: "+connectionNumber+"\n");

        sb.append("\tChannel Number: "+channelNumber+"\n");

        sb.append("\tUser Login: "+userLogin+"\n");

        sb.append("\tUser Info: "+userInfo+"\n");

        sb.append("\tUnique Host Identifier: "+uniqueHostIdentifier+"\n");

        sb.append("\tInvitation Key: "+invitationKey+"\n");

        sb.append("\tIsTarget: "+isTarget+"\n");

        sb.append("</JoinRequest>\n");

        return sb.toString();
    }
}
