package com.sun.srs.tunneling.util.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tunneling Message <p>
 *
 * This class encapsulates a tunnel message.  It includes a header plus the
 * Message content (actual app data).  when it gets sent over the network,
 * the OutputStream methods will write the header and the content.
 */
public class TunnelMessage implements Serializable {
  
  /**
   * The serialized form's version as it was before hashCode was added, so
   * that the server's copy of this class reads what the client writes.
   */
  private static final long serialVersionUID = -572171387946905596L;

  private static Logger log =
    Logger.getLogger("com.sun.srs.tunneling.util.api.TunnelMessage.class");
  
  private static final int MAX_BYTES_DISPLAYED = 256;
  
  protected TunnelMessageHeader header;
  
  protected byte[]content;
  
  /**
   * Default Constructor
   */
  public TunnelMessage() {
    log.log(Level.FINEST, "In TunnelMessage()");
    // With no header, getChannel and setChannel throw, and writeMessage cannot run until setHeader
    // is called.
    header = null;
    content = null;
  }
  
  /**
   * Constructor
   * 
   * @param header message header
   * @param content message content
   */
  public TunnelMessage(TunnelMessageHeader header, byte[]content) {
    log.log(Level.FINEST, "In TunnelMessage(header, content)");
    this.header  = header;
    this.content = content;
  }
  
  /**
   * Constructor
   * 
   * @param header message header
   */
  public TunnelMessage(TunnelMessageHeader header) {
    log.log(Level.FINEST, "In TunnelMessage(header)");
    this.header  = header;
    this.content = null;
  }
  
  /**
   * Returns a string representation of this
   * 
   * @return string
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<TunnelMessage>\n");
    if (header != null) {
      sb.append(header.toString());
    }
    if (content != null) {
      sb.append("Content Length=" + content.length);
    }
    sb.append("</TunnelMessage>\n");
    return sb.toString();
  }
  
  /**
   * Gets the message type
   * 
   * @return message tpe
   */
  public short getMessageType() {
    log.log(Level.FINEST, "getMessageType called");
    return (header != null ? header.getType() : (short)-1);
  }
  
  /**
   * Sets the message header
   * 
   * @param header message header
   */
  public void setHeader(TunnelMessageHeader header) {
    log.log(Level.FINEST, "setHeader called");
    if (header == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Header cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    // Null is rejected, so once a header is set it cannot be cleared through this method.
    this.header = header;
  }
  
  /**
   * Gets the message header
   * 
   * @return message header
   */
  public TunnelMessageHeader getHeader() {
    log.log(Level.FINEST, "getHeader called");
    return header;
  }
  
  /**
   * Sets the header Conference id
   * 
   * @param conferenceID new conference ID
   */
  public void setConferenceID(int conferenceID) {
    log.log(Level.FINEST, "setConferenceID called");
    if (header == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Header cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    header.setConferenceID(conferenceID);
  }
  
  /**
   * Set the header channel
   * 
   * @param channel
   */
  public void setChannel(int channel) {
    log.log(Level.FINEST, "setChannel called");
    if (header == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Header cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    header.setChannel(channel);
  }
  
  /**
   * Gets the header Channel
   * 
   * @return channel
   */
  public int getChannel() {
    log.log(Level.FINEST, "getChannel called");
    if (header == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Header cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    return header.getChannel();
  }
  
  /**
   * Sets the message content
   * 
   * @param content new content
   */
  public void setContent(byte[]content) {
    log.log(Level.FINEST, "setContent called");
    if (content == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Content cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    this.content = content;
  }
  
  /**
   * Sets the message content from stream
   * 
   * @param baos Output stream containing the content
   */
  public void setContentFromStream(ByteArrayOutputStream baos) {
    log.log(Level.FINEST, "setContentFromStream called");
    if (baos == null) {
      IllegalArgumentException iae =
        new IllegalArgumentException("Stream cannot be null");
      log.log(Level.SEVERE, "FATAL", iae);
      throw iae;
    }
    // toByteArray returns a new array, so later writes to baos do not reach this message.
    content = baos.toByteArray();
  }
  
  /**
   * Gets the message content
   * 
   * @return message content
   */
  public byte[] getContent() {
    log.log(Level.FINEST, "getContent called");
    return content;
  }
  
  /**
   * Gets the message content
   * 
   * @return data stream containing message content
   */
  @SuppressWarnings("resource")
public DataInputStream getContentAsDataInputStream() {
    log.log(Level.FINEST, "getContentAsStream called");
    if (content == null) {
      return null;
    }
    // ByteArrayInputStream reads the content array itself, so later changes to that array show
    // through the stream.
    return new DataInputStream(new ByteArrayInputStream(content));
  }
  
  /**
   * Gets the length of the message content
   * 
   * @return content length, or -1 if there is no content
   */
  public int getContentLength() {
    log.log(Level.FINEST, "getContentLength called");
    return ((content == null) ? -1 : content.length);
  }
  
  /**
   * Returns <code>true</code> if and only if the argument is a
   * <code>TunnelMessage</code> with an equal header and the same content.
   *
   * @param   obj   the object to compare this <code>TunnelMessage</code> with.
   * @return  <code>true</code> if the argument is the same as this
   *          <code>TunnelMessage</code>; <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    
    // null references check
    if (!(obj instanceof TunnelMessage)) {
      return false;
    }
    TunnelMessage tm = (TunnelMessage)obj;
    
    // compare headers
    if (!header.equals(tm.getHeader())) {
      return false;
    }
    
    // compare content
    int thisLength = getContentLength();
    int thatLength = tm.getContentLength();
    if (thisLength != thatLength) {
      return false;
    }
    
    byte[]thatContent = tm.getContent();
    // When both contents are null, both lengths are -1 and the loop never runs, so the messages
    // compare equal. Null content and empty content differ, because their lengths are -1 and 0.
    for (int i = 0; i < thisLength; i++) {
      if (content[i] != thatContent[i]) {
        return false;
      }
    }
    
    // all is well
    return true;
  }
  
  /**
   * Returns a hash code that agrees with <code>equals</code>: equal
   * messages have equal hash codes.
   *
   * @return the hash code of the header and the content
   */
  public int hashCode() {
    // Arrays.hashCode gives 0 for null and 1 for an empty array, which matches equals treating
    // those two as different.
    return Objects.hashCode(header) * 31 + Arrays.hashCode(content);
  }
  
  /**
   * Utility method, converts an int to a byte array
   * 
   * @param  integer
   * @return byte array representation
   */
  protected static final byte[] intToBytes(int integer) {
    byte b[] = new byte[4];
    // Big-endian, most significant byte first; for example, 258 becomes {0, 0, 1, 2}.
    b[0] = (byte)((integer >> 24) & 0xFF);
    b[1] = (byte)((integer >> 16) & 0xFF);
    b[2] = (byte)((integer >>  8) & 0xFF);
    b[3] = (byte)(integer & 0xFF);
    return b;
  }
  
  /**
   * Utility method, converts a 4 byte array to an int
   * 
   * @param b byte array representation
   * @return integer
   */
  protected static final int bytesToInt(byte[]b) {
    // This is the inverse of intToBytes. It reads only b[0] to b[3], so b must hold at least four
    // bytes. The & 0xFF stops sign extension of bytes above 0x7F.
    return (((b[0] & 0xFF) << 24) +
      ((b[1] & 0xFF) << 16) +
      ((b[2] & 0xFF) <<  8) +
       (b[3] & 0xFF));
  }
  
  /**
   * Formats the content so it can be displayed
   * 
   * @return String representation of the message content
   */
  protected String formatContent() {
    
    int trueLen  = (content == null ? 0 : content.length);
    // At most 256 bytes are dumped; TrueLen still reports the full size.
    int len      = Math.min(MAX_BYTES_DISPLAYED, trueLen);
    int index    = 0;
    StringBuffer sb = new StringBuffer();
    sb.append("<Message Content - TrueLen: " + trueLen +
      ", TruncLen: " + len + ">\n");
    
    // display 8 characters to a line
    int rows      = len/8;
    // A partial last row counts as a row; for example, 20 bytes give 2 full rows plus one row of
    // 4, so 3 rows.
    int remainder = len % 8;
    if (remainder != 0) {
      rows++;
    }
    
    for (int row = 0; row < rows; row++) {
      String hexString = "";
      String charString = "";
      int bytesInRow = 8;
      if (row == rows - 1 && remainder != 0) {
        bytesInRow = remainder;
      }
      for (int c = 0; c < bytesInRow; c++) {
        byte b = content[index++];
        // Long.toHexString sign-extends negative bytes; for example, -1 gives "ffffffffffffffff",
        // and the substring below keeps the last two digits, "FF".
        String hexStr = Long.toHexString(b);
        // if the string has only one character, stick 0 in front
        if (hexStr.length() == 1) {
          hexStr = "0" + hexStr;
        }
        hexStr = (hexStr.substring(hexStr.length()-2)).toUpperCase();
        hexString = hexString + hexStr + " ";
        // Bytes from 32 to 127 are shown as characters. All others, including every negative byte,
        // are shown as dots.
        if (b >= 32  && b <= 127) {
          charString = charString + (char)b + " ";
        } else {
          charString = charString + ". ";
        }
      }
      sb.append(hexString + " --  " + charString + "\n");
    }
    sb.append("</Message Content>\n");
    return sb.toString();
  }
  
  /**
   * Writes the contents of this message to the specified output stream.
   *
   * @param os     output stream
   * @throws IOException if there is and I/O error
   */
  public void writeMessage(OutputStream os)
    throws IOException {
    
    log.log(Level.FINEST, "writeMessage called");
    
    // writeMessage needs a header; it is dereferenced here and in writeHeader.
    log.log(Level.FINE, header.toString());
    
    // write the header
    header.writeHeader(os);
    
    // now write the size
    int length = 0;
    if (content != null) {
      length = content.length;
    }
    byte lengthBytes[] = intToBytes(length);
    // Wire layout is the 14-byte header, then this 4-byte big-endian length, then exactly that
    // many content bytes. Null content is sent as length 0, so the reader gets an empty array
    // back, not null.
    os.write(lengthBytes, 0, 4);
    
    // finally, write the content
    if (content != null) {
      os.write(content, 0, length);
    }
    // Flush so the whole message leaves any buffering stream underneath before this method
    // returns.
    os.flush();
  }
  
  /**
   * Reads a message from the specified input stream.
   *
   * @param is     input stream
   * @throws IOException if there is and I/O error
   * @return the message read
   */
  public static TunnelMessage readMessage(InputStream is)
    throws IOException {
    
    log.log(Level.FINEST, "readMessage called");
    
    // read the header
    TunnelMessageHeader header = TunnelMessageHeader.readHeader(is);
    
    // read the length
    byte lengthBytes[] = new byte[4];
    // readFully either fills all four bytes or throws EOFException, so a stream that ends inside
    // the length field never yields a partial int.
    new DataInputStream(is).readFully(lengthBytes, 0, 4);
    int length = bytesToInt(lengthBytes);
    // The length is read as a signed big-endian int, so any value with the top bit set comes out
    // negative; for example, bytes FF FF FF FF decode to -1 and are rejected here.
    if (length < 0) {
      throw new IOException("Invalid message length: " + length);
    }
    
    // read the data and return the message; the content grows with the
    // bytes that arrive, not with the length the peer claims
    byte[]content     = is.readNBytes(length);
    // readNBytes returns fewer than length bytes only when the stream ends first, so a short array
    // means the peer closed the connection partway through the content.
    if (content.length < length) {
      throw new EOFException("Connection closed within a message");
    }
    return (new TunnelMessage(header, content));
  }
}
