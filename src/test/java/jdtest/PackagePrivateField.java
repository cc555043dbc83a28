package jdtest;

import quicktime.internal.jdirect.Linker;

/** Its JDirect field is package-private in a package of its own: reflection from JDirect may not read it. */
public class PackagePrivateField {
	/**
	 * The field is package-private in another package, yet linking must still find the library
	 * through it.
	 */
	static final String JDirect_MacOSX = "dylib:" + System.getProperty("jdtest.library");
	static Object linker = new Linker(PackagePrivateField.class);

	public static native int jd_int(int i);
}
