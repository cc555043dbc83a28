/*
 * Holds one target class's linkage record: method names and signatures, library info, jump table
 * address, and either a native lock reference or a thread ID. dispose releases the jump table
 * through the platform linker and, when a lock object was given, that lock reference.
 */
package quicktime.internal.jdirect;

class
Linkage {
	final long	jumpTableBase;
	final Object	libInfo;
	final Class 	target;
	/**
	 * Holds a thread ID when no lock was given, otherwise the value from createLockFromObject; a
	 * null lockToHoldDuringCall tells the two apart.
	 */
	final long	lockGlobalRefOrThreadID;
	final Object	lockToHoldDuringCall;
	final String[]	methodNames;
	final String[]	methodSignatures;

	public Linkage(final Class target, final String[] methodNames, final String[] methodSignatures, final Object lock, final Object libInfo, final long mallocedJumpTable, final long threadID) {
		this.target 					= target;
		this.methodNames				= methodNames;
		this.methodSignatures 			= methodSignatures;
		this.lockToHoldDuringCall	 	= lock;
		// Without a lock object the thread ID is stored instead.
		this.lockGlobalRefOrThreadID	= this.lockToHoldDuringCall == null ? threadID : LinkerAbstract.createLockFromObject(this.lockToHoldDuringCall);
		this.libInfo 					= libInfo;
		this.jumpTableBase				= mallocedJumpTable;
	}

	public void dispose() {
		LinkerAbstract.kPlatformLinker.releaseJumpTable(target, jumpTableBase);
		// Only a value made by createLockFromObject is released; a stored thread ID is left alone.
		if (lockToHoldDuringCall != null)
			LinkerAbstract.releaseLockFromObject(lockGlobalRefOrThreadID);
	}
}
