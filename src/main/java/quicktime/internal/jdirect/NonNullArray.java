/*
 * Null checks for arrays of the seven non-boolean primitive types. Every assert_ and assertion
 * overload forwards to the matching require. require returns the same reference, so a call can
 * wrap an argument inline. It throws a NullPointerException with no message on null, and lets
 * empty arrays pass.
 */
package quicktime.internal.jdirect;

public class NonNullArray {
	/**
	 * Behaves exactly like require(byte[]); assert_ and assertion add no check of their own.
	 */
	public static byte[] assert_(byte[] array) {
		return require(array);
	}

	public static short[] assert_(short[] array) {
		return require(array);
	}

	public static char[] assert_(char[] array) {
		return require(array);
	}

	public static int[] assert_(int[] array) {
		return require(array);
	}

	public static long[] assert_(long[] array) {
		return require(array);
	}

	public static float[] assert_(float[] array) {
		return require(array);
	}

	public static double[] assert_(double[] array) {
		return require(array);
	}

	public static byte[] assertion(byte[] array) {
		return require(array);
	}

	public static short[] assertion(short[] array) {
		return require(array);
	}

	public static char[] assertion(char[] array) {
		return require(array);
	}

	public static int[] assertion(int[] array) {
		return require(array);
	}

	public static long[] assertion(long[] array) {
		return require(array);
	}

	public static float[] assertion(float[] array) {
		return require(array);
	}

	public static double[] assertion(double[] array) {
		return require(array);
	}

	/**
	 * Only null is rejected; a zero-length array is returned unchanged.
	 */
	public static byte[] require(byte[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static short[] require(short[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static char[] require(char[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static int[] require(int[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static long[] require(long[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static float[] require(float[] array) {
		if (array == null) throwNullException();
		return array;
	}

	public static double[] require(double[] array) {
		if (array == null) throwNullException();
		return array;
	}

	/**
	 * Shared by every require overload, so all of them throw the same message-less
	 * NullPointerException.
	 */
	private static void throwNullException() {
		throw new NullPointerException();
	}
}
