package quicktime.internal.jdirect;

import static org.junit.Assert.*;

import java.security.Permission;
import org.junit.Test;

/** Runs in a JVM of its own, started with os.name "Mac OS X" and java.security.manager=allow. */
public class SecurityManagerTest {
	@Test public void aRefusedPermissionReachesTheCaller() {
		// The security manager stays installed for the rest of this JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
				if (perm.getName().startsWith("jdirect."))
					throw new SecurityException("refused " + perm.getName());
			}
		});
		try {
			new Linker(SecurityManagerTest.class);
			fail();
		} catch (ExceptionInInitializerError e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
		}
	}
}
