package com.sun.srs.tunneling.util.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tunneling Message Header.  Each Tunnel Message sent between the
 * Conference Host and the Conference Server will have a common header
 * that will allow the system to determine where to send the message and
 * what type of message it holds.  This class represents that header.
 */
public class TunnelMessageHeader implements Serializable {
  /**
   * The serialized form's version as it was before hashCode was added, so
   * that the server's copy of this class reads what the client writes.
   */
  private static final long serialVersionUID = 7849993730786472775L;

  private static Logger log =
    Logger.getLogger("com.sun.srs.tunneling.util.api.TunnelMessageHeader.class");
  
  // Version Number - Initial Release
  public final static int MAJOR_VERSION = 1;
  
  public final static int MINOR_VERSION = 0;
  
  // Possible source / destination IDs
  public final static short DEST_UNKNOWN   = 0;
  public final static short DEST_INITIATOR = 1;
  /**
   * These two evaluate to 32766 and 32767, the top of the short range.
   */
  public final static short DEST_SERVER    = Short.MAX_VALUE - 1;
  public final static short DEST_ALL       = Short.MAX_VALUE;
  
  // Possible message types
  public final static short MESSAGETYPE_UNKNOWN  = 0;
  public final static short MESSAGETYPE_CMD      = 1;
  public final static short MESSAGETYPE_APP      = 16384;
  public final static short MESSAGETYPE_ALL      = -1;
  public final static short MESSAGETYPE_ALL_APP_MSGS = -2;
  
  // possible flag values - different options
  public final static byte FLAGS_NONE = 0;
  public final static byte FLAGS_LOG  = 1;
  
  // header fields
  protected byte majorVersion;
  protected byte minorVersion;
  protected short source;
  protected short destination;
  protected short type;
  protected byte flags;
  protected byte channel;
  protected int conferenceID;
  
  /**
   * Default Constructor
   */
  public TunnelMessageHeader() {
    log.log(Level.FINEST, "In TunnelMessageHeader()");
    // MAJOR_VERSION and MINOR_VERSION are int constants that narrow to byte only because they are
    // compile-time constants within byte range. A value above 127 would not compile here.
    majorVersion = MAJOR_VERSION;
    minorVersion = MINOR_VERSION;
    // Source, destination, type, flags and channel stay 0, so isValid returns false until the type
    // and one endpoint are set.
    conferenceID = -1;
  }
  
  /**
   * Constructor
   * 
   * @param source
   * @param destination
   * @param type
   * @param flags
   */
  public TunnelMessageHeader(short source,
    short destination,
    short type,
    byte flags) {
    log.log(Level.FINEST, "In TunnelMessageHeader(s,d,t,f)");
    majorVersion = MAJOR_VERSION;
    minorVersion = MINOR_VERSION;
    this.setSource(source);
    this.setDestination(destination);
    this.setType(type);
    this.setFlags(flags);
    // Channel and conference ID go through their setters, so the channel range check applies to
    // every constructor.
    this.setChannel(0);
    this.setConferenceID(-1); // default
  }
  
  /**
   * Constructor
   * 
   * @param source
   * @param destination
   * @param type
   */
  public TunnelMessageHeader(short source,
    short destination,
    short type) {
    this(source, destination, type, FLAGS_NONE);
  }
  
  /**
   * Constructor
   * 
   * @param destination
   * @param type
   */
  public TunnelMessageHeader(short destination, short type) {
    // The source defaults to DEST_UNKNOWN. isValid still accepts this as long as the destination
    // is known.
    this(DEST_UNKNOWN, destination, type, FLAGS_NONE);
  }
  
  /**
   * Constructor
   * 
   * @param majorVersion major version number
   * @param minorVersion minor version number
   * @param source
   * @param destination
   * @param type
   * @param flags
   * @param channel
   * @param conferenceID
   */
  private TunnelMessageHeader(byte  majorVersion,
    byte  minorVersion,
    short source,
    short destination,
    short type,
    byte  flags,
    byte  channel,
    int   conferenceID) {
    // The versions are kept exactly as received; they are not replaced with this class's
    // constants.
    log.log(Level.FINEST, "In TunnelMessageHeader(majv,minv,s,d,t,f,c,cid)");
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.setSource(source);
    this.setDestination(destination);
    this.setType(type);
    this.setFlags(flags);
    this.setChannel(channel);
    this.setConferenceID(conferenceID);
  }
  
  /**
   * Returns whether or not this header is valid
   * 
   * @return boolean indicating validity
   */
  public boolean isValid() {
    // Only one unknown endpoint is allowed. Both being DEST_UNKNOWN, or the type being
    // MESSAGETYPE_UNKNOWN, makes the header invalid.
    if (source == DEST_UNKNOWN
      &&  destination == DEST_UNKNOWN) {
      return false;
    } else if (type == MESSAGETYPE_UNKNOWN) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns <code>true</code> if and only if the argument is a
   * <code>TunnelMessageHeader</code> with the same field values.
   *
   * @param   obj   the object to compare this <code>TunnelMessageHeader</code>
   *                with.
   * @return  <code>true</code> if the argument is the same as this
   *          <code>TunnelMessageHeader</code>; <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    
    // null references check
    if (!(obj instanceof TunnelMessageHeader)) {
      return false;
    }
    TunnelMessageHeader hdr = (TunnelMessageHeader) obj;
    
    // Every field written to the wire takes part here, so headers that serialize to the same bytes
    // compare equal.
    if (   majorVersion  == hdr.getMajorVersionNumber()
      && minorVersion  == hdr.getMinorVersionNumber()
      && source        == hdr.getSource()
      && destination   == hdr.getDestination()
      && type          == hdr.getType()
      && flags         == hdr.getFlags()
      && conferenceID  == hdr.getConferenceID()
      && channel       == hdr.getChannel()) {
      return true;
    }
    
    return (false);
  }
  
  /**
   * Returns a hash code that agrees with <code>equals</code>: equal
   * headers have equal hash codes.
   *
   * @return the hash code of the header's fields
   */
  public int hashCode() {
    // Uses the same fields as equals, so equal headers hash alike.
    return Objects.hash(majorVersion, minorVersion, source, destination,
      type, flags, conferenceID, channel);
  }
  
  /**
   * Get the Major Version Number
   * 
   * @return major version number
   */
  public int getMajorVersionNumber() {
    log.log(Level.FINEST, "getMajorVersionNumber called");
    return majorVersion;
  }
  
  /**
   * Get the Minor Version Number
   * 
   * @return minor version number
   */
  public int getMinorVersionNumber() {
    log.log(Level.FINEST, "getMinorVersionNumber called");
    return minorVersion;
  }
  
  /**
   * Gets a String representation of the version
   * 
   * @return version string
   */
  public String getVersionNumberString() {
    log.log(Level.FINEST, "getVersionNumberString called");
    // The version bytes print as signed decimal; for example, 1 and 0 give "1.0".
    return "" + majorVersion + "." + minorVersion;
  }
  
  /**
   * Gets destination ID
   * 
   * @return destination
   */
  public short getDestination() {
    log.log(Level.FINEST, "getDestination called");
    return destination;
  }
  
  /**
   * Sets destination ID
   * 
   * @param destination new destination
   */
  public void setDestination(short destination) {
    log.log(Level.FINEST, "setDestination called");
    this.destination = destination;
  }
  
  /**
   * Gets source ID
   * 
   * @return source ID
   */
  public short getSource() {
    log.log(Level.FINEST, "getSource called");
    return source;
  }
  
  /**
   * Sets source id
   * 
   * @param source new source
   */
  public void setSource(short source) {
    log.log(Level.FINEST, "setSource called");
    this.source = source;
  }
  
  /**
   * Exchanges the source / destination fields
   */
  public void exchangeSourceDestination() {
    log.log(Level.FINEST, "exchangeSourceDestination called");
    short src   = source;
    source      = destination;
    destination = src;
  }
  
  /**
   * Gets the Message Type
   * 
   * @return message type
   */
  public short getType() {
    log.log(Level.FINEST, "getType called");
    return type;
  }
  
  /**
   * Sets the Message Type
   * 
   * @param type new message type
   */
  public void setType(short type) {
    log.log(Level.FINEST, "setType called");
    this.type = type;
  }
  
  /**
   * Gets the message flags
   * 
   * @return flags
   */
  public byte getFlags() {
    log.log(Level.FINEST, "getFlags called");
    return flags;
  }
  
  /**
   * Sets the message flags
   * 
   * @param flags new flags
   */
  public void setFlags(byte flags) {
    log.log(Level.FINEST, "setFlags called");
    this.flags = flags;
  }
  
  /**
   * Gets the message channel
   * 
   * @return channel
   */
  public byte getChannel() {
    log.log(Level.FINEST, "getChannel called");
    return channel;
  }
  
  /**
   * Sets the message channel
   * 
   * @param channel new channel
   */
  public void setChannel(int channel) {
    log.log(Level.FINEST, "setChannel called");
    // The range check guarantees the byte cast below keeps the value unchanged and the stored
    // channel is never negative.
    if (channel < 0 || channel > 127) {
      throw new IllegalArgumentException("Channel value must be " +
        "0 <= channel <= 127");
    }
    this.channel = (byte)channel;
  }
  
  /**
   * Gets the Conference ID
   * 
   * @return conference ID
   */
  public int getConferenceID() {
    log.log(Level.FINEST, "getConferenceID called");
    return conferenceID;
  }
  
  /**
   * Sets the conference ID
   * 
   * @param conferenceID new conference ID
   */
  public void setConferenceID(int conferenceID) {
    log.log(Level.FINEST, "setConferenceID called");
    this.conferenceID = conferenceID;
  }
  
  /**
   * Gets the length of the header
   * 
   * @return header length
   */
  public int getLength() {
    log.log(Level.FINEST, "getLength called");
    // 14 = 1 + 1 + 2 + 2 + 2 + 1 + 1 + 4, the sizes of the fields written by writeHeader. This
    // number must change whenever that layout changes.
    return 14;
  }
  
  /**
   * Writes the header to the stream
   * 
   * @param os output stream
   * @throws IOException if an I/O error occurs
   */
  public void writeHeader(OutputStream os)
    throws IOException {
    
    log.log(Level.FINEST, "writeHeader called");
    
    // create a DataOutputStream (if it is not one already)
    DataOutputStream dos = null;
    // The wrapper is not closed, because closing it would close the caller's stream.
    // DataOutputStream itself keeps no buffer, so the bytes go straight to os.
    if (!(os instanceof DataOutputStream)) {
      dos = new DataOutputStream(os);
    } else {
      dos = (DataOutputStream) os;
    }
    // Field order and widths here form the wire format. They must match readHeader and getLength
    // exactly. DataOutputStream writes multi-byte values big-endian.
    dos.writeByte(majorVersion);
    dos.writeByte(minorVersion);
    dos.writeShort(source);
    dos.writeShort(destination);
    dos.writeShort(type);
    dos.writeByte(flags);
    dos.writeByte(channel);
    dos.writeInt(conferenceID);
  }
  
  /**
   * Reads the header from the input stream
   * 
   * @param is input stream
   * @throws IOException if an I/O error occurs
   * @return tunnel message header
   */
  public static TunnelMessageHeader readHeader(InputStream is)
    throws IOException {
    
    log.log(Level.FINEST, "readerHeader called");
    
    // create a DataInputStream (if it is not one already)
    DataInputStream dis = null;
    if (!(is instanceof DataInputStream)) {
      dis = new DataInputStream(is);
    } else {
      dis = (DataInputStream) is;
    }
    
    // read the header
    byte  majVer       = dis.readByte();
    byte  minVer       = dis.readByte();
    short src          = dis.readShort();
    short dest         = dis.readShort();
    short type         = dis.readShort();
    byte  flags        = dis.readByte();
    byte  channel      = dis.readByte();
    int   conferenceID = dis.readInt();
    
    // This goes through setChannel, so a channel byte above 0x7F on the wire arrives as a negative
    // value. It then fails with IllegalArgumentException rather than IOException.
    return (new TunnelMessageHeader(majVer, minVer, src, dest, type,
      flags, channel, conferenceID));
  }
  
  /**
   * Returns a String representation of this
   * 
   * @return String
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<TunnelMessageHeader>\n");
    sb.append("Version: " + majorVersion + "." + minorVersion + "\n");
    sb.append("Source: " + source + "\n");
    sb.append("Destination: " + destination + "\n");
    sb.append("Type: " + type + "\n");
    sb.append("Flags: " + flags + "\n");
    sb.append("Channel: " + channel + "\n");
    sb.append("Conference ID: " + conferenceID + "\n");
    sb.append("</TunnelMessageHeader>\n");
    return sb.toString();
  }
}
