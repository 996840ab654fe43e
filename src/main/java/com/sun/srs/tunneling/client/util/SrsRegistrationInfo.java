package com.sun.srs.tunneling.client.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One record of the SRS proxy RegistrationStore: a system registered
 * with the local SRS proxy, as read by {@link SrsRegistrationStore}.
 */
public class SrsRegistrationInfo {

    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.client.util.SrsRegistrationInfo.class");

    /**
     * The type of a registration, holding the code the store keeps for it.
     */
    public static class RegistrationType {

        private int code;

        private RegistrationType(int code) {
            this.code = code;
        }

        /**
         * Returns the registration type for the code kept in the store.
         *
         * @param code the stored registration type code
         * @return the registration type holding that code
         */
        public static RegistrationType valueOf(int code) {
            log.log(Level.FINEST, "valueOf called");
            return new RegistrationType(code);
        }

        /**
         * @return the registration type code as text
         */
        public String toString() {
            return String.valueOf(code);
        }
    }

    private String name;
    private String srsId;
    private RegistrationType type;
    private int status;
    private String parentSrsId;

    /**
     * Creates a registration record.
     *
     * @param name the name the system registered under
     * @param srsId the SRS ID of the system
     * @param type the registration type
     * @param status the entry status (-1 marks a deleted entry)
     * @param parentSrsId the SRS ID of the parent registration
     */
    public SrsRegistrationInfo(String name, String srsId, RegistrationType type,
                               int status, String parentSrsId) {
        log.log(Level.FINEST, "In SrsRegistrationInfo(.....)");
        this.name = name;
        this.srsId = srsId;
        this.type = type;
        this.status = status;
        this.parentSrsId = parentSrsId;
    }

    /**
     * @return the name the system registered under
     */
    public String getName() {
        log.log(Level.FINEST, "getName called");
        return name;
    }

    /**
     * @return the SRS ID of the system
     */
    public String getSrsId() {
        log.log(Level.FINEST, "getSrsId called");
        return srsId;
    }

    /**
     * @return the registration type
     */
    public RegistrationType getType() {
        log.log(Level.FINEST, "getType called");
        return type;
    }

    /**
     * @return the entry status
     */
    public int getStatus() {
        log.log(Level.FINEST, "getStatus called");
        return status;
    }

    /**
     * @return the SRS ID of the parent registration
     */
    public String getParentSrsId() {
        log.log(Level.FINEST, "getParentSrsId called");
        return parentSrsId;
    }

    /**
     * @return a pretty formatted representation of this registration
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n<SrsRegistrationInfo>\n");
        sb.append("\tName: " + name + "\n");
        sb.append("\tSRS ID: " + srsId + "\n");
        sb.append("\tType: " + type + "\n");
        sb.append("\tStatus: " + status + "\n");
        sb.append("\tParent SRS ID: " + parentSrsId + "\n");
        sb.append("</SrsRegistrationInfo>\n");
        return sb.toString();
    }
}
