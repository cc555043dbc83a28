/*
 * Checks the Linker in a JVM that reports classic Mac OS on PowerPC, where the library field is
 * JDirect_MacOS and names a fragment with a "cfm:" or "cfmpriv:" prefix. The tests cover shared
 * and private copies of one fragment, and error messages that name the fragment.
 */
package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import org.junit.Test;

/** Runs in a JVM started with os.name "Mac OS" and os.arch "PowerPC". */
public class MacOSLinkerTest {
	static class Shared {
		static final String JDirect_MacOS = "cfm:" + LinkerTest.LIB;
		static Object linker = new Linker(Shared.class);
		static native int jd_count();
		static native int jd_absent();
	}
	static class Private {
		static final String JDirect_MacOS = "cfmpriv:" + LinkerTest.LIB;
		static Object linker = new Linker(Private.class);
		static native int jd_count();
	}
	static class NoFragment {
		static final String JDirect_MacOS = "cfm:/nonexistent/nothing";
		static Object linker = new Linker(NoFragment.class);
		static native int jd_count();
	}

	/**
	 * Shared's count goes 1, 2 and then 3 after Private's call, so Private's 1 came from a copy
	 * with separate globals. The order of the calls is part of the check.
	 */
	@Test public void aPrivateCopyKeepsItsOwnGlobals() {
		assertEquals(1, Shared.jd_count());
		assertEquals(2, Shared.jd_count());
		assertEquals(1, Private.jd_count());
		assertEquals(3, Shared.jd_count());
	}

	@Test public void linkageErrorsNameTheFragment() {
		LinkerTest.assertLinkageError("\"jd_absent\" not found in fragment(s) named: " + LinkerTest.LIB, () -> Shared.jd_absent());
		LinkerTest.assertLinkageError("unable to load fragments named(s): /nonexistent/nothing", () -> NoFragment.jd_count());
	}
}
