package com.sun.srs.tunneling.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.srs.tunneling.ConnectRelay;
import com.sun.srs.tunneling.Proc;
import com.sun.srs.tunneling.util.security.ASN1_RSAPrivateKeyParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four ways to reach the server that client.properties offers, each
 * with TSClient logging in and creating a conference over it.
 */
public class ConnectionTest {

    private static final String CERTS = "src/test/resources/certs/";

    private static Proc sslServer;
    private static Proc clientAuthServer;

    @BeforeClass
    public static void startServers() throws Exception {
        Proc.standIn();
        sslServer = new Proc(Proc.SERVER, "-p", "18471", "-k", CERTS + "server.p12", "-w", "changeit");
        clientAuthServer = new Proc(Proc.SERVER, "-p", "18472", "-k", CERTS + "server.p12", "-w", "changeit",
                                    "-t", CERTS + "trust.p12");
        sslServer.await("listening");
        clientAuthServer.await("listening");
    }

    @AfterClass
    public static void stopServers() {
        sslServer.kill();
        clientAuthServer.kill();
    }

    private static String url(String file) {
        return new File(CERTS + file).toURI().toString();
    }

    /* Runs TSClient with a client.properties of these settings ahead of the jar */
    private Proc tsclient(String settings) throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        FileWriter w = new FileWriter(new File(dir, "client.properties"));
        w.write("destHost=localhost\nasyncCallTimeout=10\n" + settings);
        w.close();
        Proc p = new Proc(dir.getPath(), (java.util.Map) null, Proc.TSCLIENT);
        p.send("4", "alice", "wonderland");
        return p;
    }

    private void createsAConference(Proc p) throws Exception {
        try {
            p.await("User authenticated");
            p.send("1", "chan", "myapp", "a conference", "n");
            p.await("Conference ID: \\d+");
        } finally {
            p.kill();
        }
    }

    /* A connect that fails leaves the connection disconnected */
    private static void connectFails(Connection c, String caCert) throws Exception {
        try {
            c.connect(null, caCert == null ? null : new URL(url(caCert)));
            fail("connected");
        } catch (IOException expected) {
        }
        assertEquals(Connection.CONNECTION_STATE_DISCONNECTED, c.getConnectionState());
    }

    private void fails(Proc p, String error) throws Exception {
        try {
            p.await("TunnelServiceException: " + error);
            p.await("User did not authenticate");
        } finally {
            p.kill();
        }
    }

    @Test
    public void throughAProxy() throws Exception {
        ConnectRelay proxy = new ConnectRelay(null, null);
        createsAConference(tsclient("destPort=18470\ndirectConnection=false\nproxyHost=localhost\nproxyPort="
                                    + proxy.getPort() + "\n"));
    }

    @Test
    public void throughAProxyWithBasicAuth() throws Exception {
        ConnectRelay proxy = new ConnectRelay("proxyuser", "proxypass");
        String settings = "destPort=18470\ndirectConnection=false\nproxyHost=localhost\nproxyPort="
            + proxy.getPort() + "\nproxyUser=proxyuser\n";
        createsAConference(tsclient(settings + "proxyPasswd=proxypass\n"));
        fails(tsclient(settings + "proxyPasswd=wrong\n"),
              "Unable to connect to the tunnel server: HTTP Tunneling could not be established");
        connectFails(new Connection("localhost", 18470, "localhost", proxy.getPort(), "proxyuser", "wrong",
                                    false, false, false), null);
    }

    @Test
    public void sslTrustingTheCA() throws Exception {
        String settings = "destPort=18471\nsecureConnection=true\ncaCert=";
        createsAConference(tsclient(settings + url("ca.pem") + "\n"));
        fails(tsclient(settings + url("other-ca.pem") + "\n"), "Unable to establish the SSL connection");
        // the server's certificate is for localhost, not for another address of this machine
        fails(tsclient(settings + url("ca.pem") + "\ndestHost=127.0.0.2\n"), "Unable to establish the SSL connection");
        connectFails(new Connection("localhost", 18471, null, 0, true, true, false), "other-ca.pem");
    }

    @Test
    public void sslWithClientAuthentication() throws Exception {
        createsAConference(tsclient("destPort=18472\nsecureConnection=true\nclientAuthentication=true\ncaCert="
                                    + url("ca.pem") + "\ncustomerCert=" + url("customer.pem") + "\n"));
    }

    @Test
    public void privateKeyComponentsArePositive() throws Exception {
        String pem = new String(Files.readAllBytes(new File(CERTS + "customer.pem").toPath()));
        String key = pem.substring(pem.indexOf("-----BEGIN RSA PRIVATE KEY-----") + 31,
                                   pem.indexOf("-----END RSA PRIVATE KEY-----"));
        ASN1_RSAPrivateKeyParser parser = new ASN1_RSAPrivateKeyParser(Base64.getMimeDecoder().decode(key));
        RSAPublicKey pub = (RSAPublicKey) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.getBytes())).getPublicKey();
        assertEquals(pub.getModulus(), parser.getModulus());
        assertEquals(pub.getModulus(), parser.getPrime1().multiply(parser.getPrime2()));
        assertTrue(parser.getCoefficients().signum() > 0);
    }
}
