/*
 * Mac OS linker: treats each entry of the JDirect_MacOS field as a code fragment name, loads the
 * fragment through native calls and searches the loaded fragments in order for each function.
 * Shared fragments are cached by name in a static table so repeated links reuse one connection,
 * while cfmpriv: entries load a private copy each time. When a lookup fails, the message separates
 * fragments that loaded from those that did not.
 */
package quicktime.internal.jdirect;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

class LinkerMacOS extends LinkerAbstract {

	private Hashtable knownThunks = new Hashtable();
	
	String doGetJNILibraryName()
	{
	    return kJNILibraryName;
	}
    
	private static String kJNILibraryName = "JDirectLib";
	
    static
    {
		// Load the JNI library with privileges
		JDAccessController.doPrivileged(
		new JDPrivilegedAction() {
			public Object run() {
				loadJNILibrary();
				return null;
			}
		});
    }
    
	void loadPlatformLibrary()
	{
		System.loadLibrary(kJNILibraryName);
	}

	String doGetLibraryFieldName()
	{
		return "JDirect_MacOS";
	}
	
	
	String doGetLockObjectFieldName()
	{
		return "JDirect_Lock_MacOS";
	}

	
	Object processLibraryStringsInfo(Vector libNames)
	{
		// The array keeps the order of the field's names, which is the order findFunction searches
		// in.
		CFMLibrary [] libs = new CFMLibrary[libNames.size()];
		for (int i = 0; i<libNames.size(); i++)
			libs[i] = CFMLibrary.get((String)libNames.elementAt(i));
		
		return libs;
	}
	

	long findFunction(Linkage linkage, String functionName) {
		CFMLibrary[] searchLibs = (CFMLibrary[]) linkage.libInfo;
		
		// The first library that returns a nonzero address wins; null entries are skipped.
		for (int i = 0; i < searchLibs.length; ++i) {
			if (searchLibs[i] != null) {
				long func = searchLibs[i].findFunction(functionName);
				if (func != 0)
					return func;
			}
		}
		return 0;
	}
	
	String functionNotFoundMessage(Linkage linkage, String methodName)
	{
		CFMLibrary[] libraries = (CFMLibrary[])linkage.libInfo;
		int libCount = libraries.length;
		int notLoadedCount = 0;
		int loadedCount = 0;
		if (Linker.verbose)
			System.err.println("\t"+methodName + " could not be found to link via JDirect");
		
		StringBuffer loadedLibraries = new StringBuffer();
		StringBuffer notLoadedLibraries = new StringBuffer();
		for (int j = 0; j<libCount; j++)
		{
			if(libraries[j] != null)
			{
				if (libraries[j].loaded())
				{
					loadedCount++;
					if (loadedLibraries.length()>0)
						loadedLibraries.append(", ");
					loadedLibraries.append(libraries[j].fragName);
				}
				else
				{
					notLoadedCount++;
					if (notLoadedLibraries.length()>0)
						notLoadedLibraries.append(", ");
					notLoadedLibraries.append( libraries[j].fragName);
				}
			}
		}
		// There are four outcomes: no names at all, none loaded, all loaded but none held the
		// symbol, or a mix. For example, A loaded and B not loaded gives the last form, listing A
		// and then B.
		if (libCount == 0)	
			return "JDirect native method \"" + methodName + "\" not found . " +
						"Unable to find \"JDirect_MacOS\" String field";
		else if (loadedCount == 0)	
			return "JDirect native method \"" + methodName  + "\" not found because unable to load fragments " +
						"named(s): " + notLoadedLibraries;
		else if (notLoadedCount == 0)
			return "JDirect native method \"" + methodName  + "\" not found in fragment(s) " +
						"named: " + loadedLibraries;
		else 
			return "JDirect native method \"" + methodName  + "\" not found in fragment(s)" +
						": " + loadedLibraries + ".  Unable to load fragments(s): " + notLoadedLibraries;
	}

	private native static int loadLibrary(byte[] name, boolean privateCopy);
	private native static long findSymbol(String symbol, int connectionID, int connectionZone);
	private native static int currentZone();
	
	static class  CFMLibrary
	{
		final String fragName;
		final int connectionID;
		final int connectionZone;
		final boolean privateCopy;
		final static Hashtable sLoadedLibs = new Hashtable();
		private CFMLibrary(String fragName, int connectionID, int connectionZone, boolean privateCopy)
		{
			this.fragName = fragName;
			this.connectionID = connectionID;
			this.connectionZone = connectionZone;
			this.privateCopy = privateCopy;
		}
		
		private CFMLibrary(String fragName, byte[] asciiName, boolean privateCopy)
		{
			// Records the zone current at load time alongside the connection ID; loaded() treats a
			// connection ID of 0 as not loaded.
			this(fragName,loadLibrary(asciiName,privateCopy),currentZone(),privateCopy);
		}
		
		boolean loaded() {return connectionID != 0;}
		
		long findFunction(String name) {
			return findSymbol(name,connectionID,connectionZone);
		}
		

		static CFMLibrary get(String path)
		{
			boolean privateCopy = false;
			String fragmentName;
			// cfmpriv:Foo gives fragment Foo as a private copy; cfm:Foo and plain Foo both give
			// the shared fragment Foo.
			if (path.startsWith("cfmpriv:"))
			{
				privateCopy = true;
				fragmentName = path.substring("cfmpriv:".length());
			}
			else
			{

				if (path.startsWith("cfm:"))
					fragmentName = path.substring("cfm:".length());
				else
					fragmentName = path;
			}
			// Only shared fragments are looked up in and stored into sLoadedLibs, so each private
			// request loads again.
			if (!privateCopy)
			{
				
				CFMLibrary possibleLib = (CFMLibrary) sLoadedLibs.get(fragmentName);
				if (possibleLib != null)
					return possibleLib;
			}
			byte[] asciiName;
			try
			{
				// Fragment names go to native code as MacRoman bytes, falling back to the default
				// charset when that encoding is unavailable.
				asciiName = fragmentName.getBytes("MacRoman");
			}
			catch(UnsupportedEncodingException exception)
			{
				asciiName = fragmentName.getBytes();
			}
			CFMLibrary result = new CFMLibrary(fragmentName,asciiName,privateCopy);
			if (!privateCopy)
				sLoadedLibs.put(fragmentName,result);
			return result;
		}
	}


}
