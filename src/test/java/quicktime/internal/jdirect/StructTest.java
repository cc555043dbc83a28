/*
 * Checks that Struct classes backed by Java arrays of each primitive type behave as one block of
 * bytes in the machine's byte order. After each write, the test compares the struct with a
 * native-order ByteBuffer and reads the value back. Other tests cover block copies, bounds checks
 * in ArrayCopy, and StringUtil's C, Pascal and CF strings.
 */
package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class StructTest {
	/**
	 * 24 is a multiple of 8, so each array holds whole elements: for example, 3 longs, 6 ints or
	 * 12 chars.
	 */
	static final int SIZE = 24;

	static Struct[] arrayStructs() {
		return new Struct[] { new ByteArrayStruct(SIZE) {}, new CharArrayStruct(SIZE), new ShortArrayStruct(SIZE),
			new IntArrayStruct(SIZE), new FloatArrayStruct(SIZE), new LongArrayStruct(SIZE), new DoubleArrayStruct(SIZE) };
	}

	/** Writes each type at offset off of s and of ref, a buffer in the machine's byte order; both must hold the same bytes. */
	static void writeEveryType(Struct s, ByteBuffer ref, int off) {
		String at = s.getClass().getName() + " at " + off;
		// Adding off makes each offset write a different value; for example, off 3 ends in 0x14.
		long bits = 0x8877665544332211L + off;
		// Each later write overwrites part of the earlier ones, so matches also checks that the
		// neighbouring bytes stayed the same.
		s.setLongAt(off, bits);			ref.putLong(off, bits);			matches(s, ref, at);	assertEquals(at, bits, s.getLongAt(off));
		s.setDoubleAt(off, -1.5 * off);	ref.putDouble(off, -1.5 * off);	matches(s, ref, at);	assertEquals(at, -1.5 * off, s.getDoubleAt(off), 0);
		s.setIntAt(off, (int) bits);	ref.putInt(off, (int) bits);	matches(s, ref, at);	assertEquals(at, (int) bits, s.getIntAt(off));
		s.setFloatAt(off, 2.5f * off);	ref.putFloat(off, 2.5f * off);	matches(s, ref, at);	assertEquals(at, 2.5f * off, s.getFloatAt(off), 0);
		s.setShortAt(off, (short) -off);	ref.putShort(off, (short) -off);	matches(s, ref, at);	assertEquals(at, -off, s.getShortAt(off));
		// The char goes at off + 1, so it lands on odd offsets when off is even.
		s.setCharAt(off + 1, (char) (0xFE00 + off));	ref.putChar(off + 1, (char) (0xFE00 + off));	matches(s, ref, at);
		assertEquals(at, 0xFE00 + off, s.getCharAt(off + 1));
		s.setByteAt(off, (byte) (0x80 | off));	ref.put(off, (byte) (0x80 | off));	matches(s, ref, at);	assertEquals(at, (byte) (0x80 | off), s.getByteAt(off));
		// true is expected to be stored as the byte 1.
		s.setBooleanAt(off + 3, true);	ref.put(off + 3, (byte) 1);	matches(s, ref, at);	assertTrue(at, s.getBooleanAt(off + 3));
	}

	static void matches(Struct s, ByteBuffer ref, String at) {
		// The struct's whole content is compared first, and then each byte through getByteAt.
		assertArrayEquals(at, ref.array(), s.getBytes());
		for (int i = 0; i < ref.capacity(); i++)
			assertEquals(at + ", byte " + i, ref.get(i), s.getByteAt(i));
	}

	@Test public void everyTypeAtEveryOffsetReadsBackInTheMachinesByteOrder() {
		for (Struct s : arrayStructs()) {
			ByteBuffer ref = ByteBuffer.allocate(SIZE).order(ByteOrder.nativeOrder());
			// Every offset from 0 to 16 is tried, so a long at 16 ends exactly at byte 24.
			for (int off = 0; off <= SIZE - 8; off++)
				writeEveryType(s, ref, off);
		}
	}

	@Test public void blockCopiesAgreeWithTheValues() {
		// The source holds 11 bytes, which is not a multiple of any element size, so the copies at
		// offsets 3 and 12 start and end inside elements.
		byte[] source = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -11 };
		ByteArrayStruct src = new ByteArrayStruct(source.length) {};
		src.setBytesAt(0, source);
		for (Struct s : arrayStructs()) {
			s.setBytesAt(3, source);
			assertArrayEquals(source, s.getBytesAt(3, source.length));
			// The int at 5 spans bytes 5 to 8 of the copied data, which checks element reads
			// against the raw bytes in native order.
			assertEquals(ByteBuffer.wrap(s.getBytes()).order(ByteOrder.nativeOrder()).getInt(5), s.getIntAt(5));
			s.setStructAt(12, src);
			assertArrayEquals(source, s.getBytesAt(12, source.length));
		}
	}

	@Test public void copiesOutsideAnArrayThrow() {
		// Offsets and lengths count bytes, and int[2] holds 8 of them, so a negative offset, 0 +
		// 9, 6 + 3 and a negative length must all throw.
		int[][] cases = { { -1, 4 }, { 0, 9 }, { 6, 3 }, { 0, -1 } };
		for (int[] c : cases) {
			try {
				ArrayCopy.copyArrayToArray(new int[2], c[0], new byte[16], 0, c[1]);
				fail("offset " + c[0] + ", length " + c[1]);
			} catch (ArrayIndexOutOfBoundsException expected) {
			}
		}
		try {
			// The struct holds 8 bytes, and 4 + 8 = 12 runs past them.
			new LongArrayStruct(8).getBytesAt(4, 8);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test public void cStrings() {
		// toCString appends a 0. fromCString stops at the first 0, or at the array's end when
		// there is none.
		assertArrayEquals(new byte[] { 'a', 'b', 0 }, StringUtil.toCString("ab"));
		assertEquals("ab", StringUtil.fromCString(new byte[] { 'a', 'b', 0, 'c' }));
		assertEquals("abc", StringUtil.fromCString(new byte[] { 'a', 'b', 'c' }));
	}

	@Test public void pascalStringsAreCutAt255Bytes() {
		assertEquals("ab", StringUtil.fromPascalString(StringUtil.toPascalString("ab")));
		StringBuilder text = new StringBuilder();
		while (text.length() < 300)
			text.append("0123456789");
		// A Pascal string is a length byte plus at most 255 bytes, so 300 characters give 256
		// bytes and read back as the first 255.
		byte[] pascal = StringUtil.toPascalString(text.toString());
		assertEquals(256, pascal.length);
		assertEquals(text.substring(0, 255), StringUtil.fromPascalString(pascal));
	}

	@Test public void cfStringsRoundTrip() {
		// Besides ASCII, the text has Latin-1 letters, a character beyond Latin-1 and a surrogate
		// pair, which must all round-trip.
		String text = "Gr\u00fc\u00dfe \u2603 \ud83d\ude00";
		int ref = StringUtil.toCFString(text);
		assertTrue(ref > 0);
		assertEquals(text, StringUtil.fromCFString(ref));
		assertEquals("", StringUtil.fromCFString(StringUtil.toCFString("")));
	}

	@Test public void nonNullArrayGuardsAgainstNull() {
		int[] ints = { 1 };
		// require returns the very array it is given, while assertion throws on null.
		assertSame(ints, NonNullArray.require(ints));
		try {
			NonNullArray.assertion((double[]) null);
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
