/*
 * Converts Java strings to and from native forms. CFString references go through native calls. The
 * byte forms are zero-terminated arrays and length-prefixed arrays capped at 255 bytes, encoded
 * with the platform default charset via String.getBytes and new String.
 */
package quicktime.internal.jdirect;

public class StringUtil {
	static {
		// Loads the JNI library when the class initializes, before any of the native CFString
		// methods below can be called.
		JDAccessController.doPrivileged(new JDPrivilegedAction() {
		public Object run() {
        	LinkerAbstract.loadJNILibrary();
            return null;
        }
		});
	}

	public static int toCFString(String str) {
		char[] chars = str.toCharArray();
		int result = CFStringCreateWithCharacters(0, chars, chars.length);
		// A zero reference means creation failed; callers see it as OutOfMemoryError.
		if (result == 0) throw new OutOfMemoryError("in CFStringCreateWithCharacters");
		return result;
	}

	public static String fromCFString(int cfstringRef) {
		int len = CFStringGetLength(cfstringRef);
		char[] unichars = new char[len]; 
		long range = len;		// location 0, length len
		CFStringGetCharacters(cfstringRef, range, unichars);
		return new String(unichars);
	}

	private static native int CFStringCreateWithCharacters(int allocator, char[] chars, int numChars);
	private static native void CFStringGetCharacters(int theString, long range, char[] buffer);
	private static native int CFStringGetLength(int theString);

	public static byte[] toCString(String str) {
		byte[] bytes = str.getBytes();
		byte[] cBytes = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, cBytes, 0, bytes.length);
		cBytes[bytes.length] = 0;
		return cBytes;
	}

	public static String fromCString(byte[] cStr) {
		int len = cStr.length;
		for (int i = 0; i < len; ++i) {
			if (cStr[i] == 0) {
				// Stops at the first zero byte; with no zero byte the whole array becomes the
				// string.
				len = i;
				break;
			}
		}
		return new String(cStr, 0, len);
	}

	public static byte[] toPascalString(String str) {
		byte[] bytes = str.getBytes();
		// Longer encodings are cut to 255 bytes, e.g. 300 bytes give a length byte of 255 and 256
		// array slots.
		int len = Math.min(bytes.length, 0xFF);
		byte[] pascalBytes = new byte[len + 1];
		pascalBytes[0] = (byte)len;
		System.arraycopy(bytes, 0, pascalBytes, 1, len);
		return pascalBytes;
	}

	public static String fromPascalString(byte[] pStr) {
		// The mask reads the length byte as unsigned, so 0xC8 means 200, not -56.
		return new String(pStr, 1, pStr[0] & 0xFF);
	}
}
