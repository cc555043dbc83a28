/*
 * Binds native methods to libraries on the macOS platform. When the class is initialized it loads
 * its JNI support library. Each library name string becomes a cached Library object, which is a
 * bundle, a dylib image or a dyld bundle. findFunction then searches those libraries in order for
 * a symbol. When the search fails, functionNotFoundMessage explains which libraries loaded and
 * which did not. The static sLoadedLibs table is shared by every Library lookup.
 */
package quicktime.internal.jdirect;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

class LinkerMacOSX extends LinkerAbstract
{
	/**
	 * Runs the inherited loadJNILibrary only once, when the class is initialized, wrapped in a
	 * JDAccessController privileged action.
	 */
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
	
	private static final String kJNILibraryName = "/System/Library/QuickTimeJava/QuickTimeJava.bundle/Contents/Resources/libQTJSupport.jnilib";
	
	String doGetJNILibraryName()
	{
		return LinkerMacOSX.kJNILibraryName;
	}
			
	void loadPlatformLibrary()
	{
		// When the "jdirect.library" system property is set, its value replaces the fixed bundle
		// path; System.load needs a full path, not a short library name.
		System.load(System.getProperty("jdirect.library", kJNILibraryName));				
	}
	
	String doGetLibraryFieldName()
	{
		return "JDirect_MacOSX";
	}
	
	String doGetLockObjectFieldName()
	{
		return "JDirect_Lock_MacOSX";
	}
					
	/**
	 * Keeps the order of libNames, so findFunction searches libraries in the order they were
	 * declared. Library.get returns null when a path cannot be made canonical, so some entries may
	 * be null.
	 */
	Object processLibraryStringsInfo(Vector libNames)
	{
		Library[] libs = new Library[libNames.size()];
		for (int i = 0; i < libNames.size(); i++)
			libs[i] = Library.get((String)libNames.elementAt(i));
			
		return libs;
	}
	
	/**
	 * Returns the address from the first non-null library whose findSymbol gives a nonzero value;
	 * 0 means no library had the symbol.
	 */
	long findFunction(Linkage linkage, String functionName)
	{
		Library[] searchLibs = (Library[])linkage.libInfo;
		for (int i = 0; i < searchLibs.length; i++) {
			if (searchLibs[i] != null) {
				long func = searchLibs[i].findSymbol(functionName);
				if (func != 0) {
					return func;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Null entries count as neither loaded nor unloaded. For example, with A loaded and B not, the
	 * result is "...not found in library(s): A.  Unable to load library(s): B". If libCount is
	 * positive but every entry is null, loadedCount stays 0 and the second message is used with an
	 * empty list.
	 */
	String functionNotFoundMessage(Linkage linkage, String methodName)
	{
		Library[] libraries = (Library[])linkage.libInfo;
		int i, libCount = libraries.length;
		int	notLoadedCount = 0, loadedCount = 0;
		
		if (Linker.verbose)
			System.err.println("\t" + methodName + " could not be found to link via JDirect");
		
		StringBuffer 	loadedLibraries = new StringBuffer();
		StringBuffer 	notLoadedLibraries = new StringBuffer();
		
		for (i = 0; i < libCount; i++) {
			if (libraries[i] != null) {
				if (libraries[i].loaded) {
					loadedCount++;
					if (loadedLibraries.length() > 0)	loadedLibraries.append(", ");
					loadedLibraries.append(libraries[i].path);
				} else {
					notLoadedCount++;
					if (notLoadedLibraries.length() > 0)	notLoadedLibraries.append(", ");
					notLoadedLibraries.append(libraries[i].path);
				}
			}
		}
		if (libCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found . Unable to find \"JDirect_MacOSX\" String field";
		}
		else if (loadedCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found because unable to load library(s): " + notLoadedLibraries;
		}
		else if (notLoadedCount == 0) {
			return "JDirect native method \"" + methodName + "\" not found in library(s): " + loadedLibraries;
		}
		else {
			return "JDirect native method \"" + methodName + "\" not found in library(s): " + loadedLibraries + ".  Unable to load library(s): " + notLoadedLibraries;
		}
	}
	
	/**
	 * The loaders return a native handle. The Library constructors treat 0 as a failed load.
	 */
	static native long loadCFBundle(String path);
	static native long loadDyldImage(String path);
	static native long loadDyldBundle(String path);
			
	static native long findSymbolInModule(long module, String symbolName);
	static native long findSymbolInImage(long image, String symbolName);
	static native long findSymbolInCFBundle(long bundleRef, String symbolName);

	/**
	 * Both path and loaded are fixed at construction. A failed load still yields an object, with
	 * loaded false, so error messages can still name its path.
	 */
	static abstract class Library
	{
		final String path;
		final boolean loaded;
		
		Library(String path, boolean loaded)
		{
			this.path = path;
			this.loaded = loaded;
		}
		
	  	abstract long findSymbol(String symbol);

		static final Hashtable sLoadedLibs = new Hashtable();
		
		/**
		 * Looks up the raw string first. On a miss it strips any prefix, makes the path canonical
		 * and looks it up again under that key. A directory, or a "bundle:" path, becomes a
		 * CFBundle. Any other path goes to DylibImage.load, which may fall back to DylibBundle.
		 */
		static Library get(String path)
		{
			Library theResult = (Library)sLoadedLibs.get(path);
			if (theResult == null) {
				theResult = (Library)JDAccessController.doPrivileged(new JDPrivilegedAction()
					{
						public Object run()
						{
							Library result = null;
							
							String betterPath = path;
							boolean hadBundlePrefix = false;
							
							// If the path had a "bundle:" then it is indeed a bundle
							// If the path had a "dylib:" then it is not a bundle
							// Otherwise make a guess
							
							if (betterPath.startsWith("bundle:")) {
								// "bundle:" is 7 characters, so only the file path is left.
								betterPath = path.substring(7);
								hadBundlePrefix = true;
							} else if (betterPath.startsWith("dylib:")) {
								betterPath = betterPath.substring(6);
							} else if (betterPath.startsWith("framework:")) {
								// "framework:" is 10 characters. For example, "framework:Foo"
								// becomes "/System/Library/Frameworks/Foo.framework/Foo".
								String shortName = betterPath.substring(10);
								betterPath = "/System/Library/Frameworks/" + shortName + ".framework/" + shortName;
							}
							
							try {
								File file = new File(betterPath);
								// isDirectory is checked on the path before it is made canonical,
								// and it decides the bundle route at the selection step below.
								boolean isDir = file.isDirectory();
								betterPath = file.getCanonicalPath();

								result = (Library)sLoadedLibs.get(betterPath);
								if (result != null) {
									sLoadedLibs.put(betterPath, result);
								} else {
									if (!isDir && !hadBundlePrefix) {
										result = DylibImage.load(betterPath);
									} else {
										result = new CFBundle(betterPath);
									}
								}
							} catch (IOException x) {
							}
							// Stays null when getCanonicalPath throws IOException, and the caller
							// stores that null in its array.
							return result;
						}
					});
			}
			return theResult;
		}
	}
	
	/**
	 * Used only as the fallback when DylibImage.load cannot load the file as an image.
	 */
	static class DylibBundle extends Library
	{
		long module;

		private DylibBundle(String path, long module)
		{
			super(path, module != 0);
			this.module = module;
		}
		
		static Library load(String path)
		{
			return new DylibBundle(path, loadDyldBundle(path));
		}
		
		long findSymbol(String symbol)
		{
			return findSymbolInModule(module, symbol);
		}
	}
	
	static class DylibImage extends Library
	{
		private long image;
		
		private DylibImage(String path, long ref)
		{
			super(path, ref != 0);
			image = ref;
		}
		
		/**
		 * Tries the image loader first. If that returns 0, the DylibBundle that comes back records
		 * in its loaded flag whether the second attempt worked.
		 */
		static Library load(String path)
		{
			long image = loadDyldImage(path);
			
			if (image == 0) {
			  	return DylibBundle.load(path);
			} else {
				return new DylibImage(path, image);
			}
		}
		
	  	long findSymbol(String symbol)
		{
			return findSymbolInImage(image, symbol);
		}
	}
	
	static class CFBundle extends Library
	{
		private long bundleRef;
		
		private CFBundle(String path, long ref)
		{
			super(path, ref != 0);
			bundleRef = ref;
		}
		
		/**
		 * Loads the bundle at once, so building a CFBundle always performs the native load.
		 */
		CFBundle(String path)
		{
			this(path, loadCFBundle(path));
		}
		
		long findSymbol(String symbol)
		{
			return findSymbolInCFBundle(bundleRef, symbol);
		}
	}
}
