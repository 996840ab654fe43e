package com.sun.srs.tunneling;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A program of this project run as its own process on the tests' class
 * path, typed at through its standard input and read from its output.
 */
public class Proc {

    public static final String TSCLIENT = "com.sun.srs.tunneling.apps.TSClient";
    public static final String SERVER = "com.sun.srs.tunneling.stubs.TunnelServer";

    private static Proc standIn;

    private Process process;
    private StringBuffer out = new StringBuffer();
    private int seen = 0;

    /**
     * Starts a main class; classPathHead, when given, goes ahead of the tests' class path.
     */
    public Proc(String classPathHead, Map env, String mainClass, String... args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.util.logging.config.file=src/main/resources/logging.properties");
        cmd.add("-cp");
        String cp = System.getProperty("java.class.path");
        cmd.add(classPathHead == null ? cp : classPathHead + File.pathSeparator + cp);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (env != null) {
            pb.environment().putAll(env);
        }
        process = pb.start();
        final InputStream is = process.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                byte[] b = new byte[65536];
                try {
                    for (int n; (n = is.read(b)) > 0;) {
                        out.append(new String(b, 0, n));
                    }
                } catch (Exception ignore) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public Proc(String mainClass, String... args) throws Exception {
        this(null, null, mainClass, args);
    }

    /** The tunnel server stand-in of the tests' client.properties, started once. */
    public static synchronized Proc standIn() throws Exception {
        if (standIn == null) {
            standIn = new Proc(SERVER, "-p", "18470");
            standIn.await("listening");
            final Proc s = standIn;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    s.process.destroy();
                }
            });
        }
        return standIn;
    }

    /** A TSClient logged in as the user, at its API menu. */
    public static Proc login(String user, String password) throws Exception {
        standIn();
        Proc p = new Proc(TSCLIENT);
        p.send("4", user, password);
        p.await("User authenticated");
        return p;
    }

    /** Types lines at the program, a little apart so that each prompt takes its own. */
    public Proc send(String... lines) throws Exception {
        OutputStream os = process.getOutputStream();
        for (int i = 0; i < lines.length; i++) {
            os.write((lines[i] + "\n").getBytes());
            os.flush();
            Thread.sleep(100);
        }
        return this;
    }

    /** Waits for output after what was awaited before to match; returns the match. */
    public String await(String regex) throws Exception {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Matcher m = p.matcher(out.substring(seen));
            if (m.find()) {
                String found = m.group();
                seen += m.end();
                return found;
            }
            Thread.sleep(50);
        }
        fail("No \"" + regex + "\" in the output:\n" + out.substring(seen));
        return null;
    }

    /** What was printed after what was awaited before. */
    public String unseen() {
        return out.substring(seen);
    }

    /** Waits for the process to end; returns all it printed. */
    public String finish() throws Exception {
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            fail("The program did not end:\n" + out);
        }
        Thread.sleep(100);
        return out.toString();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public void kill() {
        process.destroy();
    }
}
