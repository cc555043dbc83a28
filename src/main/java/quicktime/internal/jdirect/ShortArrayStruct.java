package quicktime.internal.jdirect;

/**
 Struct stored in an array of 16-bit words. Byte accesses are
 overlaid onto the words depending on the parity of the byte
 offset; shorts at odd offsets are assembled from bytes.
*/

public class ShortArrayStruct extends Struct {
	protected short[] shorts;
	private int logicalSize;							// size in bytes

	protected ShortArrayStruct(int sizeInBytes) {
		logicalSize = sizeInBytes;
		// Rounds up so an odd byte count gets a trailing word: 5 bytes need 3 shorts, and half of
		// the last one is padding.
		shorts = new short[(sizeInBytes + 1) / 2];
	}

	/* ================================================================ */
	/* NOTE: here's where we overlay byte access onto short fields */

	protected final byte getByteAt(int offset) {
		short temp = shorts[offset / 2];												// grab short value
		// An even offset is the high byte on big-endian and the low byte on little-endian. For
		// example, on little-endian offset 3 is the high byte of shorts[1].
		if ((offset % 2 == 0) == IS_BIG_ENDIAN) {										// this byte is the high byte of the word
			return (byte)(temp >>> 8);
		} else {
			return (byte)(temp & 0x000000FF);
		}
	}

	/* NOTE: short at even offset is a simple array read */

	protected final short getShortAt(int offset) {
		if (offset % 2 == 0) {															// even offset can be simple array read
			return shorts[offset / 2];
		} else {
			// An odd offset straddles two words, so it is assembled byte by byte in the base
			// class.
			return super.getShortAt(offset);
		}
	}

	protected final void setByteAt(int offset, byte value) {
		short temp = shorts[offset / 2];
		if ((offset % 2 == 0) == IS_BIG_ENDIAN) {										// this byte is the high byte of the word
			shorts[offset / 2] = (short)(temp & 0x000000FF | value << 8);				// keep low byte, replace high byte
		} else {
			// value must be masked, or a negative byte sign-extends and overwrites the high byte
			// being kept.
			shorts[offset / 2] = (short)(temp & 0x0000FF00 | (value & 0xFF));			// keep high byte, replace low byte
		}
	}

	protected final void setShortAt(int offset, short value) {
		if (offset % 2 == 0) {
			shorts[offset / 2] = value;
		} else {
			super.setShortAt(offset, value);
		}
	}

	/* ================================================================ */

	protected void setBytesAt(int byteOffset, byte[] source) {
		ArrayCopy.copyArrayToArray(source, 0, shorts, byteOffset, source.length);
	}

	protected void setStructAt(int byteOffset, Struct src) {
		int srcByteCount = src.getSize();
		ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount), 0, shorts, byteOffset, srcByteCount);
	}

	public byte[] getBytesAt(int byteOffset, int byteCount) {
		byte[] result = new byte[byteCount];
		ArrayCopy.copyArrayToArray(shorts, byteOffset, result, 0, byteCount);
		return result;
	}

	public byte[] getBytes() {
		return getBytesAt(0, getSize());
	}

	/**
	 * Returns the live backing array, not a copy, so writes to it change this struct.
	 */
	public final short[] getArray() {
		return shorts;
	}

	/**
	 * May be one less than shorts.length * 2 when the struct was built with an odd size.
	 */
	public final int getSize() {
		return logicalSize;
	}
}
