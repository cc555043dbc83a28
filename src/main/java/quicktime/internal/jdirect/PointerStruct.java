/*
 * Struct backed by native memory at an int address. Every primitive getter and setter is final and
 * hands that address and the byte offset to Accessor, so Struct's byte-assembly defaults never run
 * here. Block reads and writes go through ArrayCopy, and getBytes copies getSize() bytes. Equality
 * rests on the address alone, so two wrappers of the same memory compare equal.
 */
package quicktime.internal.jdirect;

/**
 Struct whose storage is a native pointer. Overrides all the
 getXxxAt() and setXxxAt(), delegating the work to Accessor.
*/

public abstract class PointerStruct extends Struct {
	/**
	 * Protected and not final, so a subclass can change it; every accessor reads it at call time.
	 */
	protected int pointer;

	protected PointerStruct(int pointer) {
		this.pointer = pointer;
	}

	protected final boolean getBooleanAt(int offset) {
		return Accessor.getBooleanFromPointer(pointer, offset);
	}

	protected final byte getByteAt(int offset) {
		return Accessor.getByteFromPointer(pointer, offset);
	}

	protected final char getCharAt(int offset) {
		return Accessor.getCharFromPointer(pointer, offset);
	}

	protected final short getShortAt(int offset) {
		return Accessor.getShortFromPointer(pointer, offset);
	}

	protected final int getIntAt(int offset) {
		return Accessor.getIntFromPointer(pointer, offset);
	}

	protected final long getLongAt(int offset) {
		return Accessor.getLongFromPointer(pointer, offset);
	}

	protected final float getFloatAt(int offset) {
		return Accessor.getFloatFromPointer(pointer, offset);
	}

	protected final double getDoubleAt(int offset) {
		return Accessor.getDoubleFromPointer(pointer, offset);
	}

	protected final void setBooleanAt(int offset, boolean value) {
		Accessor.setBooleanInPointer(pointer, offset, value);
	}

	protected final void setByteAt(int offset, byte value) {
		Accessor.setByteInPointer(pointer, offset, value);
	}

	protected final void setCharAt(int offset, char value) {
		Accessor.setCharInPointer(pointer, offset, value);
	}

	protected final void setShortAt(int offset, short value) {
		Accessor.setShortInPointer(pointer, offset, value);
	}

	protected final void setIntAt(int offset, int value) {
		Accessor.setIntInPointer(pointer, offset, value);
	}

	protected final void setLongAt(int offset, long value) {
		Accessor.setLongInPointer(pointer, offset, value);
	}

	protected final void setFloatAt(int offset, float value) {
		Accessor.setFloatInPointer(pointer, offset, value);
	}

	protected final void setDoubleAt(int offset, double value) {
		Accessor.setDoubleInPointer(pointer, offset, value);
	}

	protected void setBytesAt(int byteOffset, byte[] source) {
		// Copies the whole source array; a null source throws NullPointerException at
		// source.length before anything is written.
		ArrayCopy.copyArrayToPointer(source, 0, pointer, byteOffset, source.length);
	}

	protected void setStructAt(int byteOffset, Struct src) {
		// Goes through a fresh byte array of src.getSize() bytes, so src may be any Struct
		// subclass, pointer-backed or not.
		byte[] bytes = src.getBytesAt(0, src.getSize());
		setBytesAt(byteOffset, bytes);
	}

	public byte[] getBytesAt(int byteOffset, int byteCount) {
		// A negative byteCount throws NegativeArraySizeException here, before the native copy is
		// reached.
		byte[] bytes = new byte[byteCount];
		ArrayCopy.copyPointerToArray(pointer, byteOffset, bytes, 0, byteCount);
		return bytes;
	}

	public byte[] getBytes() {
		return getBytesAt(0, getSize());
	}

	public abstract int getSize();

	public final int getPointer() {
		return pointer;
	}

	/**
	 * Compares only the address, not the subclass or size, so different struct types over the same
	 * memory are equal.
	 */
	public boolean equals(Object anObject) {
		if (this == anObject) return true;
		if ((anObject != null) && (anObject instanceof PointerStruct)) {
			PointerStruct ptr = (PointerStruct)anObject;
			return (pointer == ptr.pointer);
		}
		return false;
	}
}
