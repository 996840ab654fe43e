package com.sun.srs.tunneling.util.security;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ASN1_RSAPrivateKeyParser is a class that can parse an ASN1 structured
 * private key into meaningful RSA private key components.  The private
 * key is expected in the ASN format shown below.
 *    ASN1 Private Key Format
 * SEQUENCE{
 *   INTEGER (version)
 *   INTEGER (modulus)
 *   INTEGER (publicExponent)
 *   INTEGER (privateExponent)
 *   INTEGER (prime1)
 *   INTEGER (prime2)
 *   INTEGER (exponent1)
 *   INTEGER (exponent2)
 *   INTEGER (coefficients)
 * }
 * 
 */
public class ASN1_RSAPrivateKeyParser {

    private static Logger log =
        Logger.getLogger(
            "com.sun.srs.tunneling.util.ASN1_RSAPrivateKeyParser.class");

    /**
     * The low five bits of an identifier byte hold the tag number. All five bits set marks the
     * high tag number form, which is rejected.
     */
    private final static int V_ASN1_PRIMITIVE_TAG = 0x1f;
    /**
     * Bit six flags a constructed object. For example, 0x30 is constructed with tag 16, a
     * sequence.
     */
    private final static int V_ASN1_CONSTRUCTED   = 0x20;
    private final static int V_ASN1_SEQUENCE      = 16;
    private final static int V_ASN1_INTEGER       = 2;

    private ByteArrayInputStream bais;
    private boolean dataIsParsed;
    private byte[] modulus;
    private byte[] publicExponent;
    private byte[] privateExponent;
    private byte[] prime1;
    private byte[] prime2;
    private byte[] exponent1;
    private byte[] exponent2;
    private byte[] coefficients;

    /**
     * Header of one object: the tag number without the constructed bit, and the content length in
     * bytes, excluding the header itself.
     */
    public static class TagInfo {
        public int tag;
        public int length;
        public boolean isConstructed;

        public TagInfo(int tag, int length, boolean isConstructed) {
            this.tag = tag;
            this.length = length;
            this.isConstructed = isConstructed;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("<TagInfo>\n");
            sb.append("\ttag="+tag+"\n");
            sb.append("\tlength="+length+"\n");
            sb.append("\tisConstructed="+isConstructed+"\n");
            sb.append("</TagInfo>\n");
            return sb.toString();
        }
    }

    /**
     * Constructor that takes an ASN1 private key.
     */
    public ASN1_RSAPrivateKeyParser(byte binaryData[]) {
        log.log(Level.FINEST, "In ASN1_RSAPrivateKeyParser");
        // Nothing is read here. The bytes are parsed on the first getter call.
        bais = new ByteArrayInputStream(binaryData);
        dataIsParsed = false;
    }

    /**
     * Parses an ASN1 object.
     *
     * @return The tag data for the parsed object.
     *
     * @throws ASN1ParseException If an ASN1 parse error is encountered.
     */
    private TagInfo parseASN1Object() throws ASN1ParseException {
        log.log(Level.FINEST, "In parseASN1Object");

        //Only a few primitive types have to be read, so tags in the
        //high tag number form are not supported and are rejected.
        int b = bais.read();
        boolean isConstructed = (b & V_ASN1_CONSTRUCTED) != 0;
        int tag = b & V_ASN1_PRIMITIVE_TAG;

        // At end of input read() returns -1, whose low five bits are all set, so empty or
        // truncated input fails here.
        if (tag == V_ASN1_PRIMITIVE_TAG) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Object - parsed object not primitive");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }

        //Read the length.  In the long form the low seven bits give
        //the number of length octets that follow.
        int len = bais.read();
        // The short form is a single byte up to 0x7F. Long form example: 0x82 0x01 0x01 means two
        // length bytes, giving 1*256 + 1 = 257.
        if (len > 0x7F) {
            int lenBytes = len & 0x7F;
            int totalLength = 0;
            for (int i=0; i<lenBytes; i++) {
                totalLength *= 256;
                totalLength += bais.read();
            }
            len = totalLength;
        }

        TagInfo ti = new TagInfo(tag, len, isConstructed);
        log.log(Level.FINE, ti.toString());
        return ti;
    }

    /**
     * Parses an ASN1 sequence object.  An ASN1 sequence will always be
     * in the top level ASN1 private key object.  The constructed flag
     * of the sequence is cleared, so it is not enforced.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    private void parseASN1Sequence() throws ASN1ParseException {
        log.log(Level.FINEST, "In parseASN1Sequence");

        //Read the first object
        TagInfo ti = parseASN1Object();
        // The tag is already masked, so the usual identifier 0x30 yields 16 here. Only this header
        // is read; its length is not used, and the integers follow directly in the stream.
        if (ti.tag != V_ASN1_SEQUENCE) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Sequence - non sequence object found");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }

        //The constructed flag is cleared, so the check below never fails.
        ti.isConstructed = false;
        if (ti.isConstructed != false) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Sequence - sequences must be constructed");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }
    }

    /**
     * Parses an ASN1 integer wrapper object.  The object header is read,
     * the integer tag is checked, and the underlying integer
     * value is interpreted as a byte array and is returned.
     *
     * @return The integer value wrapped by the object parsed.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    private byte[] parseASN1Integer() throws ASN1ParseException {
        log.log(Level.FINEST, "In parseASN1Integer");
        TagInfo ti = parseASN1Object();
        if (ti.tag != V_ASN1_INTEGER) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Integer - ASN1 integer object not found");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }

        // The first content byte is read ahead for the sign check and counts toward len.
        int b = bais.read();
        byte[] integerBytes = null;
        int len = ti.length;

        // A set top bit would make the value negative in two's complement, so it is rejected.
        if ((b & 0x80) != 0) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Integer - " + 
                    "only positive ASN1 integers are expected");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }

        if (b == 0) {
            //In a signed bignum, an extra zero byte may be prepended
            //to the byte stream to avoid sign problems.  If the 
            //most significant byte is positive, then we will need
            //to strip away this zero byte to properly initialize
            //a positive bignum.
            if (len == 1) {
                // A lone zero byte is the value zero, as the version normally is. It is kept so
                // the result is never empty.
                integerBytes = new byte[1];
                integerBytes[0] = (byte)b;
                return integerBytes;
            }

            // Example: 00 C3 with len 2 returns {C3}, because the zero byte was already taken from
            // the stream.
            len--;//Peeled off one byte
            integerBytes = new byte[len];
            bais.read(integerBytes, 0, len);
            return integerBytes;
        }

        //The basic case is to initialize a bignum with an array of bytes
        //where all positive bignums unencumbered with sign padding start
        //with a non zero byte.
        integerBytes = new byte[len];
        integerBytes[0] = (byte)b;
        // Offset 1 because the first byte was already taken from the stream.
        bais.read(integerBytes, 1, len-1);
        return integerBytes;
    }

    /**
     * Parses the ASN1 key version.  This byte value should always
     * be zero according to the PKCS1 standard.
     *
     * @return The version int.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    private int parseASN1Version() throws ASN1ParseException {
        log.log(Level.FINEST, "In parseASN1Version");
        byte[] bytes = parseASN1Integer();
        // Only the length is checked. The returned value is not compared with zero, here or in
        // parse.
        if (bytes.length != 1) {
            ASN1ParseException ape =
                new ASN1ParseException(
                    "parseASN1Version - only a single version byte expected");
            log.log(Level.SEVERE, "FATAL", ape);
            throw ape;
        }

        return bytes[0];
    }

    /**
     * Parses the key and populates the internal byte arrays of the
     * RSA key components.
     */
    private void parse() throws ASN1ParseException {
        log.log(Level.FINEST, "In parse");
        // These steps must run in this order. The stream is read once, front to back, in the field
        // order of the key structure.
        parseASN1Sequence();
        parseASN1Version();
        modulus = parseASN1Integer();
        publicExponent = parseASN1Integer();
        privateExponent = parseASN1Integer();
        prime1 = parseASN1Integer();
        prime2 = parseASN1Integer();
        exponent1 = parseASN1Integer();
        exponent2 = parseASN1Integer();
        coefficients = parseASN1Integer();
        // Set last, so it becomes true only after all nine integers were read.
        dataIsParsed = true;
    }

    /**
     * @return The modulus for the RSA private key.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getModulus() throws ASN1ParseException {
        log.log(Level.FINEST, "In getModulus");
        // Parses on first use; later getters reuse the stored arrays.
        if (!dataIsParsed) parse();
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0x80 or above
        // still gives a positive value.
        return new BigInteger(1, modulus);
    }

    /**
     * @return The public exponent for the RSA private key.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getPublicExponent() throws ASN1ParseException {
        log.log(Level.FINEST, "In getPublicExponent");
        if (!dataIsParsed) parse();
        return new BigInteger(1, publicExponent);
    }

    /**
     * @return The private exponent for the RSA private key.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getPrivateExponent() throws ASN1ParseException {
        log.log(Level.FINEST, "In getPrivateExponent");
        if (!dataIsParsed) parse();
        return new BigInteger(1, privateExponent);
    }

    /**
     * @return The p RSA private key component.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getPrime1() throws ASN1ParseException {
        log.log(Level.FINEST, "In getPrime1");
        if (!dataIsParsed) parse();
        return new BigInteger(1, prime1);
    }

    /**
     * @return The q RSA private key component.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getPrime2() throws ASN1ParseException {
        log.log(Level.FINEST, "In getPrime2");
        if (!dataIsParsed) parse();
        return new BigInteger(1, prime2);
    }

    /**
     * @return The dp RSA private key component.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getExponent1() throws ASN1ParseException {
        log.log(Level.FINEST, "In getExponent1");
        if (!dataIsParsed) parse();
        return new BigInteger(1, exponent1);
    }

    /**
     * @return The dq RSA private key component.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getExponent2() throws ASN1ParseException {
        log.log(Level.FINEST, "In getExponent2");
        if (!dataIsParsed) parse();
        return new BigInteger(1, exponent2);
    }

    /**
     * @return The qinv RSA private key component.
     *
     * @throws ASN1ParseException If a parsing error is encountered.
     */
    public BigInteger getCoefficients() throws ASN1ParseException {
        log.log(Level.FINEST, "In getCoefficients");
        if (!dataIsParsed) parse();
        return new BigInteger(1, coefficients);
    }

}
