/*
 * Collects, by reflection, the values of two named static fields from a class, from each
 * superclass below Linker, MethodClosure or Object, and from every interface those classes
 * implement. String values of the library field are appended to a list in walk order, while only
 * the first lock field value found is kept. The scan runs once, inside the constructor, under
 * JDAccessController's privileged wrapper; getLibraries and getLock then return the results. Field
 * reads that reflection refuses fall back to native getters, so the JNI library is loaded when the
 * class initializes.
 */
package quicktime.internal.jdirect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

class
FieldScanner {
	
	// Classes at which the walk up the inheritance chain stops.
	private final static Class kClosureClass	= MethodClosure.class;
	private final static Class kLinkerClass		= Linker.class;
	private final static Class kObjectClass		= Object.class;

	static {
		// Loads the native library in a privileged block before any instance can reach
		// getStringFromField or getObjectFromField.
		JDAccessController.doPrivileged(
		new JDPrivilegedAction() {
			public Object run() {
					LinkerAbstract.loadJNILibrary();
					return null;
			}
		});
	}
	
	/**
	 * Library names in discovery order: a class, then its interfaces depth-first, then its
	 * superclass; equal strings found on different types are all kept.
	 */
	private Vector libraries = new Vector();
	/**
	 * Stays null when no scanned type declares the lock field, or when targetClass is null.
	 */
	private Object lock;
	/**
	 * Interfaces already visited, so an interface reached through several classes or
	 * superinterfaces is scanned once; classes in the superclass chain are not recorded here.
	 */
	private Vector classes = new Vector();
	
	/**
	 * All the work happens here; a null targetClass leaves the library list empty and the lock
	 * null.
	 */
	public FieldScanner(final Class targetClass, final String libraryStringName, final String lockStringName, final boolean verbose) {
		if (targetClass != null) {
			JDAccessController.doPrivileged(
			new JDPrivilegedAction() {
				public Object	run() {
						walkInheritanceChain(targetClass, libraryStringName, lockStringName, verbose);
						return null;
				}
			});
		}
	}
	
	public Vector						getLibraries() 									{ return libraries; }
	public Object						getLock() 									{ return lock; }
	
	private void walkInheritanceChain(Class targetClass, String libraryStringName, String lockStringName, boolean verbose) {
				Class classWalker = targetClass;
			
			while(true) {
				// Checked before scanning, so the stopping classes contribute nothing; for C
				// extends B extends Linker, only C and B and their interfaces are scanned.
				if (classWalker == kLinkerClass || classWalker == kClosureClass || classWalker == kObjectClass) break;
				
				accumulateFieldValues(classWalker, libraryStringName, lockStringName, verbose);
				// A class's interfaces are scanned right after it and before its superclass, which
				// fixes the order of the libraries list and which lock is kept.
				accumulateFieldValues(classWalker.getInterfaces(), libraryStringName, lockStringName, verbose);
				classWalker = classWalker.getSuperclass();
			}
	}
	
	/**
	 * Reads a static String field; Field.get ignores its object argument for a static field, so
	 * passing cls works. When reflection denies access, the native getter supplies the value. A
	 * null or non-String value prints a message and throws IllegalArgumentException.
	 */
	protected static String getStaticFieldStringValue(Class cls, Field field) {
		Object value = null;
		
		try { value = field.get(cls); }
		catch(IllegalAccessException e) { value = FieldScanner.getStringFromField(cls, field, field.getName()); }
		
		if (value == null) {
			System.err.println("JDIRECT WARNING: " + cls + "." + field.getName() + " is null");
			throw new IllegalArgumentException("field is null");
		}
		else if (value instanceof String) {
			return (String) value;
		} else {
			System.err.println("JDIRECT ERROR: " + cls + "." + field.getName() + " does not contain a String");
			throw new IllegalArgumentException("field is not of type String");
		}
	}
	
	protected static Object getStaticFieldObjectValue(Class cls, Field field) {
		Object value = null;
		
		// Primitive fields are rejected first, because Field.get would box them into a non-null
		// wrapper that would otherwise pass as a lock.
		if (field.getType().isPrimitive()) {
			System.err.println("JDIRECT ERROR: " + cls + "." + field.getName() + " is not of type Object");
			throw new IllegalArgumentException("field is not an Object");
		}
		
		try { value = field.get(cls); }
		catch(IllegalAccessException e) { value = FieldScanner.getObjectFromField(cls, field, field.getName()); }

		if (value == null) {
			System.err.println("JDIRECT WARNING: " + cls + "." + field.getName() + " is null");
			throw new IllegalArgumentException("field is null");
		} else {
			return value;
		}
	}
	
	/**
	 * A failure on one class never stops the walk: every exception, including the
	 * IllegalArgumentException thrown below for a non-static field, is caught here and reported
	 * only in verbose mode, although the ERROR and WARNING lines print regardless.
	 */
	private void accumulateFieldValues(Class cls, String libraryStringName, String lockStringName, boolean verbose) {
		if (libraryStringName != null) {
			try {
				Field f = cls.getDeclaredField(libraryStringName);
				if ((f.getModifiers() & Modifier.STATIC) == 0) {
					System.err.println("JDIRECT ERROR: " + cls + "." + libraryStringName + " is not static");
					throw new IllegalArgumentException("field is not static");
				}
				String value = getStaticFieldStringValue(cls, f);

				libraries.addElement(value);
				if (verbose) System.err.println("           " + cls + ": found " + libraryStringName + " = \"" + value + "\"");
			} catch(NoSuchFieldException ex) {
				if (verbose) System.err.println("           " + cls + ": does not have String field " + libraryStringName);
			} catch(Throwable t) {
				if (verbose) System.err.println("           " + cls + ": exception accessing " + libraryStringName + ": " + t);
			}
		}

		if (lockStringName != null) {
			try {
				Field f = cls.getDeclaredField(lockStringName);
				if ((f.getModifiers() & Modifier.STATIC) == 0) {
					System.err.println("JDIRECT ERROR: " + cls + "." + lockStringName + " is not static");
					throw new IllegalArgumentException("field is not static");
				}
				Object obj = getStaticFieldObjectValue(cls, f);
				
				// The first lock found is kept; because the walk starts at the target class, a
				// subclass's lock takes precedence over one declared higher up.
				if (lock == null) lock = obj;
				if (verbose) System.err.println("           " + cls + ": found " + lockStringName + " = \"" + obj + "\"");
			}
			catch(NoSuchFieldException ex) {
				if (verbose) System.err.println("           " + cls + ": does not have Object field " + lockStringName);
			}
			catch(Throwable t) {
				if (verbose) System.err.println("           " + cls + ": exception accessing " + lockStringName + ": " + t);
			}
		}
	}

	/**
	 * Unlike the class version, no static check is made, since interface fields are always static
	 * by the language rules.
	 */
	private void accumulateFieldValues(Class[] interfaces, String libraryStringName, String lockStringName, boolean verbose) {
		for(int i=0;i<interfaces.length;i++) {
			Class anInterface = interfaces[i];
			
			// Skipping visited interfaces also stops recursion through shared superinterfaces from
			// repeating work.
			if (classes.contains(anInterface)) continue;
			
			classes.addElement(anInterface);
			
			if (libraryStringName != null) {
				try {
					Field f = anInterface.getDeclaredField(libraryStringName);
					String value = getStaticFieldStringValue(anInterface, f);
	
					libraries.addElement(value);
					if (verbose) System.err.println("           " + anInterface + ": found " + libraryStringName + " = \"" + value + "\"");
				} catch(NoSuchFieldException ex) {
					if (verbose) System.err.println("           " + anInterface + ": does not have String field " + libraryStringName);
				} catch(Throwable t) {
					if (verbose) System.err.println("           " + anInterface + ": exception accessing " + libraryStringName + ": " + t);
				}
			}

			if (lockStringName != null) {
				try {
					Field f = anInterface.getDeclaredField(lockStringName);
					Object obj = getStaticFieldObjectValue(anInterface, f);
					
					if (lock == null) lock = obj;
					if (verbose) System.err.println("           " + anInterface + ": found " + lockStringName + " = \"" + obj + "\"");
				}
				catch(NoSuchFieldException ex) {
					if (verbose) System.err.println("           " + anInterface + ": does not have String field " + lockStringName);
				}
				catch(Throwable t) {
					if (verbose) System.err.println("           " + anInterface + ": exception accessing " + lockStringName + ": " + t);
				}
			}
			
			// Recurses into superinterfaces after this interface's own fields, giving a
			// depth-first, pre-order visit.
			accumulateFieldValues(anInterface.getInterfaces(), libraryStringName, lockStringName, verbose);
		}	
	}	

	/**
	 * Fallbacks for when Field.get throws IllegalAccessException; they need the JNI library loaded
	 * by the static initializer.
	 */
	private static native String getStringFromField(Class cls, Field field, String name) throws ExceptionInInitializerError;
	private static native Object getObjectFromField(Class cls, Field field, String name) throws ExceptionInInitializerError;
}
