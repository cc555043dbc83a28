package quicktime.internal.jdirect;

/** Useful superclass for implementing structs as double arrays.

    @see Struct
 */

public class DoubleArrayStruct extends Struct {
    protected double[] doubles;
    
    private int logicalSize;
    
    /** Creates a DoubleArrayStruct with the specified size in bytes */
    protected DoubleArrayStruct(int sizeInBytes) {
	this.logicalSize = sizeInBytes;
	// Rounds up, so 12 bytes need 2 doubles. logicalSize keeps 12, so getSize excludes the
	// padding.
	this.doubles     = new double[(sizeInBytes+7)/8]; // double == 64 bits
    }
    
    /* Implementation methods for Struct traversal (optimized for speed). */
    protected final byte getByteAt(int byteOffset) {
	// Raw bits are used so that NaN payloads survive. doubleToLongBits would collapse them all
	// into one canonical NaN.
	long bits = Double.doubleToRawLongBits(doubles[byteOffset/8]);
	int inset = byteOffset % 8;
	// The LONG_*_OFFSET constants in Struct decide which shift serves which inset, so byte order
	// is defined there. An inset that matches none of the listed constants falls through to the
	// top byte.
	if (inset == LONG_LOW_BYTE_OFFSET) return (byte)(bits);
	if (inset == LONG_TWO_BYTE_OFFSET) return (byte)(bits>>>8);
	if (inset == LONG_THREE_BYTE_OFFSET) return (byte)(bits>>>16);
	if (inset == LONG_FOUR_BYTE_OFFSET) return (byte)(bits>>>24);
	if (inset == LONG_FIVE_BYTE_OFFSET) return (byte)(bits>>>32);
	if (inset == LONG_SIX_BYTE_OFFSET) return (byte)(bits>>>40);
	if (inset == LONG_SEVEN_BYTE_OFFSET) return (byte)(bits>>>48);
	else return (byte)(bits>>>56);
    }
    
    protected double getDoubleAt(int byteOffset) {
	// An aligned offset reads the whole element directly. An unaligned one spans two doubles and
	// goes through Struct's general path.
	if (byteOffset%8 == 0) return doubles[byteOffset/8];
	return super.getDoubleAt(byteOffset);
    }
    
    protected final void setByteAt(int byteOffset, byte value) {
	long bits = Double.doubleToRawLongBits(doubles[byteOffset/8]);
	// The 0xff mask keeps a negative byte from sign-extending. For example, (byte)0x80 becomes
	// 0x80, not 0xFFFFFFFFFFFFFF80.
	long longValue = (value & 0xff);
	int inset = byteOffset % 8;
	// clear the target byte before setting it
	if (inset == LONG_LOW_BYTE_OFFSET) {
	    bits = bits & ~0xffL | longValue;
	} else if (inset == LONG_TWO_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<8) | longValue<<8;
	} else if (inset == LONG_THREE_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<16) | longValue<<16;
	} else if (inset == LONG_FOUR_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<24) | longValue<<24;
	} else if (inset == LONG_FIVE_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<32) | longValue<<32;
	} else if (inset == LONG_SIX_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<40) | longValue<<40;
	} else if (inset == LONG_SEVEN_BYTE_OFFSET) {
	    bits = bits & ~(0xffL<<48) | longValue<<48;
	} else {
	    bits = bits & ~(0xffL<<56) | longValue<<56;
	}
	doubles[byteOffset/8] = Double.longBitsToDouble(bits);
    }
    
    protected void setDoubleAt(int byteOffset, double value) {
	if (byteOffset%8 == 0) {
	    doubles[byteOffset/8] = value;
	} else {
	    super.setDoubleAt(byteOffset, value);
	}
    }
    
    protected void setBytesAt(int byteOffset, byte[] source) {
	// byteOffset and source.length are counted in bytes, which is the unit ArrayCopy is given
	// here.
	ArrayCopy.copyArrayToArray(source, 0, doubles, byteOffset, source.length);
    }
    
    protected void setStructAt(int byteOffset, Struct src) {
	//{ must be able to do this more efficiently... }
	int srcByteCount = src.getSize();
	ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount),
				   0, doubles, byteOffset, srcByteCount);
    }
    
    /* Optional methods for Structs implemented as byte arrays
       (for optimized performance in some cases). */
    
    /** Return a range of the struct as an array of bytes.  Returns an
	independent array -- client may modify. */
    public byte[] getBytesAt(int byteOffset, int byteCount) {
	byte[] result = new byte[byteCount];
	
	ArrayCopy.copyArrayToArray(doubles, byteOffset, result, 0, byteCount);
	return result;
    }
    
    /** Return the entire struct as an array of bytes.  Returns an
	independent array -- client may modify. */
    public byte[] getBytes() {
	return getBytesAt(0, getSize());
    }
    
    /** Return the underlying double array.  Returns a reference to the
	internal array rather than a copy, so client should NOT modify
	its contents! */
    public final double[] getArray() {
	return doubles;
    }
    
    /** Return the size of this Struct in bytes. */
    public final int getSize() {
	return logicalSize;
    }
}
