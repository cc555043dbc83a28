/*
 * Gives the package one entry point for privileged actions, wrapping each JDPrivilegedAction in a
 * standard PrivilegedAction when the reflective doPrivileged method was found. The choice is made
 * once, when the class initializes, so a security manager installed later is not noticed.
 */
package quicktime.internal.jdirect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

class
JDAccessController {
	// Runs actions through AccessController.doPrivileged, looked up reflectively,
	// when a security manager is installed; otherwise runs them directly.
	
	static Object doPrivileged(JDPrivilegedAction action) throws Error {
		// Null when no security manager was present at class initialization or the lookup failed;
		// the action then runs with the caller's own permissions.
		if (sDoPrivilegedMethod != null) {
			try {
				return sDoPrivilegedMethod.invoke(null, new Object[] {new MyPrivilegedAction(action)});
			} catch(java.lang.IllegalAccessException e) {
				// An access failure is only printed, and null is returned as though the action had
				// produced no value.
				e.printStackTrace();
				return null;
			} catch(java.lang.reflect.InvocationTargetException e) {
				// Unwraps what the action threw, so callers see the original RuntimeException or
				// Error rather than the reflection wrapper.
				if (e.getTargetException() instanceof RuntimeException)
					throw (RuntimeException) e.getTargetException();
				throw (Error) e.getTargetException();
			}
		} else {
			return action.run();
		}
	}

	private static final Method sDoPrivilegedMethod = getDoPrivileged();

	private static Method getDoPrivileged() {
		if (System.getSecurityManager() != null) {
			try {
				final Class accessController  = Class.forName("java.security.AccessController");
				final Class privilegedAction  = Class.forName("java.security.PrivilegedAction");
				
				// The reflective lookup itself runs privileged, and any failure yields null, which
				// sends later calls down the direct path.
				return (Method) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						try {
							return accessController.getDeclaredMethod("doPrivileged", new Class[] { privilegedAction });
						} catch(Throwable t) { return null; }
					}
				});
			} catch(Throwable t) { return null; }
		} else {
			return null;
		}
	}
	
	/**
	 * Adapter that lets a package action go where java.security.PrivilegedAction is required.
	 */
	static class MyPrivilegedAction implements PrivilegedAction {
		private final JDPrivilegedAction action;
		MyPrivilegedAction(JDPrivilegedAction action) 	{ this.action = action; }
		public Object run() 							{ return action.run(); }
	}
}
