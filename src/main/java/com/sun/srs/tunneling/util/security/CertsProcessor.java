package com.sun.srs.tunneling.util.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Turns the PEM files named in the client settings into the trust and key
 * managers of an SSL connection: the CA certificate that the server's
 * certificate must chain to, and the customer's certificate with its
 * PKCS#1 RSA private key for client authentication.
 */
public class CertsProcessor {

    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.security.CertsProcessor.class");

    private static final String RSA_KEY_BEGIN = "-----BEGIN RSA PRIVATE KEY-----";
    private static final String RSA_KEY_END = "-----END RSA PRIVATE KEY-----";

    private URL customerCert;
    private URL caCert;

    /**
     * Creates a processor for the given certificate files.
     *
     * @param customerCert PEM file with the customer certificate and its
     *        PKCS#1 RSA private key
     * @param caCert PEM file with the CA certificate
     */
    public CertsProcessor(URL customerCert, URL caCert) {
        log.log(Level.FINEST, "In CertsProcessor(u,u)");
        this.customerCert = customerCert;
        this.caCert = caCert;
    }

    /**
     * Returns trust managers that trust the CA certificate.
     *
     * @return the trust managers
     * @throws Exception if the CA certificate cannot be read
     */
    public TrustManager[] getTrustManagers() throws Exception {
        log.log(Level.FINEST, "getTrustManagers called");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("ca", readCertificate(readAll(caCert)));
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return tmf.getTrustManagers();
    }

    /**
     * Returns key managers holding the customer certificate and its key.
     *
     * @param password the password the key is kept under
     * @return the key managers
     * @throws Exception if the certificate or the key cannot be read
     */
    public KeyManager[] getKeyManagers(String password) throws Exception {
        log.log(Level.FINEST, "getKeyManagers called");
        byte[] pemBytes = readAll(customerCert);
        String pem = new String(pemBytes, "US-ASCII");
        int begin = pem.indexOf(RSA_KEY_BEGIN);
        int end = pem.indexOf(RSA_KEY_END);
        if (begin == -1 || end == -1) {
            throw new IOException("No RSA private key in " + customerCert);
        }
        byte[] der = Base64.getMimeDecoder().decode(
            pem.substring(begin + RSA_KEY_BEGIN.length(), end));
        ASN1_RSAPrivateKeyParser parser = new ASN1_RSAPrivateKeyParser(der);
        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(
            parser.getModulus(), parser.getPublicExponent(),
            parser.getPrivateExponent(), parser.getPrime1(), parser.getPrime2(),
            parser.getExponent1(), parser.getExponent2(),
            parser.getCoefficients());
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);

        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("customer", key, pass,
                       new Certificate[] { readCertificate(pemBytes) });
        KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        return kmf.getKeyManagers();
    }

    /*
     * Reads the first X.509 certificate of a PEM file's contents.
     */
    private Certificate readCertificate(byte[] pem) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(new ByteArrayInputStream(pem));
    }

    private byte[] readAll(URL url) throws IOException {
        if (url == null) {
            throw new IOException("No certificate file given");
        }
        InputStream is = url.openStream();
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }
}
