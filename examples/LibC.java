/*
 * Calls libc's strlen, uname and getpid through Java native methods bound by the Linker, printing
 * each result.
 */
import quicktime.internal.jdirect.ByteArrayStruct;
import quicktime.internal.jdirect.Linker;
import quicktime.internal.jdirect.StringUtil;

/** Links three functions of the system's C library through JDirect and prints what they return. */
public class LibC {
	/**
	 * On amd64 the path becomes dylib:/lib/x86_64-linux-gnu/libc.so.6.
	 */
	static final String JDirect_MacOSX = "dylib:/lib/" + System.getProperty("os.arch").replace("amd64", "x86_64") + "-linux-gnu/libc.so.6";
	static Object linker = new Linker(LibC.class);

	static native long strlen(byte[] s);
	static native int uname(byte[] utsname);
	static native int getpid();

	/** struct utsname: six fields of 65 chars. */
	static class Utsname extends ByteArrayStruct {
		/**
		 * Six 65-byte fields make 390 bytes.
		 */
		Utsname() { super(6 * 65); }
		/**
		 * Field 2, for example, starts at byte 130.
		 */
		String field(int index) { return StringUtil.fromCString(getBytesAt(index * 65, 65)); }
	}

	public static void main(String[] args) {
		System.out.println("strlen(\"JDirect\") = " + strlen(StringUtil.toCString("JDirect")));
		Utsname name = new Utsname();
		// In struct utsname, fields 0, 2 and 4 are the system name, release and machine.
		System.out.println("uname() = " + uname(name.getArray()) + ": " + name.field(0) + " " + name.field(2) + " " + name.field(4));
		// Both ids should match, since libc runs inside the JVM's own process.
		System.out.println("getpid() = " + getpid() + " (Java: " + ProcessHandle.current().pid() + ")");
	}
}
