package com.sun.srs.tunneling.client.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Class to encapsulate read access to the SRS proxy RegistrationStore directory.
 * Outside clients should only access registration data through the instance
 * objects returned.
 */
public class SrsRegistrationStore {

    /**
     * The logger name is this literal string, ending in ".class", so logging configuration must
     * use exactly that name.
     */
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.client.util.SrsRegistrationStore.class");


    /*
     * Entry status marking a deleted registration
     */
    private static final int DELETED_ENTRY = -1;

 
 
    /*
     * Constructs and fully initializes and SrsRegistrationStore object.  This
     * class reads the data store file(s) for SRS, but does not modify
     * them.  If the file(s) cannot be found then this class throws
     * a FileNotFoundException.
     * @exception FileNotFoundException Unable to find any of the store files
     */
    public SrsRegistrationStore() throws FileNotFoundException {

            log.log(Level.FINEST,"SrsRegistrationStore ctor called");

            // All registrations are read here once. Later changes to the store file are not seen
            // by this object.
            init();
    }
    


    private void init() throws FileNotFoundException {
        
        log.log(Level.FINEST,"init called");
        /*
         * Use SRS' own naming convention to iterate thru the each disk
         * store file.
         */

        log.log(Level.FINEST,"looking up registration store file name");
        // Throws FileNotFoundException in three cases: the OS is not Solaris or SunOS, pkginfo
        // gives no base directory, or the config file cannot be loaded.
        String regFileName = findRegistrationFileName();

        File regFile = new File(regFileName);

        log.log(Level.FINEST,"Attempting to read registration store file: "+
                             regFileName);

        // A missing registration file makes the constructor throw FileNotFoundException.
        FileInputStream in = new FileInputStream(regFile);

        byte[] regFileBytes = new byte[0];

        /*
         * Attempt to dump the entire file to memory.
         */
        try {
            // The whole file is held in memory, and its length is cast to int to size the array.
            regFileBytes = new byte[(int)regFile.length()];
            in.read(regFileBytes);
        } catch (IOException e) {
            log.log(Level.WARNING,"Unable to load read SSrsRegistrationStore",e);
            // Returning here leaves the list and both maps empty, but the constructor still
            // succeeds.
            return;
        } finally {
            try {
                // The stream is closed on every path, and a failing close is ignored.
                in.close();
            } catch (IOException ignore) {
            }
        }

        /*
         * Create a ByteBuffer from the bytes read.  The ByteBuffer will be passed
         * to all record marshaling methods.
         */
        ByteBuffer buf = ByteBuffer.wrap(regFileBytes);

        /*
         * Iterate thru the buffer until it's been entirely consumed by
         * record marshalers
         */
        while (buf.hasRemaining()) {
            // Null means a deleted or unreadable record. An unreadable record also moves the
            // position to the limit, which ends this loop.
            SrsRegistrationInfo ri = getNextRegistrationInfo(buf);

            if (ri == null) {
                /*
                 * Skip any null registrationInfo objects.
                 */
                continue;
            }

            /*
             * Add this registration to the internal list and internal maps
             * (both by name and SRSID)
             */
            regList.add(ri);
            // A later record with the same name or SRSID replaces the earlier one in that map,
            // while regList keeps both.
            regByNameMap.put(ri.getName(), ri);
            regBySrsIdMap.put(ri.getSrsId(), ri);
        }
    }



    /*
     * Reads the next record in the registration info store file and convert it
     * into an appropriate SrsRegistrationInfo object.  
     *
     * @return SrsRegistrationInfo null if unable to convert the data into a
     * SrsRegistrationInfo object or if the entry is deleted
     */
    private SrsRegistrationInfo getNextRegistrationInfo(ByteBuffer buf) {

        log.log(Level.FINEST,"getNextRegistrationInfo called");
        try {
            // The record layout is read big-endian, the ByteBuffer default. It is: status int,
            // type int, 36-byte SRSID, skipped int, 36-byte parent SRSID, skipped int, name length
            // int, then the name bytes. The fixed part is 92 bytes, so a 5-byte name makes a
            // 97-byte record.
            int status = buf.getInt();
            int regtype = buf.getInt();
            
            /*
             * SRSIDs are stored as 36 byte strings.
             */
            byte[] srsId = new byte[36];
            buf.get(srsId);

            /*
             * Skip over the parent's SRSID's length.
             */
            buf.getInt();
            

            byte[] parentSrsId = new byte[36];
            buf.get(parentSrsId);

            /*
             * Skip over the next length field; the name's length follows it.
             */

            buf.getInt();

            /*
             * Get the length of the name from the bytes remaining in the buf
             * first and then build a bytre array of that length to which the raw
             * bytes of the name can be saved.
             */
            int nameLen = buf.getInt();
            // A negative length throws NegativeArraySizeException. A length larger than the bytes
            // remaining makes the next get throw BufferUnderflowException. Both end parsing in the
            // catch below.
            byte[] name = new byte[nameLen];

            buf.get(name);

            // The strings are decoded with the platform default charset, so the name and SRSID map
            // keys depend on it.
            log.log(Level.FINEST,"Constructing a new SrsRegistrationInfo object.");

            /*
             * Construct the actual SrsRegistrationInfo object and return it
             */
            SrsRegistrationInfo ri = 
                new SrsRegistrationInfo(new String (name),
                                        new String(srsId),
                                        SrsRegistrationInfo.RegistrationType.valueOf(regtype),
                                        status,
                                        new String(parentSrsId));

            /*
             * DELETED_ENTRY is defined in the constants section of this class.
             */
            if (status == DELETED_ENTRY) {

                // Deleted records are still fully decoded before this check, so a malformed
                // deleted record also ends parsing.
                log.log(Level.INFO,"Encountered a deleted Registration entry!"+ri);

                /*
                 * Return null, since deleted entries should not be added to the 
                 * list of legal entries.
                 */
                return null;
            }  else {
                return ri;
            }
        } catch (Exception e) {

            // Records already read stay in the store; only the rest of the file is dropped.
            log.log(Level.SEVERE,"Unable to retrieve the next RegistrationInfo record",e);

            /*
             * The records after a broken one cannot be found: skip to the end.
             */
            buf.position(buf.limit());

            return null;
        }
    }


    /*
     * Finds the name of the registarion file.
     * @return String The filename that represents the Registration store.
     * @exception FileNotFoundException if the SRS proxy base directory or
     * configuration file cannot be found
     */
    private String findRegistrationFileName() 
        throws java.io.FileNotFoundException {

        log.log(Level.FINEST,"findRegistrationFileName called");
        String baseDir = getSRSProxyBaseDir();

        if (baseDir == null) {
            log.log(Level.WARNING,"Unable to find SRS proxy Registration file");
            throw new java.io.FileNotFoundException("Unable to find SRS proxy Registration file");
        }
        try {
            // For a base directory of "/opt" this is "/etc/opt/SUNWsrspx/srsproxyconfig.cfg".
            String configFile = "/etc"+baseDir+"/SUNWsrspx"+
                "/srsproxyconfig.cfg";

            Properties props = new Properties();
            
            log.log(Level.FINEST,"Attempting to read config file: "+
                             configFile);
            try (FileInputStream cfg = new FileInputStream(configFile)) {
                props.load(cfg);
            }

            String SRSQueueStoreName = "/SRSQueueStore";
            String regFilename = "/store/directories/config/RegistrationStore";
            // With DISK_STORE_BASE=/var/srs the result is
            // "/var/srs/SRSQueueStore/store/directories/config/RegistrationStore". If the key is
            // absent, the path starts with "null", and opening it in init throws
            // FileNotFoundException.
            return props.get("DISK_STORE_BASE")+
                SRSQueueStoreName+regFilename;

        } catch (IOException e) {
            log.log(Level.WARNING,"Unable to load SRS proxy config file",e);
            // Any config read error, including a missing file, is reported as
            // FileNotFoundException, the only checked exception the constructor declares.
            throw 
                new java.io.FileNotFoundException("Unable to find SRS proxy Registration file");
        }
    }

    /*
     * Asks the package tool where SRS Proxy is installed.
     * @return String SRS Proxy's baseDir as seen by the pkg tool or null if
     * SRS Proxy cannnot be found or the OS is not Solaris. */
    private String getSRSProxyBaseDir() {

        log.log(Level.FINEST,"getSRSProxyBaseDir called");
        // os.name must equal one of these two strings exactly. On any other OS the store cannot be
        // located.
        if (System.getProperty("os.name").equals("Solaris") || 
            System.getProperty("os.name").equals("SunOS")) {
            try {
                Runtime rt = Runtime.getRuntime();

                // Only the first line of output is used. With no output, readLine returns null,
                // which is treated as "not installed".
                Process p = rt.exec("pkginfo -r SUNWsrspx");

                InputStream is = p.getInputStream();
                
                BufferedReader br = 
                new BufferedReader(new InputStreamReader(is));

                String baseDir = br.readLine();
                p.destroy();
                return baseDir;
            } catch (Exception e) {
                log.log(Level.WARNING,"Executing 'pkginfo -r SUNWsrspx' caused an exception",e);
                return null;
            }
        } else {
            return null;
        }
    }

    /*
     * Returns a List of all registrations known by this class.
     * @return List of registrations
     */
    public List listRegistrations() {
        // This is the internal list, not a copy. Changes made through it are not reflected in the
        // name or SRSID maps.
        return regList;
    }


    /*
     * Returns a SrsRegistrationInfo object associated with the name given.
     * @param String Name of the registration to lookup
     * @return SrsRegistrationInfo object associated with the name given
     * @return null if no registration is found
     */
    public SrsRegistrationInfo getRegInfoByName(String name) {
        return (SrsRegistrationInfo)regByNameMap.get(name);
    }


    /*
     * Returns a SrsRegistrationInfo object associated with the SRSID given.
     *
     * @param String SRSID of the registration to find
     * @return SrsRegistrationInfo object associated with the SRSID given
     * @return null if no registration is found 
     */
    public SrsRegistrationInfo getRegInfoBySrsId(String srsId) {
        // Keys are the whole decoded 36-byte SRSID field, so a lookup string must equal all of it.
        return (SrsRegistrationInfo)regBySrsIdMap.get(srsId);
    }

    
    /*
     * Instance variables
     */
    /*
     * Mapping between a name and a SrsRegistrationInfo event
     */
    private Map regByNameMap = new HashMap();
    

    /*
     * Mapping between SRSIDs and SrsRegistrationInfo event
     */
    private Map regBySrsIdMap = new HashMap();


    /*
     * List of SRS registration event
     */
    private List regList = new ArrayList();
}
