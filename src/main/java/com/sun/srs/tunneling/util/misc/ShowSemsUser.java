/*
 * A command-line tool that logs in through INCA with a given user and password and, if that works,
 * prints that user's profile fields. main creates the object, whose constructor sets up log4j
 * console logging. exec then parses the arguments, puts the JNDI naming properties on INCA,
 * authenticates, and only after that fetches and prints the user info. Each expected failure
 * prints a message and exits with status -1.
 */
package com.sun.srs.tunneling.util.misc;

import com.sun.srs.inca.INCA;
import com.sun.srs.inca.INCAUserInfo;
import com.sun.srs.inca.communication.EjbCommandSender;
import com.sun.srs.inca.exceptions.INCANotAuthorizedException;
import com.sun.srs.inca.exceptions.notFound.INCAUserNotFoundException;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ShowSemsUser {
    
    // JNDI naming factory settings
    public static final String NAMING_URL_PKG = "org.jboss.naming:org.jnp.interfaces";
    public static final String NAMING_FACTORY = "org.jnp.interfaces.NamingContextFactory";
    
    private String host;
    private String port;
    private String userid;
    private String passwd;
    
    /** Creates a new instance of ShowSemsUser */
    public ShowSemsUser() {
        // BasicConfigurator sends log4j output to the console. The EjbCommandSender logger is then
        // limited to ERROR and above.
        BasicConfigurator.configure();
        Logger.getLogger(EjbCommandSender.class).setLevel(Level.ERROR);
    }
    
    public void getArgs(String[] argv) throws Exception {
        // The loop stops one short of the end because each flag reads the following element, so a
        // flag given last is ignored. A repeated flag keeps its later value. Values are not
        // checked: "-h -p 1099" sets host to "-p" and port to "1099".
        for ( int i=0; i<argv.length - 1; i++) {
            if ( argv[i].equals("-h") )
                host = argv[i+1];
            if ( argv[i].equals("-p") )
                port = argv[i+1];
            if ( argv[i].equals("-u") )
                userid = argv[i+1];
            if ( argv[i].equals("-s") )
                passwd = argv[i+1];
        }
        // All four options are required. If any one is missing, the usage text is printed and the
        // JVM exits with status -1 instead of throwing.
        if ( host == null || port == null || userid == null || passwd == null ) {
            System.out.println();
            System.out.print("  Usage: ShowSemsUSer -h semshost");
            System.out.println(" -p <port> -u userid -s passwd");
            System.out.println("");
            System.exit(-1);
        }
    }
    
    public void exec(String[] argv) throws Exception {
        /* Get args */
        getArgs( argv );
        /* Get properties */
        Hashtable p = new Hashtable();
        // Host and port are joined with a colon, so host h1 and port 1099 give "h1:1099". That
        // string is used as the JNDI provider URL together with the naming factory and the URL
        // package prefixes.
        String providerUrl = host + ":" + port;
        p.put (Context.INITIAL_CONTEXT_FACTORY, NAMING_FACTORY);
        p.put (Context.PROVIDER_URL, providerUrl);
        p.put (Context.URL_PKG_PREFIXES, NAMING_URL_PKG);
        // These properties are set before the authenticate and getUserInfo calls further down in
        // this method.
        INCA.setProperties (p);
        System.out.println();
        System.out.println("  Verify User Cli.");
        System.out.println();
        System.out.print("  Attempting to login to SEMS as [" + userid + "]...");
        
        /* verify the user and password match */
        String ecrId = null;
        try {
            // A null or empty return is treated below as a wrong password. The two caught
            // exceptions cover an unknown user and a refused account, and each ends the run with
            // status -1. Any other exception propagates up to main.
            ecrId = INCA.authenticate(userid, passwd );
        }
        catch (INCAUserNotFoundException e ) {
            System.out.println();
            System.out.println("  Unknown SEMS user: " + userid);
            System.exit(-1);
        }
        catch (INCANotAuthorizedException e ) {
            System.out.println();
            System.out.println("  The client is not allowed to use this account (embargoed?)");
            System.exit(-1);
            
        }
        
        /* did we get a valid ecr */
        if ( ecrId == null || ecrId.length() == 0 ) {
            System.out.println();
            System.out.println("  Invalid password for user: " + userid);
            System.exit(-1);
        }
        
        /* Authorized */
        System.out.println();
        System.out.println("  Login Successful.");
        System.out.println();
        System.out.print("  Retrieving user info for [" + userid + "]...");
        
        /* Get user info */
        INCAUserInfo ui = INCA.getUserInfo(userid);
        
        /* Display info */
        System.out.println();
        // Each value is printed after a right-aligned label, and a null field prints as "null"
        // through string concatenation. If getUserInfo returned null, the first getter would throw
        // a NullPointerException, which main catches.
        System.out.println();
        System.out.println("      Full Name: " + ui.getName());
        System.out.println("       Username: " + ui.getUserName());
        System.out.println("     First Name: " + ui.getFirstName());
        System.out.println("    Middle Name: " + ui.getMiddleName());
        System.out.println("      Last Name: " + ui.getLastName());
        System.out.println("    Name Prefix: " + ui.getNamePrefix());
        System.out.println("    Name Suffix: " + ui.getNameSuffix());
        System.out.println("          Email: " + ui.getEmail());
        System.out.println("       TimeZone: " + ui.getTimeZone());
        System.out.println("          Title: " + ui.getTitle());
        System.out.println("     Department: " + ui.getDepartment());
        System.out.println("        Company: " + ui.getCompany());
        System.out.println("       Address1: " + ui.getAddress1());
        System.out.println("       Address2: " + ui.getAddress2());
        System.out.println("       Address3: " + ui.getAddress3());
        System.out.println("           City: " + ui.getCity());
        System.out.println("          State: " + ui.getState());
        System.out.println("    Postal Code: " + ui.getPostalCode());
        System.out.println(" ISOCountryName: " + ui.getISOCountryName());
        System.out.println("     Fax Number: " + ui.getFaxNumber());
        System.out.println("   Phone Number: " + ui.getPhoneNumber());
        System.out.println("    Description: " + ui.getDescription());
        System.out.println();
    }
    
    public static void main(String[] argv) {
        try {
            ShowSemsUser mf = new ShowSemsUser();
            mf.exec(argv);
        }
        catch (Throwable e ) {
            // Anything exec does not handle is printed here as a stack trace. The program then
            // ends normally rather than with status -1.
            e.printStackTrace();
        }
    }
    
}
