package quicktime.internal.jdirect;

import java.util.Hashtable;

/**
 Creates native thunks for method signatures and caches them by
 signature. Thunks are never freed.
*/

class ThunkFactory {
	static {
		JDAccessController.doPrivileged(new JDPrivilegedAction() {
		public Object run() {
        	LinkerAbstract.loadJNILibrary();
            return null;
        }
		});
	}
	
	/**
	 * Equal signature strings share one cached thunk. createThunk runs only on a cache miss.
	 */
	public static long get(String methodSignature) {
		Object thunkObj = sThunks.get(methodSignature);
		if ((thunkObj != null) && (thunkObj instanceof Long)) {
			Long thunkLong = (Long)thunkObj;
			return thunkLong.longValue();
		}
		// Lookup and insert are separate Hashtable calls, so concurrent first calls for one
		// signature can each create a thunk, and only the last one put stays cached.
		long thunk = createThunk(methodSignature);
		sThunks.put(methodSignature, new Long(thunk));
		if (Linker.logAllocations) {
			System.err.println("JDirect: created thunk for " + methodSignature + " at 0x" + Long.toHexString(thunk));
		}
		return thunk;
	}

	/** Create a thunk for the specified method signature. */
	private static native long createThunk(String methodSignature);

	private static native void freeThunk(long thunk);

	/* ================================================================ */
	
	/* signature -> thunk address */
	private static Hashtable sThunks = new Hashtable();
}
