/*
 * MethodClosure turns a Java instance method, named with a JNI-style signature, into something C
 * can call. getClosure gives it as a long and getProc as an int, and the library's jd_call
 * functions invoke it. The tests cover every primitive argument type, callbacks from threads that
 * Java has not seen, a lock field on a closure subclass, bad signatures, and exceptions thrown in
 * callbacks.
 */
package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import org.junit.Test;

public class MethodClosureTest {
	static class Lib {
		static final String JDirect_MacOSX = "dylib:" + LinkerTest.LIB;
		static Object linker = new Linker(Lib.class);
		static native int jd_call(long closure, int a, int b);
		/**
		 * The int overload takes getProc's value, and the long one takes getClosure's value.
		 */
		static native int jd_call(int proc, int a, int b);
		static native double jd_call_all(long closure);
		static native int jd_call_in_thread(long closure);
	}

	/**
	 * The method is private, yet the closure still reaches it.
	 */
	private int add(int a, int b) { return a + b; }

	@Test public void cCallsTheJavaMethodThroughTheClosure() {
		MethodClosure closure = new MethodClosure(this, "add", "(II)I");
		assertEquals(5, Lib.jd_call(closure.getClosure(), 2, 3));
		assertEquals(7, Lib.jd_call(closure.getProc(), 3, 4));
		closure.dispose();
	}

	double all(boolean z, byte b, char c, short s, int i, long j, float f, double d) {
		return d + f + j + i + s + c + b + (z ? 1 : 0);
	}

	@Test public void everyPrimitiveTypeReachesJava() {
		MethodClosure closure = new MethodClosure(this, "all", "(ZBCSIJFD)D");
		// z true counts as 1, so the expected sum is 1 - 2 + 3 - 4 + 5 + 6000000000 + 0.5 + 0.25.
		assertEquals(1 - 2 + 3 - 4 + 5 + 6000000000L + 0.5 + 0.25, Lib.jd_call_all(closure.getClosure()), 0);
	}

	@Test public void threadsThatJavaHasNotSeenCanCallBack() {
		assertEquals(42, Lib.jd_call_in_thread(new MethodClosure(this, "add", "(II)I").getClosure()));
	}

	static class Target {
		/**
		 * Returns 1 when the callback runs while the thread holds LOCK, and 0 otherwise.
		 */
		int holdsLock(int a, int b) { return Thread.holdsLock(LinkerTest.LOCK) ? 1 : 0; }
	}
	/**
	 * Putting the lock field on the closure class makes the lock be released while the Java method
	 * runs.
	 */
	static class Unlocking extends MethodClosure {
		static final Object JDirect_Lock_MacOSX = LinkerTest.LOCK;
		Unlocking(Object target) { super(target, "holdsLock", "(II)I"); }
	}

	@Test public void aClosureWithTheLockFieldLetsTheLockGoDuringTheCallback() {
		Target target = new Target();
		// A plain closure keeps LOCK held from Locked.jd_call, so the result is 1. Unlocking then
		// yields 0.
		assertEquals(1, LinkerTest.Locked.jd_call(new MethodClosure(target, "holdsLock", "(II)I").getClosure(), 0, 0));
		Linker.logInvocations(Target.class.getName());
		String output = LinkerTest.errorOutput(() -> assertEquals(0, LinkerTest.Locked.jd_call(new Unlocking(target).getClosure(), 0, 0)));
		assertTrue(output, output.contains("JDirect: callback to holdsLock"));
	}

	@Test public void badClosuresFailAtCreation() {
		// These are rejected: an array parameter, an object parameter, V as a parameter, misplaced
		// parentheses, and a missing return type.
		for (String sig : new String[] { "([I)V", "(Ljava/lang/Object;)V", "(VI)I", "(I)(I", "I)(V", "(I)" }) {
			try {
				new MethodClosure(this, "add", sig);
				fail(sig);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			new MethodClosure(null, "add", "(II)I");
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			new MethodClosure(this, "absent", "(II)I");
			fail();
		} catch (NoSuchMethodError expected) {
		}
	}

	int fails(int a, int b) { throw new IllegalStateException("thrown in a callback"); }

	@Test public void anExceptionInTheCallbackStopsAtTheCCaller() {
		// The exception does not reach the Java caller: C gets 0, and the message is printed on
		// System.err.
		String output = LinkerTest.errorOutput(() -> assertEquals(0, Lib.jd_call(new MethodClosure(this, "fails", "(II)I").getClosure(), 1, 2)));
		assertTrue(output, output.contains("thrown in a callback"));
	}
}
