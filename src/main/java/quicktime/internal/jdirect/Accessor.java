/*
 * Reads and writes single scalar values at an int address plus offset through native methods, with
 * one family for pointers and a matching family for handles. The static initializer loads the JNI
 * library before any native method here can run. Booleans are handled in Java on top of the byte
 * accessors, so each boolean takes one byte.
 */
package quicktime.internal.jdirect;

public class Accessor {
	//
	// this class handles pointer and handle accesses
	//

	static {
	    // The JNI library has to be loaded before the first native call, otherwise the JVM throws
	    // UnsatisfiedLinkError. Doing it in the class initializer ties the load to the first use
	    // of Accessor, and the action's null result is discarded.
	    JDAccessController.doPrivileged(new JDPrivilegedAction() {
		    public Object run() {
			LinkerAbstract.loadJNILibrary();
			return null;
		    }
		});
	}
	
	// ***********************
	// get the next scalar from a pointer
	// ***********************

	public static native byte getByteFromPointer(int address, int offset);
	public static native char getCharFromPointer(int address, int offset);
	public static native short getShortFromPointer(int address, int offset);
	public static native int getIntFromPointer(int address, int offset);
	public static native long getLongFromPointer(int address, int offset);
	public static native float getFloatFromPointer(int address, int offset);
	public static native double getDoubleFromPointer(int address, int offset);

	/**
	 * Any nonzero byte counts as true, so 0x02 or 0xFF both read back as true; only 0x00 reads as
	 * false.
	 */
	public static boolean getBooleanFromPointer(int address, int offset) {
	    return (getByteFromPointer(address, offset) != 0);
	}

	// ***********************
	// set the next scalar in a pointer
	// ***********************

	public static native void setByteInPointer(int address, int offset, byte value);
	public static native void setCharInPointer(int address, int offset, char value);
	public static native void setShortInPointer(int address, int offset, short value);
	public static native void setIntInPointer(int address, int offset, int value);
	public static native void setLongInPointer(int address, int offset, long value);
	public static native void setFloatInPointer(int address, int offset, float value);
	public static native void setDoubleInPointer(int address, int offset, double value);

	/**
	 * Writes exactly 0x01 for true and 0x00 for false, so a stored 0x02 that is read as true and
	 * written back becomes 0x01.
	 */
	public static void setBooleanInPointer(int address, int offset, boolean value) {
	    setByteInPointer(address, offset, (value) ? (byte)0x01: (byte)0x00);
	}

	// ***********************
	// get the next scalar from a handle
	// ***********************

	public static native byte getByteFromHandle(int address, int offset);
	public static native char getCharFromHandle(int address, int offset);
	public static native short getShortFromHandle(int address, int offset);
	public static native int getIntFromHandle(int address, int offset);
	public static native long getLongFromHandle(int address, int offset);
	public static native float getFloatFromHandle(int address, int offset);
	public static native double getDoubleFromHandle(int address, int offset);

	/**
	 * Same rule as the pointer form: a nonzero byte from getByteFromHandle means true.
	 */
	public static boolean getBooleanFromHandle(int address, int offset) {
	    return (getByteFromHandle(address, offset) != 0);
	}

	// ***********************
	// set the next scalar in a handle
	// ***********************

	public static native void setByteInHandle(int address, int offset, byte value);
	public static native void setCharInHandle(int address, int offset, char value);
	public static native void setShortInHandle(int address, int offset, short value);
	public static native void setIntInHandle(int address, int offset, int value);
	public static native void setLongInHandle(int address, int offset, long value);
	public static native void setFloatInHandle(int address, int offset, float value);
	public static native void setDoubleInHandle(int address, int offset, double value);

	/**
	 * Mirrors setBooleanInPointer through the handle byte setter, storing 0x01 or 0x00.
	 */
	public static void setBooleanInHandle(int address, int offset, boolean value) {
	    setByteInHandle(address, offset, (value) ? (byte)0x01: (byte)0x00);
	}
}
