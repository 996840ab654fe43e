package com.sun.srs.inca;

import com.sun.srs.inca.exceptions.INCANotAuthorizedException;
import com.sun.srs.inca.exceptions.notFound.INCAUserNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * STAND-IN for the INCA client library of Sun's SEMS user directory, a
 * sign-in service that cannot be had here. Instead of asking the directory
 * named by the JNDI properties, it reads its users from the users file
 * inca-users.properties on the class path: for each login a password, an
 * ECR id, an embargo flag and the fields of the user's record.
 */
public class INCA {

    private static final String USERS_FILE = "/inca-users.properties";

    private static Hashtable properties;

    /**
     * Keeps the JNDI properties naming the directory.
     *
     * @param p the JNDI properties
     */
    public static void setProperties(Hashtable p) {
        properties = p;
    }

    /**
     * Checks a login and password.
     *
     * @param userName the login
     * @param password the password
     * @return the user's ECR id, or null if the password is wrong
     * @throws INCAUserNotFoundException if there is no such user
     * @throws INCANotAuthorizedException if the account is embargoed
     * @throws IOException if the users file cannot be read
     */
    public static String authenticate(String userName, String password)
        throws INCAUserNotFoundException, INCANotAuthorizedException, IOException {
        Properties users = readUsers();
        String stored = users.getProperty(userName + ".password");
        if (stored == null) {
            throw new INCAUserNotFoundException(userName);
        }
        if (Boolean.valueOf(users.getProperty(userName + ".embargoed")).booleanValue()) {
            throw new INCANotAuthorizedException(userName);
        }
        return stored.equals(password) ? users.getProperty(userName + ".ecrId") : null;
    }

    /**
     * Returns the record of a user.
     *
     * @param userName the login
     * @return the user's record
     * @throws INCAUserNotFoundException if there is no such user
     * @throws IOException if the users file cannot be read
     */
    public static INCAUserInfo getUserInfo(String userName)
        throws INCAUserNotFoundException, IOException {
        Properties users = readUsers();
        if (users.getProperty(userName + ".password") == null) {
            throw new INCAUserNotFoundException(userName);
        }
        return new INCAUserInfo(userName, users);
    }

    private static Properties readUsers() throws IOException {
        InputStream is = INCA.class.getResourceAsStream(USERS_FILE);
        if (is == null) {
            throw new IOException(USERS_FILE + " is not on the class path");
        }
        Properties users = new Properties();
        try {
            users.load(is);
        } finally {
            is.close();
        }
        return users;
    }
}
