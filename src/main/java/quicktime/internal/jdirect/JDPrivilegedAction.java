/*
 * Callback that JDAccessController.doPrivileged runs, returning its result or null.
 */
package quicktime.internal.jdirect;

interface
JDPrivilegedAction {
	Object run();
}
