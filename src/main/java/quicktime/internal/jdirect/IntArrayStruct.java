/*
 * Struct backed by a Java int array, four bytes per element: aligned int access hits the array
 * directly, byte access masks and shifts one element, and bulk copies go through ArrayCopy with
 * byte offsets. getBytes is bounded by the logical size given at construction.
 */
package quicktime.internal.jdirect;

public class
IntArrayStruct extends Struct {
	protected int[] ints;
	private int logicalSize;	// May not be a multiple of 4; ints[] is large enough
								// to hold at least logicalSize bytes.
	
	protected		 IntArrayStruct(int sizeInBytes) {
		logicalSize = sizeInBytes;
		// Rounds up: 5 bytes gives (5 + 3) / 4 = 2 ints.
		ints = new int[(sizeInBytes + 3) / 4];
	}

	// Access to ints.
	protected byte 	getByteAt(int byteOffset) {
		int temp = ints[byteOffset / 4];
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
	protected int 	getIntAt(int offset) {
		// An unaligned int spans two elements, so it is left to the Struct implementation.
		if (offset % 4 == 0) return ints[offset / 4];
		else return super.getIntAt(offset);
	}
	protected void 	setByteAt(int byteOffset, byte value) {
		int temp = ints[byteOffset / 4];
		// The mask drops the sign bits a negative byte carries after widening.
		int intValue = ((int) value) & 0xFF;
		int inset = byteOffset % 4;
		if (inset == INT_LOW_BYTE_OFFSET) {
			// Each branch clears the chosen byte with a mask before ORing in the new one, so the
			// other three bytes keep their values.
			temp = (temp & ~0xFF) | intValue;
		} else if (inset == INT_HIGH_BYTE_OFFSET) {
			temp = (temp & ~(0xFF << 24)) | (intValue << 24);
		} else if (inset == INT_TWO_BYTE_OFFSET){
			temp = (temp & ~(0xFF << 8)) | (intValue << 8);
		} else {
			temp = (temp & ~(0xFF << 16)) | (intValue << 16);
		}
		ints[byteOffset / 4] = temp;
	}	
	protected void setIntAt(int offset, int value) {
		if (offset % 4 == 0) ints[offset / 4] = value;
		else super.setIntAt(offset, value);
	}
	protected void setBytesAt(int byteOffset, byte[] source) {
		ArrayCopy.copyArrayToArray(source, 0, ints, byteOffset, source.length);
	}
	protected void setStructAt(int byteOffset, Struct src) {
		int srcByteCount = src.getSize();
		ArrayCopy.copyArrayToArray(src.getBytesAt(0, srcByteCount), 0, ints, byteOffset, srcByteCount);
	}
	public byte[] getBytesAt(int byteOffset, int byteCount) {
		byte[] result = new byte[byteCount];
		ArrayCopy.copyArrayToArray(ints, byteOffset, result, 0, byteCount);
		return result;
	}
	public byte[] getBytes() {
		return getBytesAt(0, getSize());
	}
	
	/**
	 * Live backing array, not a copy.
	 */
	public final int[] getArray() { return ints; }
	public final int getSize() 		 { return logicalSize; }
}
