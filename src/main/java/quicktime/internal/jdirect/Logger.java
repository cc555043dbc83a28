/*
 * Decides which classes get verbose JDirect logging. When the class is initialized it reads the
 * "jdirect.verbose.loading" and "jdirect.verbose.invocation" system properties and the matching
 * shell variables. Each value is split on ':' and its patterns are appended to one of two vectors.
 * The shouldLog methods match a class name against those patterns. initialLogAllocations
 * separately reports whether allocation logging is on.
 */
package quicktime.internal.jdirect;

import java.util.StringTokenizer;
import java.util.Vector;

class Logger 
{
	private static final Vector sLogInvocationClasses = new Vector();
	private static final Vector sLogLoadingClasses = new Vector();

	public static boolean initialLogAllocations()
	{
		// The property turns logging on only if it equals "true" ignoring case. The shell variable
		// turns it on if it is present at all, whatever its value.
		String logAllocation = (String) JDAccessController.doPrivileged(new JDPrivilegedAction()
			{
				public Object run()
				{
					return System.getProperty("jdirect.verbose.allocation");
				}
			});	

		if (logAllocation != null && logAllocation.toLowerCase().equals("true"))
			return true;


		// check shell variables
		logAllocation = LinkerAbstract.getShellVariable("JDIRECT_VERBOSE_ALLOCATION");
		
		return (logAllocation != null);
	}
	  	

	// parse verbose classes
	static {
		// Property values and shell values are both appended, so patterns from the two sources add
		// up rather than replace each other.
		logLoading((String)JDAccessController.doPrivileged(
			new JDPrivilegedAction()
			{
				public Object run()
				{
					return System.getProperty("jdirect.verbose.loading");
				}
			}));
		logInvocations((String) JDAccessController.doPrivileged(
			new JDPrivilegedAction()
			{
				public Object run()
				{
					return System.getProperty("jdirect.verbose.invocation");
				}
			}));
		// check shell variables
		logLoading(LinkerAbstract.getShellVariable("JDIRECT_VERBOSE_LOADING"));
		logInvocations(LinkerAbstract.getShellVariable("JDIRECT_VERBOSE_INVOCATION"));
	}
	
	// parse classes names into vector

	public static void logLoading(String classes)
	{
		// For example, "a.B:c.*" adds "a.B" and "c.*". Empty tokens between colons are dropped.
		// Callers can add more patterns after the class is initialized.
		if (classes != null)
			for (StringTokenizer st = new StringTokenizer(classes, ":"); st.hasMoreTokens();)
				sLogLoadingClasses.addElement(st.nextToken());
	}

	public static void logInvocations(String classes)
	{
		if (classes != null)
			for (StringTokenizer st = new StringTokenizer(classes, ":"); st.hasMoreTokens();)
				sLogInvocationClasses.addElement(st.nextToken());
	}
	
	// Logger functions  	
	static boolean shouldLogInvocationForClass(String className)
	{
		return stringVectorMatches(sLogInvocationClasses, className);
	}
	
	static boolean shouldLogLoadingForClass(String className)
	{
		return stringVectorMatches(sLogLoadingClasses, className);
	}
	
	/**
	 * A pattern ending in '*' matches by prefix, so "c.*" matches "c.D.E". Any other pattern must
	 * equal the name exactly. The first match returns true.
	 */
	private static boolean stringVectorMatches(Vector vec, String name)
	{
	  	for (int i = 0; i < vec.size(); i++) {
			String s = (String)vec.elementAt(i);
			if (s.endsWith("*")) {
				if (name.startsWith(s.substring(0, s.length() - 1)))
					return true;
			} else {
				if (name.equals(s))
					return true;
			}
		}
		return false;
	}
}
