/*
 * Each instance registers a linkage for a target class through LinkageFactory and keeps only the
 * returned index, releasing it in finalize. The constructors without a class argument use the
 * runtime class of this, so a subclass links itself. The static fields and methods pass logging
 * settings to Logger.
 */
package quicktime.internal.jdirect;

public class
Linker
{
		private final int		linkageIndex;

		public Linker(final Class target) {
			linkageIndex = LinkageFactory.create(target, 0);	// if not specified, set threadID to sentinel value of 0
		}
		
		public Linker(Class target, long macThreadID) {
			linkageIndex = LinkageFactory.create(target, macThreadID);
		}
		
		/**
		 * this.getClass() yields the subclass being constructed, not Linker.
		 */
		public Linker()
		{
			linkageIndex = LinkageFactory.create(this.getClass(), 0);	// if not specified, set threadID to sentinel value of 0
		}

		public Linker(long macThreadID)
		{
			linkageIndex = LinkageFactory.create(this.getClass(), macThreadID);
		}
		
		public Linker(boolean ignoreLock)
		{
			this();
		}

    public static boolean	logAllocations = Logger.initialLogAllocations();
    public static boolean	verbose;

    public static void		logLoading		(String classes) { Logger.logLoading(classes); }
    public static void		logInvocations	(String classes) { Logger.logInvocations(classes); }

    public void finalize()
    {
        // Runs when the collector finalizes this Linker, freeing its jump table and any lock
        // reference through Linkage.dispose.
        LinkageFactory.dispose(this.linkageIndex);
    }
}
