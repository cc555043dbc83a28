/*
 * Wraps an int value naming native data that this class never reads through; two wrappers are
 * equal exactly when their ints match.
 */
package quicktime.internal.jdirect;

public class OpaqueStruct {
	protected int opaquePointer;

	public OpaqueStruct(int opaquePointer) {
		this.opaquePointer = opaquePointer;
	}

	public final int getPointer() {
		return opaquePointer;
	}

	public boolean equals(Object anObject) {
		if (this == anObject) return true;
		if ((anObject != null) && (anObject instanceof OpaqueStruct)) {
			OpaqueStruct anOpaque = (OpaqueStruct)anObject;
			return (opaquePointer == anOpaque.opaquePointer);
		}
		return false;
	}
}
