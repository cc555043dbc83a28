package quicktime.internal.jdirect;

/** Useful superclass for implementing structs as byte arrays.

    @see Struct
    @see CharArrayStruct
 */

public abstract class ByteArrayStruct extends Struct {
  protected byte[] bytes;
  
  /** Creates a ByteArrayStruct with the specified size in bytes */
  protected ByteArrayStruct(int sizeInBytes) {
    bytes = new byte[sizeInBytes];
  }
  
  /* Implementation methods for Struct traversal (optimized for speed). */
  protected final byte  getByteAt(int offset) { return bytes[offset]; }
  
  /**
   * Only the low byte is masked with 0xff. Without the mask, a low byte of 0x80 would sign-extend
   * and overwrite the high byte. For example, high 0x12 and low 0x80 give 0x1280. Which byte
   * counts as high is set by the SHORT_*_OFFSET constants in Struct.
   */
  protected short getShortAt(int offset) {
    return
      (short) (((bytes[offset + SHORT_HIGH_BYTE_OFFSET] << 8)) |
               (bytes[offset + SHORT_LOW_BYTE_OFFSET] & 0xff));
  }
  
  /**
   * The top byte needs no mask because shifting it by 24 pushes its sign bits out. Each of the
   * lower three bytes is masked so that sign extension cannot clobber the bytes above it.
   */
  protected int getIntAt(int offset) {
    return
      ((bytes[offset + INT_HIGH_BYTE_OFFSET] << 24)) |
      ((bytes[offset + INT_THREE_BYTE_OFFSET] & 0xff) << 16) |
      ((bytes[offset + INT_TWO_BYTE_OFFSET] & 0xff) << 8) |
      (bytes[offset + INT_LOW_BYTE_OFFSET] & 0xff);
  }
  
  protected final void setByteAt(int offset, byte value) {
    bytes[offset] = value;
  }
  
  protected final void setShortAt(int offset, short value) {
    bytes[offset + SHORT_HIGH_BYTE_OFFSET] = (byte) ((value >>> 8) & 0xff);
    bytes[offset + SHORT_LOW_BYTE_OFFSET]  = (byte) ((value) & 0xff);
  }
  
  protected final void setIntAt(int offset, int value) {
    bytes[offset + INT_HIGH_BYTE_OFFSET]   = (byte)((value >>> 24) & 0xff);
    bytes[offset + INT_THREE_BYTE_OFFSET]  = (byte) ((value >>> 16) & 0xff);
    bytes[offset + INT_TWO_BYTE_OFFSET]    = (byte) ((value >>>  8) & 0xff);
    bytes[offset + INT_LOW_BYTE_OFFSET]    = (byte) ((value) & 0xff);
  }
  
  /**
   * Copies the whole source array. If byteOffset plus source.length runs past the end, it throws
   * ArrayIndexOutOfBoundsException after some bytes have already been written.
   */
  protected void setBytesAt(int byteOffset, byte[] source) {
    int byteCount = source.length;
    for (int i = 0; i < byteCount; ++i) {
      bytes[byteOffset+i] = source[i];
    }
  }
  
  protected void setStructAt(int byteOffset, Struct src) {
    //{ must be able to do this more efficiently... }
    int byteCount = src.getSize();
    // The source is read through getBytesAt, so any Struct subclass can be copied in, whatever its
    // backing array type.
    byte[] srcBytes = src.getBytesAt(0, byteCount);
    for (int i = 0; i < byteCount; ++i) {
      bytes[byteOffset+i] = srcBytes[i];
    }
  }
  
  /* Optional methods for Structs implemented as byte arrays
     (for optimized performance in some cases). */
  
  /** Return a range of the struct as an array of bytes.  Returns an
      independent array -- client may modify. */
  public byte[] getBytesAt(int byteOffset, int byteCount) {
    // A byteCount of 0 yields an empty array; a negative byteCount throws
    // NegativeArraySizeException.
    byte[] result = new byte[byteCount];
    
    for (int i = 0; i < byteCount; ++i) {
      result[i] = bytes[byteOffset+i];
    }
    return result;
  }
  
  /** Return the entire struct as an array of bytes.  Returns an
      independent array -- client may modify. */
  public byte[] getBytes() {
    byte[] newBytes = new byte[bytes.length];
    
    for (int i = 0; i < bytes.length; ++i) {
      newBytes[i] = bytes[i];
    }
    return newBytes;
  }
  
  /** Return the underlying byte array.  Returns a reference to the
      internal array rather than a copy, so client should NOT modify
      its contents! */
  public final byte[] getByteArray() {
    return getArray();
  }
  
  /** Return the underlying byte array.  Returns a reference to the
      internal array rather than a copy, so client should NOT modify
      its contents! */
  public final byte[] getArray() {
    return bytes;
  }
  
  /** Return the size of this Struct in bytes. */
  public final int getSize() {
    return bytes.length;
  }
}
