/*
 * Binds native methods to DLLs on the Windows platform. When the class is initialized it loads the
 * "JDirect" JNI library. Library names become cached DLL handles. patch resolves each native
 * method in two steps. It looks up the plain name first, then a decorated "name@N" form, where N
 * is the byte count computed from the parameter signature. If neither is found it throws a
 * LinkageError built from functionNotFoundMessage.
 */
package quicktime.internal.jdirect;

import java.util.Hashtable;
import java.util.Vector;

class LinkerWindows extends LinkerAbstract
{
	private static String kJNILibraryName = "JDirect";
	
	static
	{
		JDAccessController.doPrivileged(new JDPrivilegedAction()
			{
				public Object run()
				{
					loadJNILibrary();
					return null;
				}
			});
	}
	
	String doGetJNILibraryName()
	{
		return kJNILibraryName;
	}
			
	void loadPlatformLibrary()
	{
		// System.loadLibrary takes the short name and maps it to the platform's file name for the
		// library.
		System.loadLibrary(kJNILibraryName);				
	}
	
	String doGetLibraryFieldName()
	{
		return "JDirect_Windows";
	}
	
	String doGetLockObjectFieldName()
	{
		return "JDirect_Lock_Windows";
	}
					
	Object processLibraryStringsInfo(Vector libNames)
	{
		DLL[] libs = new DLL[libNames.size()];
		for (int i = 0; i < libNames.size(); i++)
			libs[i] = DLL.get((String)libNames.elementAt(i));
			
		return libs;
	}
	
	/**
	 * Adds up parameter sizes until ')'. Boolean and byte count 1, char and short 2, int, float
	 * and arrays 4, long and double 8. On '[' the next character, the element type, is skipped.
	 * For example, "(I[BJ)V" gives 4+4+8 = 16, so the result is "foo@16".
	 */
	private static String createAltName(String functionName, String signature)
	{
		int paramSize = 0;
		for (int i = 0; i < signature.length() && signature.charAt(i) != ')'; i++) {
			switch (signature.charAt(i)) {
				case 'Z':
				case 'B':
					paramSize += 1;
					break;
				case 'C':
				case 'S':
					paramSize += 2;
					break;
				case 'I':
				case 'F':
				case '[':	// long addrs
					paramSize += 4;
					if (signature.charAt(i) == '[') i++;
					break;
				case 'J':
				case 'D':
					paramSize += 8;
					break;
				default:
					break;
			}
		}
		return functionName + "@" + paramSize;
	}
	
	/**
	 * Returns the first nonzero address, searching the DLLs in declaration order; 0 means none of
	 * them exports the name.
	 */
	long findFunction(Linkage linkage, String functionName)
	{
		DLL[] 	 searchLibs = (DLL[])linkage.libInfo;
		for (int i = 0; i < searchLibs.length; i++) {
			if (searchLibs[i] != null) {
				long func = searchLibs[i].findFunction(functionName);
				if (func != 0)
					return func;

			}
		}
		
		return 0;
	}
	
	/**
	 * The plain name is tried first. Only if it fails is the decorated name tried, and that
	 * success passes "@" plus the signature to the five-argument patch overload.
	 */
	protected long patch(Linkage linkage, int linkageIndex, int methodIndex)
	{
		String methodName = linkage.methodNames[methodIndex];
		String methodSig = linkage.methodSignatures[methodIndex];
		
		String methodAltName = createAltName(methodName, methodSig);

		long func = findFunction(linkage, methodName);
		if (func != 0)
			return patch(linkage, linkageIndex, methodIndex, func);
		
		func = findFunction(linkage, methodAltName);
		if (func != 0)
			return patch(linkage, linkageIndex, methodIndex, func, "@" + linkage.methodSignatures[methodIndex]);

		throw new LinkageError(functionNotFoundMessage(linkage, methodName));
	}
	
	/**
	 * Same four cases as on macOS, but it reports DLL names as they were given. Null entries are
	 * skipped, though DLL.get never returns null.
	 */
	String functionNotFoundMessage(Linkage linkage, String methodName)
	{
		DLL[] libraries = (DLL[])linkage.libInfo;
		int i, libCount = libraries.length;
		int	notLoadedCount = 0, loadedCount = 0;
		
		if (Linker.verbose)
			System.err.println("\t" + methodName + " could not be found to link via JDirect");
		
		StringBuffer 	loadedLibraries = new StringBuffer();
		StringBuffer 	notLoadedLibraries = new StringBuffer();
		
		for (i = 0; i < libCount; i++) {
			if (libraries[i] != null) {
				if (libraries[i].loaded()) {
					loadedCount++;
					if (loadedLibraries.length() > 0)	loadedLibraries.append(", ");
					loadedLibraries.append(libraries[i].name);
				} else {
					notLoadedCount++;
					if (notLoadedLibraries.length() > 0)	notLoadedLibraries.append(", ");
					notLoadedLibraries.append(libraries[i].name);
				}
			}
		}
		if (libCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found . Unable to find \"JDirect_Windows\" String field";
		}
		else if (loadedCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found because unable to load DLL(s) named: " + notLoadedLibraries;
		}
		else if (notLoadedCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found in DLL(s) named: " + loadedLibraries;
		}
		else {
			return "JDirect native method \"" + methodName + "\" not found in DLL(s): " + loadedLibraries + ".  Unable to load DLL(s): " + notLoadedLibraries;
		}
	}
	
	/**
	 * Both natives return 0 on failure; loaded() relies on this for the module handle.
	 */
	private static native long loadLibrary(String path);
	private static native long getProcAddress(long hmodule, String symName);

	static class DLL
	{
		final String name;
		final long hmodule;
      
		boolean loaded()
		{
			return hmodule != 0;
		}
		
		private DLL(String name, long hmodule)
		{
			this.name = name;
			this.hmodule = hmodule;
		}

		long findFunction(String functionName)
		{
			return getProcAddress(hmodule, functionName);
		}

		/**
		 * Keyed by the exact string passed to get, with no path normalization. A failed load is
		 * cached too, so each name is loaded only once per run.
		 */
		static final Hashtable sLoadedLibs = new Hashtable();

		static DLL get(String path)
		{
			DLL result = (DLL)sLoadedLibs.get(path);
			
			if (result == null) {
				result = new DLL(path, loadLibrary(path));
				sLoadedLibs.put(path, result);
			}
			
			return result;
		}
	}
}
