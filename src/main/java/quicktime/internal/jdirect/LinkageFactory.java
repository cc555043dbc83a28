/*
 * Keeps every Linkage in a static list and hands out its position as an int index. Indexes are
 * never reused: dispose nulls a slot instead of removing it, so later indexes stay valid.
 */
package quicktime.internal.jdirect;

import java.util.Vector;

class
LinkageFactory {
	private static Vector sAllLinkages = new Vector();
	
	public synchronized static int create(Class target, long threadID) {
		// Taken before adding, so it equals the new element's position; if link throws, nothing is
		// added and the index stays free.
		final int linkageIndex = sAllLinkages.size();
		
		sAllLinkages.addElement(LinkerAbstract.link(target, linkageIndex, threadID));
		
		return linkageIndex;
	}
	
	public synchronized static void dispose(int linkageIndex) {
		final Linkage linkage = (Linkage) sAllLinkages.elementAt(linkageIndex);
		
		// Cleared before dispose runs, so a second dispose of the same index finds null and does
		// nothing.
		sAllLinkages.setElementAt(null, linkageIndex);

		if (linkage != null) linkage.dispose();
	}

	/**
	 * Not synchronized, unlike create and dispose.
	 */
	static Linkage getLinkage(int index) {
		return (Linkage) sAllLinkages.elementAt(index);
	}
}
