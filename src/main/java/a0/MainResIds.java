/*
 * Exposes the three login view ids from the R class as plain constants.
 */
package a0;

import com.gmail.mjm4456.vpncillatrial.R;

public final class MainResIds {
	public static final int firstId = R.id.onFirstLogin;
	public static final int secondId = R.id.onSecondLogin;
	public static final int thirdId = R.id.onThirdLogin;
}
