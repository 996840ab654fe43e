package com.sun.srs.tunneling.client.util;

import com.sun.srs.tunneling.Proc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TSClient's search for a system, in the SRS registration store of a
 * machine set up as the SRS proxy leaves it.
 */
public class SrsRegistrationStoreTest {

    private static final String TSASIM = "11111111-2222-3333-4444-555555555555";
    private static final String ALPHA = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
    private static final String BETA = "bbbbbbbb-cccc-dddd-eeee-ffffffffffff";
    private static final String PARENT = "00000000-0000-0000-0000-000000000000";

    private File tmp;
    private File etc;
    private File store;

    @Before
    public void installStore() throws Exception {
        tmp = Files.createTempDirectory("srs").toFile();
        // A random suffix keeps runs from colliding, and the directories are made under the real
        // /etc, so the test needs write access there.
        String base = "/srs-test-" + UUID.randomUUID();
        File pkginfo = new File(tmp, "pkginfo");
        // This script prints base; with tmp put first on PATH (see the test), it answers in place
        // of the system's pkginfo, so the proxy config is looked up under "/etc" + base.
        write(pkginfo, "#!/bin/sh\necho " + base + "\n");
        pkginfo.setExecutable(true);
        etc = new File("/etc" + base);
        new File(etc, "SUNWsrspx").mkdirs();
        // DISK_STORE_BASE points at tmp, so the RegistrationStore file written below is the one
        // the client reads.
        write(new File(etc, "SUNWsrspx/srsproxyconfig.cfg"), "DISK_STORE_BASE=" + tmp + "\n");
        store = new File(tmp, "SRSQueueStore/store/directories/config/RegistrationStore");
        store.getParentFile().mkdirs();
    }

    @After
    public void removeStore() throws Exception {
        // rm -rf because both trees are non-empty, and File.delete removes only empty directories.
        new ProcessBuilder("rm", "-rf", etc.getPath(), tmp.getPath()).start().waitFor();
    }

    private static void write(File f, String s) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
    }

    /* Writes the store: tsasim, alpha with the status given, and beta deleted */
    private void writeStore(int alphaStatus) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(1024);
        record(buf, 0, TSASIM, "tsasim");
        record(buf, alphaStatus, ALPHA, "alpha");
        // Status -1 marks a deleted record, which a search must never list.
        record(buf, -1, BETA, "beta");
        FileOutputStream out = new FileOutputStream(store);
        // Only the bytes put so far are written, so the file ends at the last record instead of
        // with the zero padding of the 1024-byte buffer.
        out.write(buf.array(), 0, buf.position());
        out.close();
    }

    private static void record(ByteBuffer buf, int status, String srsId, String name) {
        // Layout of one record; for "alpha" it is 4 + 4 + 36 + 4 + 36 + 4 + 4 + 5 = 97 bytes. The
        // 7 is what the search reports as the type, and 36 is the length of PARENT.
        buf.putInt(status).putInt(7).put(srsId.getBytes()).putInt(36).put(PARENT.getBytes());
        buf.putInt(name.length() + 4).putInt(name.length()).put(name.getBytes());
    }

    @Test
    public void searchFindsSystemsByNameAndSrsIdAndListsThem() throws Exception {
        writeStore(0);
        Map env = new HashMap();
        env.put("PATH", tmp + File.pathSeparator + System.getenv("PATH"));
        Proc.standIn();
        Proc p = new Proc(null, env, "com.sun.srs.tunneling.SunOSLauncher");
        try {
            p.send("4", "alice", "wonderland");
            p.await("User authenticated");
            // The srsId the client logged in with must be TSASIM, the first record, whose status
            // is 0.
            Proc.standIn().await("login from srsId " + TSASIM + " accepted");

            p.send("3", "alpha");
            p.await("Systems found: 1\\s+name: alpha, srsID: " + ALPHA + ", type: 7, status: 0, parent: " + PARENT);
            p.send("", "3", TSASIM);
            p.await("Systems found: 1\\s+name: tsasim, srsID: " + TSASIM);
            // An empty search term lists every record that is not deleted.
            p.send("", "3", "");
            p.await("Systems found: 2\\s+name: tsasim[^\\n]*\\s+name: alpha");

            // The store is rewritten while the client runs, so each search must read the file
            // again.
            writeStore(-1);
            p.send("", "3", "");
            p.await("Systems found: 1\\s+name: tsasim");
            p.send("", "3", "alpha");
            p.await("Systems found: 0");

            // Appended after the live records; the search must still list those and skip the
            // cut-short tail.
            FileOutputStream out = new FileOutputStream(store, true);
            out.write(new byte[3]); // a record cut short at the end of the file
            out.close();
            p.send("", "3", "");
            p.await("Systems found: 1\\s+name: tsasim");
        } finally {
            p.kill();
        }
    }

    @Test
    public void searchWithoutAStoreSaysSo() throws Exception {
        Proc p = Proc.login("alice", "wonderland");
        try {
            p.send("3", "");
            p.await("Search failed: Unable to find SRS proxy Registration file");
        } finally {
            p.kill();
        }
    }
}
