/*
 * Binds the static native methods of a class to functions in platform libraries through a native
 * jump table, using one linker object chosen from os.name and os.arch when the class initializes.
 * doLink scans a class's declared native methods, checks link permission for each library named in
 * its library field, builds a jump table and returns a Linkage holding the method names, flagged
 * signatures, lock and library info. Each table entry is filled later: lazyPatchJumpTableEntry
 * fetches the Linkage by index, checks the signature, asks the subclass's findFunction for the
 * address and patches in a thunk. The remaining static helpers hand closures, locks and shell
 * variables to the platform linker.
 */
package quicktime.internal.jdirect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

abstract class LinkerAbstract {
	// Platform-specific constructor giving us a linker object
	public static final LinkerAbstract kPlatformLinker = getPlatformLinker(); 
	
	// Names of the fields holding the library strings and the lock object.
	// The name of the Library String field is also used by external clients
	final static String kLibraryStringName = kPlatformLinker.doGetLibraryFieldName();
	/**
	 * Both names come from the platform linker, so kPlatformLinker must already be set; static
	 * fields initialize in textual order, which puts the linker field first.
	 */
	final static String kLockObjectStringName = kPlatformLinker.doGetLockObjectFieldName();

	/**
	 * Whatever this returns is stored as the Linkage's libInfo and is read back later by the same
	 * subclass's findFunction and functionNotFoundMessage.
	 */
	abstract Object processLibraryStringsInfo(Vector libraryNames);
	/**
	 * Returns 0 when the function is not found; patch treats 0 as failure.
	 */
	abstract long findFunction(Linkage linkage, String methodName);
	abstract String functionNotFoundMessage(Linkage linkage, String methodName);
	abstract String doGetLibraryFieldName();
	abstract String doGetLockObjectFieldName();


// ----------------------------------------- Accessor Methods

	public static Linkage link(Class targetClass, int linkageIndex, long threadID) {
		// Returns null when the class is null or declares no native methods.
		return kPlatformLinker.doLink(targetClass, linkageIndex, threadID);
	}

	public static long createMethodClosure(long targetObjectGlobalRef, String methodName, String methodSignature, long unlockDuringCallback)
	{
		return kPlatformLinker.doCreateMethodClosure(targetObjectGlobalRef, methodName, methodSignature, unlockDuringCallback);
	}


	public static void disposeMethodClosure(long closure)
	{
		kPlatformLinker.doDisposeMethodClosure(closure);
	}

	public static String getShellVariable(String variableName)
	{
	    return kPlatformLinker.doGetShellVariable(variableName);
	}

	/**
	 * Returns a JNI global reference for the object, which releaseLockFromObject later frees.
	 */
	public static long createLockFromObject(Object objlock)
	{
	    return kPlatformLinker.doCreateLockFromObject(objlock);
	}

	public static void releaseLockFromObject(long objlock)
	{
	    kPlatformLinker.doReleaseLockFromObject(objlock);
	}

	static String getJNILibraryName()
	{
		return kPlatformLinker.doGetJNILibraryName();
	}

	abstract String doGetJNILibraryName();





// -------------------------------------------------- Static Linker Methods

	// The core method of the linking process
	protected Linkage doLink(Class targetClass, int linkageIndex, long threadID)
	{
	    if (targetClass != null) {
    		// Both loops below walk this same array, so the nth native method found gets jump
    		// table slot n and index n in the name and signature arrays.
    		Method[] methods = getMethods(targetClass);
    		int nativeCount = 0;
    		
    		// First, count the native methods
    		for (int i = 0; i < methods.length; ++i) {
    			Method method = methods[i];
    			if (Modifier.isNative(method.getModifiers()))
    				++nativeCount;
    		}
    		boolean logLoads = Logger.shouldLogLoadingForClass(targetClass.getName());
    		if (nativeCount == 0)    		
    		{
    			if (logLoads)
    				System.err.println("JDirect: No native methods found in class " + targetClass.getName());
    		}
    		else 
    		{
    			if (logLoads)
    			{
    				System.err.println("JDirect: Linking class " + targetClass.getName());
    				System.err.println("         Scanning inheritance:");
    			}
    			FieldScanner fieldValues = new FieldScanner(targetClass,kLibraryStringName,kLockObjectStringName,logLoads);
    			
    			// Link permission is checked for every library before the jump table is created,
    			// so a SecurityException leaves no table behind.
    			SecurityManager security = System.getSecurityManager();
    			if (security != null)
    			{
    				//	do a security LINK check for every library;
    				//	if it fails, throws a SecurityException
    				Vector jDirect_Libraries = fieldValues.getLibraries();
    				for (int i = 0; i < jDirect_Libraries.size(); i++)
    				{
    					security.checkLink((String)jDirect_Libraries.elementAt(i));
    				}
    			}
    			
    			Object libInfo = kPlatformLinker.processLibraryStringsInfo(fieldValues.getLibraries());
    			
    			// Second, allocate the jump table
    			long table = createJumpTable(nativeCount,linkageIndex);
    			
    			// Third, cache the method signatures
    			String[] methodNames = new String[nativeCount];
    			String[] methodSignatures = new String[nativeCount];
    			
    			// Fourth, install the methods in the jump table through JNI, and find
    			// the location of the thunks which we will patch in later.
    			int nativeIndex = 0;
    			for (int i = 0; i < methods.length; ++i) {
    				Method method = methods[i];
    				if (Modifier.isNative(method.getModifiers())) {
    					String methodName = method.getName();
    					String methodSignature = getSignature(method);
    					
    					// JNI registration uses the plain signature; the flagged form built below
    					// is what ThunkFactory and checkSignatureErrors see when the entry is
    					// patched.
    					installJNINativeMethod(targetClass,methodName,methodSignature,
    					getJumpTableEntry(table,nativeCount,nativeIndex));
    					// Flags are prepended in this order, so a method with signature (I)V on a
    					// thread, with a lock and with invocation logging is stored as ~+&(I)V.
    					if (threadID != 0) {
    						methodSignature = "&" + methodSignature;}
    					if (fieldValues.getLock() != null)
    						methodSignature = "+" + methodSignature;
    					
    					if (Logger.shouldLogInvocationForClass(targetClass.getName()))
    						methodSignature = "~" + methodSignature;
    					
    					methodSignatures[nativeIndex] = methodSignature;
    					methodNames[nativeIndex] = methodName;
    					nativeIndex++;	
    					
    				}
    			}
    			if (logLoads)
    			{
    				System.err.println("         Created jumptable at: 0x" + Long.toHexString(table));
    				System.err.println("         With native method count: " + nativeCount);
    				System.err.println("         Functions will be searched for in:");
    				for (int i = 0; i < fieldValues.getLibraries().size(); i++)
    					System.err.println("              " + fieldValues.getLibraries().elementAt(i));
    			}
    			return new Linkage(targetClass,methodNames,methodSignatures,fieldValues.getLock(),
    							   libInfo,table,threadID);
    		}
	    }
		return null;
	}

	protected static Method[] getMethods(final Class targetClass)
	{
		
		// Runs getDeclaredMethods through JDAccessController.doPrivileged; only methods declared
		// by the class itself are returned, not inherited ones.
		return (Method[]) 
			JDAccessController.doPrivileged(
				new JDPrivilegedAction() {
					public Object run() {
						return targetClass.getDeclaredMethods();
					}
				});
	}
	
		/**
		 * The first argument must be a Class; any other object raises LinkageError. The linkage is
		 * found by its index, and the method index selects the entry to patch.
		 */
		static long lazyPatchJumpTableEntry(Object targetClass, int linkageIndex, int methodIndex) {
			if (targetClass instanceof Class)
			return kPlatformLinker.patch(LinkageFactory.getLinkage(linkageIndex),
										linkageIndex,methodIndex);
		else
			throw new LinkageError("JDirect native methods must be static");
	}


	static String getMethodName(int linkageIndex, int methodIndex)
	{
		Linkage linkage = LinkageFactory.getLinkage(linkageIndex);
		// For example, a class Foo whose method at index 0 is bar gives Foo.bar.
		return linkage.target.getName() + "." + linkage.methodNames[methodIndex];
	}


	private static LinkerAbstract getPlatformLinker()
	{
		//Get the package name for this class
		String thisClassName = LinkerAbstract.class.getName();
		int lastDotIndex = thisClassName.lastIndexOf('.');
		// The prefix keeps the trailing dot, here quicktime.internal.jdirect., so the platform
		// class name is appended directly.
		String packagePrefix = thisClassName.substring(0,lastDotIndex +1);
		String os_name = System.getProperty("os.name");
		String os_arch = System.getProperty("os.arch");

		// Now, we use os.arch and os.name to determine which platform
		// we're on.
		String linkerName = null;

		// Classic Mac OS needs both the exact name Mac OS and the arch PowerPC; Mac OS X or Darwin
		// picks the OS X linker, and any name starting with Windows picks the Windows linker.
		if (os_name.equals("Mac OS") && os_arch.equals("PowerPC"))
			linkerName = packagePrefix + "LinkerMacOS";
		else if (os_name.equals("Mac OS X") || os_name.equals("Darwin"))
			linkerName = packagePrefix +"LinkerMacOSX";
		else if (os_name.startsWith("Windows"))
			linkerName = packagePrefix + "LinkerWindows";
		else   //Not MacOS or Mac OS X  Force it to Abstract Linker
		{
			System.err.println("JDirect disabled: "  + " unknown os.arch and os.name");
			// LinkerAbstract is abstract, so newInstance fails and the catch-all branch below
			// reports it and returns null.
			linkerName = packagePrefix +"LinkerAbstract";
		}
		try 
		{
			return (LinkerAbstract) Class.forName(linkerName).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println("JDirect disabled: "  + " class " + linkerName + " not found");
		}
		catch (Throwable t)
		{
			System.err.println("JDirect disabled");
			t.printStackTrace();
		}
		// Callers get null when no platform linker could be created.
		return null;
	}


	static void loadJNILibrary(final String name)
	{
		// Loads the library from the given path inside the privileged action.
		JDAccessController.doPrivileged(
			new JDPrivilegedAction() {
				public Object run() {
					System.load(name);
					return null;
				}
			});
	}
	
	abstract void loadPlatformLibrary();
		
	static void loadJNILibrary()
	{
		getPlatformLinker().loadPlatformLibrary();
	}

	

	protected static void checkSignatureErrors(Class target, String methodName, String methodSignature) {
		String message = null;

		// Checks run in order and the first match wins: array return, object return, boolean array
		// parameter, then object parameters. A flag prefix such as ~+& sits before the opening
		// parenthesis, so finding the closing one still works.
		int closeParen = methodSignature.indexOf(')');
		if (closeParen != -1 && methodSignature.charAt(closeParen + 1) == '[')
			message = "JDirect native methods cannot have array return types";
		else if (closeParen != -1 && methodSignature.charAt(closeParen + 1) == 'L')
			message = "JDirect native methods cannot have Object return types";
		else if (methodSignature.indexOf("[Z") != -1)
			message = "JDirect native methods cannot have boolean array parameters";
		else if (methodSignature.indexOf(';') != -1) 
		{
			// When java.nio.Buffer could not be loaded, every object parameter is refused.
			if (kJavaNioBuffer == null)
				message = "JDirect native methods cannot have Objects as parameters unless running on JDK 1.4 or later";
			else 
			{
				
				int offset = 0;
				boolean done = false;
				while (!done)
				{
					// Each pass finds the next L, takes the class name up to its ; and resumes
					// after that ;. For (Ljava/nio/ByteBuffer;I)V, start is 1 and end is 21,
					// giving java.nio.ByteBuffer, a Buffer subclass, so the scan moves to offset
					// 22, finds no L and stops.
					int start = methodSignature.indexOf('L', offset);
					if (start != -1) {
						int end = methodSignature.indexOf(';', start);
						
						String objParamClassName = methodSignature.substring(start + 1, end).replace('/', '.'); //Don't want the leading L or trailing ;
						
						//Compile-time class
						Class compileTimeParamType;
						try {
							// A class that cannot be loaded is treated as not being a Buffer, so
							// the parameter is rejected.
							compileTimeParamType = Class.forName(objParamClassName);
						} catch (ClassNotFoundException x) {
							compileTimeParamType = null;
						}
						
						if (! (compileTimeParamType != null &&
							   kJavaNioBuffer.isAssignableFrom(compileTimeParamType) ) )
						{
							message = "JDirect native methods cannot have a parameter of type "
								+ objParamClassName  + " because it is not a subclass of java.nio.Buffer";
							done = true;
						} else
							offset = end + 1;
					} else
						done = true;
				}
			}
		}
		
		// The printed signature is the flagged form, so it may carry ~, + or & in front.
		if (message != null) {
			if (Logger.shouldLogInvocationForClass(target.getName()))
				System.err.println("\tmethod \"" + methodName + "\" has an illegal JDirect signature \"" +
										methodSignature + "\"");	
			throw new LinkageError(message);    		
		}
	}

	

	/**
	 * Builds a JVM-style descriptor; for example, a method taking int and String and returning
	 * void gives (ILjava/lang/String;)V.
	 */
	protected static String getSignature(Method method) {
		StringBuffer sig = new StringBuffer();
		
		sig.append('(');
		Class[] paramTypes = method.getParameterTypes();
		int paramCount = paramTypes.length;
		for (int i = 0; i < paramCount; ++i)
			sig.append(getSignaturePart(paramTypes[i]));	
		sig.append(')');
		sig.append(getSignaturePart(method.getReturnType()));
		return sig.toString();
	}

	

	protected static String getSignaturePart(Class type) {
		String name = type.getName();
		if (type.isPrimitive()) {
			// Primitives map by their uppercased first letter, so int, char, short, float, double
			// and void give I, C, S, F, D and V. byte and boolean share B, and long would give the
			// object prefix L, so these are special-cased: boolean gives Z and long gives J.
			char ch = Character.toUpperCase(name.charAt(0));
			switch (ch) {
				case 'B': return (type == byte.class) ? "B" : "Z";
				case 'L': return "J";
			}
			char[] buf = {ch};
			return new String(buf);
		}
		if (type.isArray())
			return "[" + getSignaturePart(type.getComponentType());
		return "L" + name.replace('.', '/') + ";";
	}



	// -------------------------------------------------- Abstraction methods

	protected long patch(Linkage linkage, int linkageIndex, int methodIndex) {
		// The signature is checked before any lookup, so an illegal signature raises LinkageError
		// even when the function exists.
		String methodName = linkage.methodNames[methodIndex];

		checkSignatureErrors(linkage.target, methodName, linkage.methodSignatures[methodIndex]);

		// A zero result means no library held the symbol, and it becomes a LinkageError carrying
		// the subclass's message.
		long func = findFunction(linkage, methodName);
		if (func != 0) {
			// Ok, we have a function, lets patch in the thunk
			return patch(linkage,linkageIndex,methodIndex,func);
		}
		// Ok, so we couldn't find our function.  Lets make an informative message
		throw new LinkageError(functionNotFoundMessage(linkage,methodName));
	}


	protected long patch(Linkage linkage, int linkageIndex, int methodIndex,long func) {
		return patch(linkage,linkageIndex,methodIndex,func,linkage.methodSignatures[methodIndex]);
	}


	protected long patch(Linkage linkage, int linkageIndex, int methodIndex,long func,
									String methodSignature) {
		// The thunk is chosen by the flagged signature. The native side also gets the table base,
		// its entry count, and the lock reference or thread ID from the Linkage.
		return patchJumpTableEntry(linkage.jumpTableBase,linkage.methodNames.length,methodIndex,
								   linkageIndex,ThunkFactory.get(methodSignature),func,
								   linkage.lockGlobalRefOrThreadID);
	}


	protected long doCreateLockFromObject(Object lockObj)
	{
		// The global reference keeps the object reachable until doReleaseLockFromObject releases
		// it.
		return createGlobalRef(lockObj);
	}

	protected void doReleaseLockFromObject(long lockObj)
	{
		releaseGlobalRef(lockObj);
	}

	private static Class findClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			return null;
		}
	}
	
	/**
	 * Set during static initialization, before the static block below runs, because static
	 * initializers execute in textual order.
	 */
	private final static Class kJavaNioBuffer = findClass("java.nio.Buffer");
	
// -------------------------------------------------- Native methods

	private static native void init();
	/**
	 * doLink passes this same count back to the entry functions, with indexes from 0 to
	 * nativeCount-1.
	 */
	native long createJumpTable(int nativeCount,int linkageIndex);

	native long getJumpTableEntry(long table,int methodCount,int methodIndex);

	native long patchJumpTableEntry(long table,int methodCount,int methodIndex,int linkageIndex,long thunk,
									long function,long lockGlobalRefOrThreadID);

	native void releaseJumpTable(Class target,long table);

	native void installJNINativeMethod(Class cls,String methodName,String methodSig,long address);

	// Native method to read a variable from the shell variable table
	native String doGetShellVariable(String variable);

	// This function creates a closure which calls the method passed in.
	// You are responsible for disposing the value returned by this function.
	native long doCreateMethodClosure(long targetObjectGlobalRef, String methodName, 
												String methodSignature, long unlockDuringCallback);

	// This function disposes method closures created by the previous function.
	// It takes the value returned by createMethodClosure as a parameter.
	native void doDisposeMethodClosure(long closure);
	
	public native static long createGlobalRef(Object object);
	public native static void releaseGlobalRef(long globalRef);
	
	// -------------------------------------------------- Static Initialization

	static {
		// Initialize the native method ID globals
		loadJNILibrary();
		// init is native, so the JNI library must be loaded before it is called.
		init();
	}
}
