package com.sun.srs.tunneling.util.misc;

import com.sun.srs.inca.INCA;
import com.sun.srs.inca.INCAUserInfo;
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
        BasicConfigurator.configure();
        Logger.getLogger(ejbCommandSenderClass == null
        ? ejbCommandSenderClass = classForName("com.sun.srs.inca.communication.EjbCommandSender")
        : ejbCommandSenderClass).setLevel(Level.ERROR);
    }
    
    public void getArgs(String[] argv) throws Exception {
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
        String providerUrl = new StringBuffer().append (host).append (":").
                append (port).toString();
        p.put (Context.INITIAL_CONTEXT_FACTORY, NAMING_FACTORY);
        p.put (Context.PROVIDER_URL, providerUrl);
        p.put (Context.URL_PKG_PREFIXES, NAMING_URL_PKG);
        INCA.setProperties (p);
        System.out.println();
        System.out.println("  Verify User Cli.");
        System.out.println();
        System.out.print(new StringBuffer().append (
                "  Attempting to login to SEMS as [").
                append (userid).append ("]...").toString());
        
        /* verify the user and password match */
        String ecrId = null;
        try {
            ecrId = INCA.authenticate(userid, passwd );
        }
        catch (INCAUserNotFoundException e ) {
            System.out.println();
            System.out.println (
                    new StringBuffer().append ("  Unknown SEMS user: ").
                    append(userid).toString());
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
            System.out.println (
                    new StringBuffer().append ("  Invalid password for user: ").
                    append (userid).toString());
            System.exit(-1);
        }
        
        /* Authorized */
        System.out.println();
        System.out.println("  Login Successful.");
        System.out.println();
        System.out.print (new StringBuffer().append ("  Retrieving user info for [").
                append(userid).append ("]...").toString());
        
        /* Get user info */
        INCAUserInfo ui = INCA.getUserInfo(userid);
        
        /* Display info */
        System.out.println();
        System.out.println();
        System.out.println (
                new StringBuffer().append ("      Full Name: ").
                append(ui.getName()).toString());
        System.out.println (
                new StringBuffer().append ("       Username: ").
                append(ui.getUserName()).toString());
        System.out.println (
                new StringBuffer().append ("     First Name: ").
                append(ui.getFirstName()).toString());
        System.out.println (
                new StringBuffer().append ("    Middle Name: ").
                append(ui.getMiddleName()).toString());
        System.out.println (
                new StringBuffer().append ("      Last Name: ").
                append(ui.getLastName()).toString());
        System.out.println (
                new StringBuffer().append ("    Name Prefix: ").
                append(ui.getNamePrefix()).toString());
        System.out.println (
                new StringBuffer().append ("    Name Suffix: ").
                append(ui.getNameSuffix()).toString());
        System.out.println (
                new StringBuffer().append ("          Email: ").
                append(ui.getEmail()).toString());
        System.out.println (
                new StringBuffer().append ("       TimeZone: ").
                append(ui.getTimeZone()).toString());
        System.out.println (
                new StringBuffer().append ("          Title: ").
                append(ui.getTitle()).toString());
        System.out.println (
                new StringBuffer().append ("     Department: ").
                append(ui.getDepartment()).toString());
        System.out.println (
                new StringBuffer().append ("        Company: ").
                append(ui.getCompany()).toString());
        System.out.println (
                new StringBuffer().append ("       Address1: ").
                append(ui.getAddress1()).toString());
        System.out.println (
                new StringBuffer().append ("       Address2: ").
                append(ui.getAddress2()).toString());
        System.out.println (
                new StringBuffer().append ("       Address3: ").
                append(ui.getAddress3()).toString());
        System.out.println (
                new StringBuffer().append ("           City: ").
                append(ui.getCity()).toString());
        System.out.println (
                new StringBuffer().append ("          State: ").
                append(ui.getState()).toString());
        System.out.println (
                new StringBuffer().append ("    Postal Code: ").
                append (ui.getPostalCode()).toString());
        System.out.println (
                new StringBuffer().append (" ISOCountryName: ").
                append (ui.getISOCountryName()).toString());
        System.out.println (
                new StringBuffer().append ("     Fax Number: ").
                append (ui.getFaxNumber()).toString());
        System.out.println (
                new StringBuffer().append ("   Phone Number: ").
                append(ui.getPhoneNumber()).toString());
        System.out.println (
                new StringBuffer().append ("    Description: ").
                append(ui.getDescription()).toString());
        System.out.println();
    }
    
    public static void main(String[] argv) {
        try {
            ShowSemsUser mf = new ShowSemsUser();
            mf.exec(argv);
        }
        catch (Throwable e ) {
            e.printStackTrace();
        }
    }
    
    static Class ejbCommandSenderClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
