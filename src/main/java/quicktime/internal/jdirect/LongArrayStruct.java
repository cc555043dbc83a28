/*
 * Stores a Struct's bytes in a long[] rounded up to whole 8-byte words and keeps the logical byte
 * size separately. Single bytes are read and written by shifting within one long. The
 * LONG_*_BYTE_OFFSET constants inherited from Struct decide which bits of that long an offset maps
 * to. Aligned longs use the array directly, and unaligned ones fall back to Struct. Bulk byte
 * copies go through ArrayCopy.
 */
package quicktime.internal.jdirect;

public class LongArrayStruct extends Struct
{
	protected long longs[];
	private	int			logicalSize;
	
	protected LongArrayStruct(int sizeInBytes)
	{
		super();
		logicalSize = sizeInBytes;
		// Rounds up to whole longs. For example, 13 bytes gives 2 longs (16 bytes), while getSize
		// still returns 13.
		longs = new long[(sizeInBytes + 7)/8];
	}

	protected byte getByteAt(int byteOffset)
	{
		// For example, offset 11 reads longs[1] with inset 3. The shift is picked by which
		// inherited constant equals 3, and the final else takes bits 56 to 63.
		long temp = longs[byteOffset/8];
		int inset = byteOffset % 8;
		if (inset == LONG_LOW_BYTE_OFFSET)
			return (byte) temp;
		else if (inset == LONG_TWO_BYTE_OFFSET)
			return (byte) (temp >>> 8);
		else if (inset == LONG_THREE_BYTE_OFFSET)
			return (byte) (temp >>> 16);
		else if (inset == LONG_FOUR_BYTE_OFFSET)
			return (byte) (temp >>> 24);
		else if (inset == LONG_FIVE_BYTE_OFFSET)
			return (byte) (temp >>> 32);
		else if (inset == LONG_SIX_BYTE_OFFSET)
			return (byte) (temp >>> 40);
		else if (inset == LONG_SEVEN_BYTE_OFFSET)
			return (byte) (temp >>> 48);
		else
			return (byte) (temp >>> 56);
	}
	
	protected long getLongAt(int byteOffset)
	{
		// Only offsets that are multiples of 8 line up with one array element; other offsets go to
		// Struct's own getLongAt.
		if (byteOffset % 8 == 0) {
			return longs[byteOffset/8];
		}
		else {
			return super.getLongAt(byteOffset);
		}
	}
	
	protected void setByteAt(int byteOffset, byte value)
	{
		long temp = longs[byteOffset/8];
		// Masking with 0xFF stops sign extension. Byte -1 becomes 0xFF rather than all ones, which
		// would overwrite the other seven lanes when ORed in.
		long longValue = (long) value & 0xFF;
		int inset = byteOffset % 8;
		// clear the old byte before storing the new one
		if (inset == LONG_LOW_BYTE_OFFSET)
			temp = (temp & ~0xFFL) | longValue;
		else if (inset == LONG_TWO_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 8)) | (longValue << 8);
		else if (inset == LONG_THREE_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 16)) | (longValue << 16);
		else if (inset == LONG_FOUR_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 24)) | (longValue << 24);
		else if (inset == LONG_FIVE_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 32)) | (longValue << 32);
		else if (inset == LONG_SIX_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 40)) | (longValue << 40);
		else if (inset == LONG_SEVEN_BYTE_OFFSET)
			temp = (temp & ~(0xFFL << 48)) | (longValue << 48);
		else
			temp = (temp & ~(0xFFL << 56)) | (longValue << 56);
		// Writes back the whole long after the change. This read-modify-write on the shared
		// element is not atomic.
		longs[byteOffset/8] = temp;
	}
	
	protected void setLongAt(int byteOffset, long value)
	{
		if (byteOffset % 8 == 0) {
			longs[byteOffset/8] = value;
		}
		else {
			super.setLongAt(byteOffset, value);
		}
	}
	
	protected void setBytesAt(int byteOffset, byte[] source)
	{
		// The length comes from source, so all of its bytes are written starting at byteOffset.
		ArrayCopy.copyArrayToArray(source, 0, longs, byteOffset, source.length);
	}

	protected void setStructAt(int byteOffset, Struct src)
	{
		int srcByteCount = src.getSize();		
		// Copies a snapshot of src's first getSize() bytes, taken through getBytesAt.
		ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount), 0, longs, byteOffset, srcByteCount);
	}

	public byte[] getBytesAt(int byteOffset, int byteCount)
	{
		byte[] result = new byte[byteCount];
		// Returns a fresh array, so changing it does not affect this struct.
		ArrayCopy.copyArrayToArray(longs, byteOffset, result, 0, byteCount);
		return result;
	}

	public byte[]getBytes()
	{
		// Copies only the logical size, for example 13 of 16 stored bytes, so the padding is left
		// out.
		return getBytesAt(0, getSize());
	}

    public final long[] getArray()
    {
        // Returns the backing array itself, so writes to it change this struct.
        return longs;
    }

    public final long[] getLongArray()
    {
        return getArray();
    }

	public final int getSize()
	{
		return logicalSize;
	}
}
