package com.gmail.mjm4456.vpncilla;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.security.Security;

/**
 * The Android host's part for the tests: its BouncyCastle provider, vpnc's folder (stubs/) as
 * nativeLibraryDir, and real drawing (for the screenshot) in the one sandbox that loads the JNI library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTest {
	@Before
	public void host() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("stubs.dir");
	}
}
