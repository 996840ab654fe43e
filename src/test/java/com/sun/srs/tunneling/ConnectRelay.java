package com.sun.srs.tunneling;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

/**
 * A small HTTP proxy on loopback for the tests: it answers CONNECT, asking
 * for Basic auth when it is given a user, and relays the bytes both ways.
 */
public class ConnectRelay extends Thread {

    private ServerSocket server;
    private String credentials;

    public ConnectRelay(String user, String password) throws Exception {
        server = new ServerSocket(0);
        credentials = (user == null) ? null
            : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                new Thread() {
                    public void run() {
                        relay(client);
                    }
                }.start();
            }
        } catch (Exception ignore) {
        }
    }

    private static String readLine(InputStream is) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int c; (c = is.read()) != '\n';) {
            if (c < 0) {
                throw new Exception("end of stream");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private void relay(Socket client) {
        try {
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            String[] request = readLine(is).split(" ");
            boolean authorized = (credentials == null);
            for (String line; (line = readLine(is)).length() > 0;) {
                authorized |= line.equals("Proxy-Authorization: " + credentials);
            }
            if (!request[0].equals("CONNECT") || !authorized) {
                os.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
                client.close();
                return;
            }
            String[] target = request[1].split(":");
            Socket server = new Socket(target[0], Integer.parseInt(target[1]));
            os.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
            os.flush();
            pipe(server.getInputStream(), os);
            pipe(is, server.getOutputStream());
        } catch (Exception ignore) {
        }
    }

    private static void pipe(final InputStream from, final OutputStream to) {
        Thread t = new Thread() {
            public void run() {
                try {
                    from.transferTo(to);
                    to.close();
                } catch (Exception ignore) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
