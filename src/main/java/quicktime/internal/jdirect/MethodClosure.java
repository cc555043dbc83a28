/*
 * Wraps a method of a Java object as a native callback. The constructor accepts only signatures
 * with primitive types and holds the target with a global reference. It looks for a lock object
 * among the subclass's fields through FieldScanner and marks the signature for locking and
 * logging. Then it asks LinkerAbstract for the native closure. dispose releases the closure, the
 * target reference and any lock, and a second call does nothing.
 */
package quicktime.internal.jdirect;

import java.lang.reflect.Method;

public class MethodClosure
{
	private long	closure = 0;
	private long	targetObjectGlobalRef = 0;
	private long	lockGlobalRef = 0;
	
	protected MethodClosure(Object targetObject, String methodName, String methodSignature, boolean direct)
	{
		this(targetObject, methodName, methodSignature);
	}
	
	protected MethodClosure(Object targetObject, String methodName, String methodSignature)
	{
		if (targetObject == null)
			throw new NullPointerException("MethodClosure target");
		// Requires '(' first, ')' second to last and length at least 3, so the return type is
		// exactly one character. "(IJ)V" passes. "()" fails on length and "(I)" fails on the ')'
		// position.
		if (methodSignature.length() < 3 || methodSignature.charAt(0) != '(' || methodSignature.charAt(methodSignature.length()-2) != ')')
			throw new IllegalArgumentException("Malformed method signature");
		// Allows only primitive codes. Arrays and object types are rejected, and 'V' may appear
		// only as the return type, so "(V)V" throws.
		for (int i = 0; i < methodSignature.length(); i++) {
			switch (methodSignature.charAt(i)) {
			case '(':	if (i != 0)	throw new IllegalArgumentException("Malformed method signature: '(' can only be first char"); break;
			case ')':	if (i != methodSignature.length()-2)	throw new IllegalArgumentException("Malformed method signature: ')' can only be second to last char"); break;
			case '[': throw new IllegalArgumentException("JDirect MethodClosures cannot have array parameters or return types");
			case 'L': throw new IllegalArgumentException("JDirect MethodClosures cannot have Object parameters or return types");
			case 'V': if (i != methodSignature.length()-1)	throw new IllegalArgumentException("Malformed method signature: 'V' can only be last char"); break;
			case 'Z':
			case 'B':
			case 'C':
			case 'S':
			case 'I':
			case 'F':
			case 'D':
			case 'J':
				break;
			default:
				throw new IllegalArgumentException("Malformed method signature: '" + methodSignature.charAt(i) + "' is not valid");
			}
		}
		// Keeps the target reachable from native code until dispose releases the reference.
		targetObjectGlobalRef = LinkerAbstract.createGlobalRef(targetObject);

		String thisClassName = this.getClass().getName();
		String targetClassName = targetObject.getClass().getName();
		
		// Loading logs depend on this closure's runtime class, while invocation logs depend on the
		// target's class.
		boolean logLoading = Logger.shouldLogLoadingForClass(thisClassName);
		boolean logInvocation = Logger.shouldLogInvocationForClass(targetClassName);
		
		if (logLoading) {
			System.err.println("JDirect: Creating closure for " + targetClassName + "." + methodName);
			System.err.println("         Scanning inheritance:");
		}			

		// Scans this closure's class hierarchy for a lock field named by kLockObjectStringName.
		FieldScanner fieldValues = new FieldScanner(this.getClass(), null, LinkerAbstract.kLockObjectStringName, logLoading);

		String enhancedSig = methodSignature;

		// '-' is added first and '~' outside it. For example, a locked, logged "(I)V" becomes
		// "~-(I)V".
		if (fieldValues.getLock() != null) {
			enhancedSig = "-" + methodSignature;
			lockGlobalRef = LinkerAbstract.createLockFromObject(fieldValues.getLock());
		}
		
		if (logInvocation)
			enhancedSig = "~" + enhancedSig;
			
		closure = LinkerAbstract.createMethodClosure(targetObjectGlobalRef, methodName, enhancedSig, lockGlobalRef);
		if (logLoading)
			System.err.println("         Created closure at: 0x" + Long.toHexString(closure));
	}
	
	public void dispose()
	{
		// Each handle is zeroed right after it is released, so calling dispose again does nothing.
		if (closure != 0) {
			if (Logger.shouldLogLoadingForClass(this.getClass().getName())) {
				System.err.println("JDirect: disposing closure at " + Long.toHexString(closure));
			}
			LinkerAbstract.disposeMethodClosure(closure);
			closure = 0;
			LinkerAbstract.releaseGlobalRef(targetObjectGlobalRef);
			targetObjectGlobalRef = 0;
			if (lockGlobalRef != 0) {
				LinkerAbstract.releaseLockFromObject(lockGlobalRef);
				lockGlobalRef = 0;
			}
		}
	}

	public long getClosure()
	{
		return closure;
	}
	
	public int getProc()
	{
		// The narrowing cast keeps only the low 32 bits of the closure address.
		return (int)closure;
	}
	
	/**
	 * Builds text such as "run(int, long)" from Class.getName for each parameter type.
	 */
	private static String getClosureMethodNameAndSignature(Method method)
	{
		Class[] params = method.getParameterTypes();
		
		StringBuffer buf = new StringBuffer();
		buf.append(method.getName());
		
		buf.append('(');
		boolean needsComma = false;
		for (int i = 0; i < params.length; i++) {
			if (needsComma) buf.append(", ");
			buf.append(params[i].getName());
			needsComma = true;
		}
		buf.append(')');
		
		return buf.toString();
	}
}
