/*
 * Checks the Linker in a JVM reporting Windows, where the library field is JDirect_Windows and
 * holds a plain path with no prefix. The tests cover a call and the error messages that name the
 * DLL.
 */
package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import org.junit.Test;

/** Runs in a JVM started with os.name "Windows XP". */
public class WindowsLinkerTest {
	static class Dll {
		static final String JDirect_Windows = LinkerTest.LIB;
		static Object linker = new Linker(Dll.class);
		static native int jd_int(int i);
		static native int jd_absent();
	}
	static class NoDll {
		static final String JDirect_Windows = "/nonexistent/nothing.dll";
		static Object linker = new Linker(NoDll.class);
		static native int jd_int(int i);
	}

	@Test public void linksFunctionsOfDlls() {
		assertEquals(-7, Dll.jd_int(7));
	}

	@Test public void linkageErrorsNameTheDll() {
		// Unlike the dylib case, the expected message uses the path as given, not a canonical one.
		LinkerTest.assertLinkageError("\"jd_absent\" not found in DLL(s) named: " + LinkerTest.LIB, () -> Dll.jd_absent());
		LinkerTest.assertLinkageError("unable to load DLL(s) named: /nonexistent/nothing.dll", () -> NoDll.jd_int(1));
	}
}
