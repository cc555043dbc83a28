/*
 * Defines structures whose fields are read and written at byte offsets in native byte order.
 * Subclasses supply single-byte access and block copies. This class builds shorts from two bytes,
 * ints from two shorts and longs from two ints, with floats and doubles carried as raw bits. A
 * subclass may override any level with a faster path. The offset constants, fixed once from a
 * native byte-order query, say where each half lies.
 */
package quicktime.internal.jdirect;

/**
	Root of all structure classes in JDirect. Supports read and write access to
	its byte storage as well as all Java primitive types in native byte order.
*/

public abstract class Struct {
	static {
		// Static initializers run in textual order, so this loads the JNI library before
		// IS_BIG_ENDIAN calls the native isBigEndian.
		JDAccessController.doPrivileged(new JDPrivilegedAction() {
			public Object run() {
				LinkerAbstract.loadJNILibrary();
				return null;
			}
		});
	}

	protected Struct() {}

	/* ====== Getters for Primitive Types ====== */

	protected boolean getBooleanAt(int byteOffset) {
		// Any nonzero byte reads as true, while setBooleanAt writes only 1 or 0.
		return getByteAt(byteOffset) != 0;
	}

	protected abstract byte getByteAt(int byteOffset);

	protected char getCharAt(int byteOffset) {
		return (char)getShortAt(byteOffset);
	}

	protected short getShortAt(int byteOffset) {
		// The low byte is masked so its sign does not fill the upper bits; big-endian bytes 0x12
		// then 0x84 give 0x1284, not 0xFF84.
		return (short)(
			getByteAt(byteOffset + SHORT_HIGH_BYTE_OFFSET) << 8 | (getByteAt(byteOffset + SHORT_LOW_BYTE_OFFSET) & 0xFF)
		);
	}

	protected int getIntAt(int byteOffset) {
		// Same pattern one level up: shorts 0x1234 (high) and 0x8000 (low) give 0x12348000, with
		// the mask stopping sign extension.
		return (
			getShortAt(byteOffset + INT_HIGH_SHORT_OFFSET) << 16 | (getShortAt(byteOffset + INT_LOW_SHORT_OFFSET) & 0xFFFF)
		);
	}

	protected long getLongAt(int byteOffset) {
		// The high int is widened before shifting, because an int shifted by 32 is not shifted at
		// all in Java.
		return (
			(long)getIntAt(byteOffset + LONG_HIGH_INT_OFFSET) << 32 | (getIntAt(byteOffset + LONG_LOW_INT_OFFSET) & 0xFFFFFFFFL)
		);
	}

	protected float getFloatAt(int byteOffset) {
		// Reinterprets the bits; no numeric conversion happens.
		return Float.intBitsToFloat(getIntAt(byteOffset));
	}

	protected double getDoubleAt(int byteOffset) {
		return Double.longBitsToDouble(getLongAt(byteOffset));
	}

	/* ====== Setters ====== */

	protected void setBooleanAt(int byteOffset, boolean value) {
		// Writes exactly 1 or 0, so a true value read back through getByteAt is 1.
		setByteAt(byteOffset, value ? (byte)1 : (byte)0);
	}

	protected abstract void setByteAt(int byteOffset, byte value);

	protected void setCharAt(int byteOffset, char value) {
		setShortAt(byteOffset, (short)value);
	}

	protected void setShortAt(int byteOffset, short value) {
		// Splits into high and low bytes, e.g. 0x1234 puts 0x12 at SHORT_HIGH_BYTE_OFFSET and 0x34
		// at the other.
		setByteAt(byteOffset + SHORT_HIGH_BYTE_OFFSET, (byte)(value >>> 8));
		setByteAt(byteOffset + SHORT_LOW_BYTE_OFFSET,  (byte)value);
	}

	protected void setIntAt(int byteOffset, int value) {
		// Writes two shorts, which themselves split into bytes unless a subclass overrides
		// setShortAt.
		setShortAt(byteOffset + INT_HIGH_SHORT_OFFSET, (short)(value >>> 16));
		setShortAt(byteOffset + INT_LOW_SHORT_OFFSET,  (short)value);
	}

	protected void setLongAt(int byteOffset, long value) {
		setIntAt(byteOffset + LONG_HIGH_INT_OFFSET, (int)(value >>> 32));
		setIntAt(byteOffset + LONG_LOW_INT_OFFSET,  (int)value);
	}

	protected void setFloatAt(int byteOffset, float value) {
		// Raw bits keep NaN payloads, so a float written and read back keeps its exact bit
		// pattern.
		setIntAt(byteOffset, Float.floatToRawIntBits(value));
	}

	protected void setDoubleAt(int byteOffset, double value) {
		setLongAt(byteOffset, Double.doubleToRawLongBits(value));
	}

	/* ====== Block Setters & Getters ====== */

	protected abstract void setStructAt(int byteOffset, Struct src);

	protected abstract void setBytesAt(int byteOffset, byte[] source);

	/**
	 * Returns a newly allocated copy; PointerStruct and other subclasses fill it from their own
	 * storage.
	 */
	public abstract byte[] getBytesAt(int byteOffset, int byteCount);

	public abstract byte[] getBytes();

	/**
	 * Size in bytes; getBytes and setStructAt use it to bound whole-struct copies.
	 */
	public abstract int getSize();

	/* ====== Native byte order ====== */

	private static native boolean isBigEndian();

	 /**
	  * Queried once at class load; every offset constant below is derived from it.
	  */
	 protected static final boolean IS_BIG_ENDIAN		            = isBigEndian();

	/** Offsets of the halves within shorts, ints and longs */
	 protected static final int SHORT_LOW_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 1 : 0;
	 protected static final int SHORT_HIGH_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 0 : 1;
	 protected static final int INT_LOW_SHORT_OFFSET 					= IS_BIG_ENDIAN ? 2 : 0;
	 protected static final int INT_HIGH_SHORT_OFFSET 					= IS_BIG_ENDIAN ? 0 : 2;
	 protected static final int LONG_LOW_INT_OFFSET 					= IS_BIG_ENDIAN ? 4 : 0;
	 protected static final int LONG_HIGH_INT_OFFSET 					= IS_BIG_ENDIAN ? 0 : 4;

	/** Byte offsets: for integer parts */
	 protected static final int INT_LOW_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 3 : 0;
	 /**
	  * Byte k of an int, counted from the least significant, lies at k little-endian or 3-k
	  * big-endian; the second byte is at 1 or 2.
	  */
	 protected static final int INT_TWO_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 2 : 1;
	 protected static final int INT_THREE_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 1 : 2;
	 protected static final int INT_HIGH_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 0 : 3;

	/** Byte offsets: for long parts */
	 protected static final int LONG_LOW_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 7 : 0;
	 /**
	  * Same rule for longs with 7-k big-endian; the second byte is at 1 or 6.
	  */
	 protected static final int LONG_TWO_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 6 : 1;
	 protected static final int LONG_THREE_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 5 : 2;
	 protected static final int LONG_FOUR_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 4 : 3;
	 protected static final int LONG_FIVE_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 3 : 4;
	 protected static final int LONG_SIX_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 2 : 5;
	 protected static final int LONG_SEVEN_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 1 : 6;
	 protected static final int LONG_HIGH_BYTE_OFFSET 					= IS_BIG_ENDIAN ? 0 : 7;
}
