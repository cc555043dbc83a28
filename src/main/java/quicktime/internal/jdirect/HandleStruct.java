/*
 * Abstract Struct whose contents sit in memory reached through an int handle instead of a Java
 * array. Every primitive getter and setter passes the handle and byte offset to Accessor, and bulk
 * byte copies go through ArrayCopy after checking against the size a subclass reports. Two
 * instances are equal when they hold the same handle.
 */
package quicktime.internal.jdirect;

public abstract class
HandleStruct extends Struct {
	/**
	 * Not allocated or released anywhere in this class.
	 */
	protected int handle;
	
	protected HandleStruct(int handle) {
		this.handle = handle;
	}
	
	// Access to handle contents.
	protected final boolean getBooleanAt(int offset) { return Accessor.getBooleanFromHandle(handle, offset); }
	/**
	 * These accessors are final, so subclasses cannot send element access anywhere but the handle.
	 */
	protected final byte 	getByteAt(int offset) 	 { return Accessor.getByteFromHandle(handle, offset); }
	protected final char 	getCharAt(int offset) 	 { return Accessor.getCharFromHandle(handle, offset); }
	protected final short getShortAt(int offset) 	 { return Accessor.getShortFromHandle(handle, offset); }
	protected final int 	getIntAt(int offset) 	 { return Accessor.getIntFromHandle(handle, offset); }
	protected final long 	getLongAt(int offset) 	 { return Accessor.getLongFromHandle(handle, offset); }
	protected final float getFloatAt(int offset) 	 { return Accessor.getFloatFromHandle(handle, offset); }
	protected final double getDoubleAt(int offset) { return Accessor.getDoubleFromHandle(handle, offset); }
	
	protected final void setBooleanAt(int offset, boolean value) { Accessor.setBooleanInHandle(handle, offset, value); }
	protected final void setByteAt(int offset, byte value) { Accessor.setByteInHandle(handle, offset, value); }
	protected final void setCharAt(int offset, char value) { Accessor.setCharInHandle(handle, offset, value); }
	protected final void setShortAt(int offset, short value) { Accessor.setShortInHandle(handle, offset, value); }
	protected final void setIntAt(int offset, int value) { Accessor.setIntInHandle(handle, offset, value); }
	protected final void setLongAt(int offset, long value) { Accessor.setLongInHandle(handle, offset, value); }
	protected final void setFloatAt(int offset, float value) { Accessor.setFloatInHandle(handle, offset, value); }
	protected final void setDoubleAt(int offset, double value) { Accessor.setDoubleInHandle(handle, offset, value); }
	
	protected void setBytesAt(int byteOffset, byte[] source) {
		// Rejects a write that ends past getSize(); with size 8, offset 6 and 3 bytes, 9 > 8
		// throws before anything is copied.
		if (byteOffset + source.length > getSize()) throw new ArrayIndexOutOfBoundsException();
		ArrayCopy.copyArrayToHandle(source, 0, handle, byteOffset, source.length);
	}
	protected void setStructAt(int byteOffset, Struct src) {
		// Copies through a temporary byte array, so src may be any Struct kind and the size check
		// in setBytesAt still applies.
		byte[] bytes = src.getBytesAt(0, src.getSize());
		setBytesAt(byteOffset, bytes);
	}
	public byte[] getBytesAt(int byteOffset, int byteCount) {
		if (byteOffset + byteCount > getSize()) throw new ArrayIndexOutOfBoundsException();
		byte[] bytes = new byte[byteCount];
		ArrayCopy.copyHandleToArray(handle, byteOffset, bytes, 0, byteCount);
		return bytes;
	}
	public byte[] getBytes() {
		return getBytesAt(0, getSize());
	}
	

	/**
	 * Bounds every bulk copy, so a subclass must report the real byte size of the handle's
	 * contents.
	 */
	public abstract int getSize();
	
	public final int getHandle() 	{ return handle; }

	public boolean equals(Object anObject) {
		if (this == anObject) return true;
		
		if (anObject != null && (anObject instanceof HandleStruct)) {
			HandleStruct h = (HandleStruct) anObject;
			// Compares the handle value only; subclass and contents are ignored, so two different
			// HandleStruct subclasses on one handle are equal.
			return (handle == h.handle);
		} else {
			return false;
		}
	}
}
