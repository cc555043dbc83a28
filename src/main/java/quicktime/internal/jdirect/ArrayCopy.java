/*
 * Declares native bulk copies of primitive data, all carried out in the JNI library that the
 * static initializer loads when the class is first initialized. Four families move data between
 * Java arrays and native memory, each with seven overloads for byte, short, char, int, long, float
 * and double arrays. copyArrayToArray offers all 49 source and destination type pairs. The struct
 * classes use those mixed pairs to keep a char[] or double[] as raw byte storage, passing byte
 * offsets and byte counts whatever the array type.
 */
package quicktime.internal.jdirect;

public class ArrayCopy {

    static {
        // The JNI library has to be loaded before the first native call here, otherwise that call
        // fails with UnsatisfiedLinkError. The privileged action's null result is ignored.
        JDAccessController.doPrivileged(new JDPrivilegedAction() {
            public Object run() {
                LinkerAbstract.loadJNILibrary();
                return null;
            }
        });
    }

    /**
     * Arguments follow the copy direction: the source array and its offset, then the destination
     * address and its offset, then the count. No boolean[] overload exists, so boolean data has to
     * travel as bytes.
     */
    public static native void	copyArrayToPointer(byte[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(short[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(char[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(int[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(long[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(float[] a, int aOffset, int p, int pOffset, int length);
    public static native void	copyArrayToPointer(double[] a, int aOffset, int p, int pOffset, int length);
	
    /**
     * Reverses the argument order of copyArrayToPointer, putting the address and its offset first
     * because the pointer is now the source.
     */
    public static native void	copyPointerToArray(int p, int pOffset, byte[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, short[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, char[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, int[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, long[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, float[] a, int aOffset, int length);
    public static native void	copyPointerToArray(int p, int pOffset, double[] a, int aOffset, int length);
	
    /**
     * Same argument layout as copyArrayToPointer; only the kind of native reference held in the
     * int differs.
     */
    public static native void	copyArrayToHandle(byte[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(short[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(char[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(int[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(long[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(float[] a, int aOffset, int h, int hOffset, int length);
    public static native void	copyArrayToHandle(double[] a, int aOffset, int h, int hOffset, int length);

    /**
     * Handle counterpart of copyPointerToArray, again listing the native source before the
     * destination array.
     */
    public static native void	copyHandleToArray(int h, int hOffset, byte[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, short[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, char[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, int[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, long[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, float[] a, int aOffset, int length);
    public static native void	copyHandleToArray(int h, int hOffset, double[] a, int aOffset, int length);
	

    /**
     * Overloads are picked at compile time from the static array types, so an untyped null source
     * or destination will not compile, because it fits every overload. Each source type gets seven
     * destination overloads.
     */
    public static native void copyArrayToArray(byte[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(byte[] src, int sOffset, short[] dest, int dOffset, int length);
    /**
     * CharArrayStruct.setBytesAt and setStructAt call this pair with a byte offset into the char
     * array and a byte count. Writing 3 bytes at byte offset 5 therefore passes dOffset 5 and
     * length 3, not char index 2.
     */
    public static native void copyArrayToArray(byte[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(byte[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(byte[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(byte[] src, int sOffset, float[] dest, int dOffset, int length);
    /**
     * DoubleArrayStruct.setBytesAt and setStructAt use this pair the same way, giving dOffset as a
     * byte position within the double storage, for example 12 rather than element 1.
     */
    public static native void copyArrayToArray(byte[] src, int sOffset, double[] dest, int dOffset, int length);

    public static native void copyArrayToArray(short[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, float[] dest, int dOffset, int length);
    public static native void copyArrayToArray(short[] src, int sOffset, double[] dest, int dOffset, int length);

    /**
     * CharArrayStruct.getBytesAt reads through the char[] to byte[] overload, passing its byte
     * offset as sOffset and copying byteCount bytes into a fresh array starting at 0.
     */
    public static native void copyArrayToArray(char[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, float[] dest, int dOffset, int length);
    public static native void copyArrayToArray(char[] src, int sOffset, double[] dest, int dOffset, int length);

    public static native void copyArrayToArray(int[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, float[] dest, int dOffset, int length);
    public static native void copyArrayToArray(int[] src, int sOffset, double[] dest, int dOffset, int length);

    public static native void copyArrayToArray(long[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, float[] dest, int dOffset, int length);
    public static native void copyArrayToArray(long[] src, int sOffset, double[] dest, int dOffset, int length);

    public static native void copyArrayToArray(float[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, float[] dest, int dOffset, int length);
    public static native void copyArrayToArray(float[] src, int sOffset, double[] dest, int dOffset, int length);

    /**
     * DoubleArrayStruct.getBytesAt reads through the double[] to byte[] overload with sOffset as a
     * byte position, so getBytes copies getSize() bytes even when that size is not a multiple of
     * 8.
     */
    public static native void copyArrayToArray(double[] src, int sOffset, byte[] dest, int dOffset, int length);
    public static native void copyArrayToArray(double[] src, int sOffset, short[] dest, int dOffset, int length);
    public static native void copyArrayToArray(double[] src, int sOffset, char[] dest, int dOffset, int length);
    public static native void copyArrayToArray(double[] src, int sOffset, int[] dest, int dOffset, int length);
    public static native void copyArrayToArray(double[] src, int sOffset, long[] dest, int dOffset, int length);
    public static native void copyArrayToArray(double[] src, int sOffset, float[] dest, int dOffset, int length);
    /**
     * Same-type copies such as this one complete the grid, so each of the seven types can also be
     * copied into an array of its own kind.
     */
    public static native void copyArrayToArray(double[] src, int sOffset, double[] dest, int dOffset, int length);
}
