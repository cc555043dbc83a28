package quicktime.internal.jdirect;

/** Useful superclass for implementing structs as char arrays.

    @see Struct
    @see ByteArrayStruct
 */

public class CharArrayStruct extends Struct {
  protected char[] chars;
  
  private int logicalSize;
  
  /** Creates a CharArrayStruct with the specified size in bytes */
  protected CharArrayStruct(int sizeInBytes) {
    this.logicalSize = sizeInBytes;
    // Rounds up, so 5 bytes need 3 chars. logicalSize keeps 5, so getSize excludes the padding
    // byte.
    this.chars       = new char[(sizeInBytes+1)/2]; // char == 16 bits
  }
  
  /* Implementation methods for Struct traversal (optimized for speed). */
  protected final byte getByteAt(int byteOffset) {
    char temp = chars[byteOffset/2];
    // On a big-endian platform an even offset is the high byte of its char; otherwise the roles
    // reverse. For example, big-endian offset 2 is the high byte of chars[1].
    if ((byteOffset%2 == 0) == IS_BIG_ENDIAN) return (byte)(temp >>> 8);
    return (byte) (temp & 0xff);
  }
  
  protected final char getCharAt(int byteOffset) {
    // An odd offset spans two chars, so it goes through Struct's general path instead of a direct
    // element read.
    if (byteOffset%2 == 0) return chars[byteOffset/2];
    return (char) super.getShortAt(byteOffset);
  }
  
  protected short getShortAt(int byteOffset) {
    return(short) getCharAt(byteOffset);
  }
  
  protected void setByteAt(int byteOffset, byte value) {
    if ((byteOffset%2 == 0) == IS_BIG_ENDIAN) {
      chars[byteOffset/2] &= 0xff; // Zero out high bits
      // The compound assignment narrows back to char, so the sign-extended bits above bit 15 are
      // dropped.
      chars[byteOffset/2] |= (value<<8); // Set high value bits
    } else {
      chars[byteOffset/2] &= 0xff00; // Zero out low bits
      // The 0xff mask stops a negative byte from sign-extending into the high byte.
      chars[byteOffset/2] |= (value & 0xff);  // Set them
    }
  }
  
  protected final void setCharAt(int byteOffset, char value) {
    if (byteOffset%2 == 0) {
      chars[byteOffset/2] = value;
    } else {
      super.setShortAt(byteOffset, (short) value);
    }
  }
  
  protected void setShortAt(int byteOffset, short value) {
    setCharAt(byteOffset, (char)value);
  }
  
  protected void setBytesAt(int byteOffset, byte[] source) {
    // byteOffset is a byte offset, not a char index. ArrayCopy is called with both sides counted
    // in bytes.
    ArrayCopy.copyArrayToArray(source, 0, chars, byteOffset, source.length);
  }
  
  protected void setStructAt(int byteOffset, Struct src) {
    //{ must be able to do this more efficiently... }
    int srcByteCount = src.getSize();
    ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount),
                               0, chars, byteOffset, srcByteCount);
  }
  
  /* Optional methods for Structs implemented as byte arrays
     (for optimized performance in some cases). */
  
  /** Return a range of the struct as an array of bytes.  Returns an
      independent array -- client may modify. */
  public byte[] getBytesAt(int byteOffset, int byteCount) {
    byte[] result = new byte[byteCount];

    ArrayCopy.copyArrayToArray(chars, byteOffset, result, 0, byteCount);
    return result;
  }
  
  /** Return the entire struct as an array of bytes.  Returns an
      independent array -- client may modify. */
  public byte[] getBytes() {
    return getBytesAt(0, getSize());
  }
  
  /** Return the underlying char array.  Returns a reference to the
      internal array rather than a copy, so client should NOT modify
      its contents! */
  public final char[] getArray() {
    return chars;
  }
  
  /** Return the size of this Struct in bytes. */
  public final int getSize() {
    return logicalSize;
  }
}
