/*
 * Struct whose bytes live in a Java float array, four bytes per element, so aligned float reads
 * and writes hit the array directly. Byte access reinterprets an element's raw bits, replaces one
 * byte and stores the bits back, while bulk copies go through ArrayCopy using byte offsets. The
 * logical size, not the array length, bounds getBytes.
 */
package quicktime.internal.jdirect;

public class
FloatArrayStruct extends Struct {
	protected float[] floats;
	private int logicalSize;	// May not be a multiple of 4; floats[] is large enough
								// to hold at least logicalSize bytes.
	
	protected		 FloatArrayStruct(int sizeInBytes) {
		logicalSize = sizeInBytes;
		// Rounds up to whole floats: 10 bytes gives (10 + 3) / 4 = 3 elements, or 12 bytes of
		// storage.
		floats = new float[(sizeInBytes + 3) / 4];
	}

	// Access to floats.
	protected byte 	getByteAt(int byteOffset) {
		// Raw bits keep NaN payloads, where floatToIntBits would collapse them to one canonical
		// NaN; which byte an inset picks follows the Struct offset constants.
		int temp = Float.floatToRawIntBits(floats[byteOffset / 4]);
		int inset = byteOffset % 4;
		if (inset == INT_LOW_BYTE_OFFSET)
			return (byte) temp;
		else if (inset == INT_HIGH_BYTE_OFFSET)
			return (byte) (temp >>> 24);
		else if (inset == INT_THREE_BYTE_OFFSET)
			return (byte) (temp >>> 16);
		else
			return (byte) (temp >>> 8);
	}
	protected float getFloatAt(int offset) {
		// Only offsets on a 4-byte boundary map onto one element; the rest go to the Struct
		// implementation.
		if (offset % 4 == 0) return floats[offset / 4];
		else return super.getFloatAt(offset);
	}
	protected void 	setByteAt(int byteOffset, byte value) {
		int bits = Float.floatToRawIntBits(floats[byteOffset / 4]);
		// The mask stops sign extension: byte -1 becomes 0xFF rather than 0xFFFFFFFF, so only the
		// target byte's 8 bits are ORed in.
		int intValue = ((int) value) & 0xFF;
		int inset = byteOffset % 4;
		if (inset == INT_LOW_BYTE_OFFSET) {
			bits = (bits & ~0xFF) | intValue;
		} else if (inset == INT_HIGH_BYTE_OFFSET) {
			bits = (bits & ~(0xFF << 24)) | (intValue << 24);
		} else if (inset == INT_TWO_BYTE_OFFSET){
			bits = (bits & ~(0xFF << 8)) | (intValue << 8);
		} else {
			bits = (bits & ~(0xFF << 16)) | (intValue << 16);
		}
		floats[byteOffset / 4] = Float.intBitsToFloat(bits);
	}	
	protected void setFloatAt(int offset, float value) {
		if (offset % 4 == 0) floats[offset / 4] = value;
		else super.setFloatAt(offset, value);
	}
	protected void setBytesAt(int byteOffset, byte[] source) {
		// byteOffset is a byte position within the float array, not an element index.
		ArrayCopy.copyArrayToArray(source, 0, floats, byteOffset, source.length);
	}
	protected void setStructAt(int byteOffset, Struct src) {
		int srcByteCount = src.getSize();
		ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount), 0, floats, byteOffset, srcByteCount);
	}
	public byte[] getBytesAt(int byteOffset, int byteCount) {
		byte[] result = new byte[byteCount];
		ArrayCopy.copyArrayToArray(floats, byteOffset, result, 0, byteCount);
		return result;
	}
	public byte[] getBytes() {
		return getBytesAt(0, getSize());
	}
	
	/**
	 * Returns the live backing array, so writes through it change this struct.
	 */
	public final float[] getArray() { return floats; }
	/**
	 * getBytes uses this, so a 10-byte struct returns 10 bytes, not the 12 stored.
	 */
	public final int getSize() 		 { return logicalSize; }
}
