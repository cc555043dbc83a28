/*
 * Tests that a Linker, created by a class's static initializer, binds that class's static native
 * methods to C functions of the library named in a JDirect_MacOSX field, which carries a "dylib:"
 * or "bundle:" prefix. Every library path builds on the jdtest.library system property. Each
 * nested class sets up one case: calls with every primitive type, arrays and direct buffers,
 * structs over native memory, the field found in other places, a lock held around calls,
 * diagnostics on System.err, linkage errors, and finalize releasing the links. Since a class's
 * static initializer runs on its first use, most classes link when their first native method is
 * called.
 */
package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;

public class LinkerTest {
	static final String LIB = System.getProperty("jdtest.library");

	/**
	 * The expected values in the tests show what each C function does to its argument: for
	 * example, jd_int negates it and jd_long triples it.
	 */
	static class Lib {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		static Object linker = new Linker(Lib.class);
		static native boolean jd_not(boolean z);
		static native byte jd_byte(byte b);
		static native char jd_char(char c);
		static native short jd_short(short s);
		static native int jd_int(int i);
		static native long jd_long(long j);
		static native float jd_float(float f);
		static native double jd_sum(boolean z, byte b, char c, short s, int i, long j, float f, double d);
		static native void jd_fill(int[] a, int n);
		static native long jd_buffer_sum(ByteBuffer buffer, int n);
		static native int jd_allocate(int size, int handle);
		static native int jd_absent();
	}

	/**
	 * The expected values sit at the ends of their types' ranges (-128, 0xffff, -32768), so a
	 * result widened with the wrong sign fails. In jd_sum, true counts as 1 and the char 0xffff
	 * counts as 65535, not -1, so chars travel unsigned.
	 */
	@Test public void linkedCallsPassAndReturnEveryType() {
		assertTrue(Lib.jd_not(false));
		assertFalse(Lib.jd_not(true));
		assertEquals(-128, Lib.jd_byte((byte) -127));
		assertEquals('\uffff', Lib.jd_char('\ufffe'));
		assertEquals(-32768, Lib.jd_short((short) -16384));
		assertEquals(-5, Lib.jd_int(5));
		// 1L << 40 lies above 32 bits, so the high word must survive both ways.
		assertEquals(3L << 40, Lib.jd_long(1L << 40));
		assertEquals(1.25f, Lib.jd_float(2.5f), 0);
		assertEquals(1 - 2 + 65535 - 4 + 5 + 6000000000L + 0.5 + 0.25,
			Lib.jd_sum(true, (byte) -2, '\uffff', (short) -4, 5, 6000000000L, 0.5f, 0.25), 0);
	}

	@Test public void arraysAndDirectBuffersReachC() {
		int[] squares = new int[5];
		Lib.jd_fill(squares, 5);
		assertArrayEquals(new int[] { 0, 1, 4, 9, 16 }, squares);
		// After put the buffer's position is 4, yet the expected sum 2 = 1 + 2 + 3 - 4 covers all
		// four bytes, so the C side reads from the buffer's start and is told the length by n.
		ByteBuffer buffer = ByteBuffer.allocateDirect(4).put(new byte[] { 1, 2, 3, -4 });
		assertEquals(2, Lib.jd_buffer_sum(buffer, 4));
	}

	/**
	 * The memory comes from the library: the second argument 0 asks for a pointer and 1 for a
	 * handle. Each anonymous subclass supplies the size that the struct needs.
	 */
	@Test public void pointerAndHandleStructsWorkOnNativeMemory() {
		final int size = 24;
		Struct[] structs = { new PointerStruct(Lib.jd_allocate(size, 0)) { public int getSize() { return size; } },
			new HandleStruct(Lib.jd_allocate(size, 1)) { public int getSize() { return size; } } };
		for (Struct s : structs) {
			ByteBuffer ref = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
			// off runs 0, 3, 6, 9, 12, 15. It stops at 16, which is size - 8, so an 8-byte long
			// still fits, and the step of 3 makes most offsets unaligned.
			for (int off = 0; off <= size - 8; off += 3)
				StructTest.writeEveryType(s, ref, off);
			byte[] source = { 9, 8, 7 };
			// Bytes 21 to 23 are the last three of the 24.
			s.setBytesAt(21, source);
			assertArrayEquals(source, s.getBytesAt(21, 3));
		}
		try {
			// 20 + 8 = 28 runs past the 24 bytes, so the read must throw.
			structs[1].getBytesAt(20, 8);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	/**
	 * The next four classes keep the library field outside the class itself: in an interface, in a
	 * superclass, with a "bundle:" prefix, or on a class that is its own Linker.
	 */
	interface LibraryInInterface { String JDirect_MacOSX = "dylib:" + LIB; }
	static class ViaInterface implements LibraryInInterface {
		static Object linker = new Linker(ViaInterface.class);
		static native int jd_int(int i);
	}
	static class Base { static final String JDirect_MacOSX = "dylib:" + LIB; }
	static class ViaSuperclass extends Base {
		static Object linker = new Linker(ViaSuperclass.class);
		static native int jd_int(int i);
	}
	static class ViaBundle {
		static final String JDirect_MacOSX = "bundle:" + bundle();
		static Object linker = new Linker(ViaBundle.class);
		static native int jd_int(int i);
	}
	/**
	 * This class holds both the natives and the library field, and it creates itself with the
	 * no-argument constructor.
	 */
	static class LinkerSubclass extends Linker {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		static Object linker = new LinkerSubclass();
		static native int jd_int(int i);
	}

	/** A bundle folder, Test.bundle, whose executable is Contents/MacOS/Test. */
	static String bundle() {
		// Test.bundle goes in the library's folder, and the library is copied in as its
		// executable.
		File bundle = new File(new File(LIB).getParentFile(), "Test.bundle");
		try {
			new File(bundle, "Contents/MacOS").mkdirs();
			Files.copy(new File(LIB).toPath(), new File(bundle, "Contents/MacOS/Test").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// bundle() runs from a static field initializer, which cannot throw a checked
			// exception, so the IOException is wrapped.
			throw new RuntimeException(e);
		}
		return bundle.getPath();
	}

	/**
	 * Each class gets a different argument, so the negated result shows which class's call came
	 * back.
	 */
	@Test public void librariesAreFoundWhereverTheFieldStands() {
		assertEquals(-1, ViaInterface.jd_int(1));
		assertEquals(-2, ViaSuperclass.jd_int(2));
		assertEquals(-3, jdtest.PackagePrivateField.jd_int(3));
		assertEquals(-4, ViaBundle.jd_int(4));
		assertEquals(-5, LinkerSubclass.jd_int(5));
	}

	/**
	 * MethodClosureTest also uses this lock.
	 */
	static final Object LOCK = new Object();
	/**
	 * The JDirect_Lock_MacOSX field names an object; the test below shows that a call cannot
	 * finish while another thread holds it.
	 */
	static class Locked {
		static final Object JDirect_Lock_MacOSX = LOCK;
		static final String JDirect_MacOSX = "dylib:" + LIB;
		static Object linker = new Linker(Locked.class);
		static native int jd_int(int i);
		static native int jd_call(long closure, int a, int b);
	}

	@Test public void aLockedCallWaitsForItsLock() throws InterruptedException {
		// This first call loads and links the class, so the timed wait below is spent waiting only
		// on the lock.
		assertEquals(0, Locked.jd_int(0));
		Thread caller = new Thread() { public void run() { Locked.jd_int(1); } };
		synchronized (LOCK) {
			caller.start();
			// If the caller is still alive after 300 ms, it is blocked. Leaving the synchronized
			// block frees it, and the untimed join then waits for it to finish.
			caller.join(300);
			assertTrue(caller.isAlive());
		}
		caller.join();
	}

	static class Logged {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		/**
		 * The field stays null so that the test can create the Linker inside errorOutput, after
		 * logging is turned on, and capture the loading messages.
		 */
		static Object linker;
		static native long jd_long(long j);
	}

	/** What System.err receives while call runs. */
	static String errorOutput(Runnable call) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With autoflush on, every println reaches the captured stream at once.
		System.setErr(new PrintStream(out, true));
		try {
			call.run();
		} finally {
			// Restoring in finally keeps System.err from staying redirected for later tests when
			// an assertion inside call fails.
			System.setErr(err);
		}
		return out.toString();
	}

	@Test public void diagnosticsFollowTheirSettings() {
		Linker.logInvocations(Logged.class.getName());
		Linker.logLoading(Logged.class.getName());
		String output = errorOutput(() -> {
			Logged.linker = new Linker(Logged.class);
			assertEquals(6, Logged.jd_long(2));
		});
		assertTrue(output, output.contains("JDirect: Linking class " + Logged.class.getName()));
		assertTrue(output, output.contains("JDirect: calling " + Logged.class.getName() + ".jd_long"));
		assertTrue(output, output.contains("JDirect: created thunk for ~(J)J"));
		// set by the build: -Djdirect.verbose.invocation=jdtest.* and JDIRECT_VERBOSE_ALLOCATION
		output = errorOutput(() -> jdtest.PackagePrivateField.jd_int(1));
		assertTrue(output, output.contains("JDirect: calling jdtest.PackagePrivateField.jd_int"));
	}

	static class Missing {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		static Object linker = new Linker(Missing.class);
		static native int jd_absent();
	}
	static class NotLoading {
		static final String JDirect_MacOSX = "dylib:/nonexistent/libnothing.so";
		static Object linker = new Linker(NotLoading.class);
		static native int jd_int(int i);
	}
	static class Illegal {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		static Object linker = new Linker(Illegal.class);
		static native int[] arrayResult();
		static native Object objectResult();
		static native int booleans(boolean[] z);
		static native int string(String s);
		native int instance();
	}

	/**
	 * Passes when call throws any LinkageError whose message contains message;
	 * UnsatisfiedLinkError is one such subclass. fail throws an AssertionError, which is not a
	 * LinkageError, so it escapes the catch.
	 */
	static void assertLinkageError(String message, Runnable call) {
		try {
			call.run();
			fail("no LinkageError");
		} catch (LinkageError e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test public void linkageErrorsSayWhatWentWrong() throws IOException {
		// The expected message names the library by its canonical path.
		final String lib = new File(LIB).getCanonicalPath();
		assertLinkageError("\"jd_absent\" not found in library(s): " + lib, () -> Missing.jd_absent());
		assertLinkageError("unable to load library(s): /nonexistent/libnothing.so", () -> NotLoading.jd_int(1));
		assertLinkageError("array return types", () -> Illegal.arrayResult());
		assertLinkageError("Object return types", () -> Illegal.objectResult());
		assertLinkageError("boolean array parameters", () -> Illegal.booleans(null));
		assertLinkageError("java.lang.String", () -> Illegal.string(""));
		assertLinkageError("must be static", () -> new Illegal().instance());
	}

	static class Disposed {
		static final String JDirect_MacOSX = "dylib:" + LIB;
		/**
		 * Typed as Linker, not Object, so that the test can call finalize on it.
		 */
		static Linker linker = new Linker(Disposed.class);
		static native int jd_int(int i);
	}

	@Test public void finalizeReleasesTheLinkage() {
		assertEquals(-1, Disposed.jd_int(1));
		// Once the links are released, the next call must throw UnsatisfiedLinkError rather than
		// reach C.
		Disposed.linker.finalize();
		try {
			Disposed.jd_int(1);
			fail();
		} catch (UnsatisfiedLinkError expected) {
		}
	}
}
