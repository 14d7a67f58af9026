/*
 * Base class for this package's Robolectric tests. Before each test it makes sure the BC provider
 * is registered and points the app's nativeLibraryDir at the folder named by the stubs.dir system
 * property.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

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
		// The provider is added only when it is missing, because several tests share one JVM.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("stubs.dir");
	}

	/** The index-th view of the layout that an activity built in code and set as its content. */
	protected static View contentChild(Activity activity, int index) {
		// The content frame's first child is the activity's root layout. In VpncList, index 0 is
		// the status line and index 1 is the list.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}
}
