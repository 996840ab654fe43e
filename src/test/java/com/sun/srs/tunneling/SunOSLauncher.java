package com.sun.srs.tunneling;

import com.sun.srs.tunneling.apps.TSClient;

/**
 * Runs TSClient as on the SunOS machines that hold an SRS registration store.
 * JDK 17 refuses Runtime.exec when os.name is SunOS, so one process is
 * started before os.name is set.
 */
public class SunOSLauncher {

    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", "SunOS");
        TSClient.main(args);
    }
}
