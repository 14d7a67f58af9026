/*
 * Edits one VPN profile's settings, stored in the shared preferences file named by the PrefName
 * extra, with the ConnName extra shown in the title. The two secret fields are masked whenever
 * they hold a value, a menu item opens an HTML help dialog, and Back opens VpncList.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.gmail.mjm4456.vpncillatrial.R;

public class Prefs extends PreferenceActivity {
	/**
	 * Installs a change listener that masks the field's edit box when the new value is non-empty
	 * and shows plain text when it is null or empty. It then calls that listener once with the
	 * current text, so the mask already matches the stored value before any edit.
	 */
	void maskPasswordField(String prefName) {
		EditTextPreference etp = ((EditTextPreference)findPreference(prefName));

		etp.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
		  		public boolean onPreferenceChange(Preference etp, Object newvalue) {
			     		((EditTextPreference)etp).getEditText().setTransformationMethod(
						(newvalue != null) && !((String)newvalue).isEmpty()
						? PasswordTransformationMethod.getInstance()
						: HideReturnsTransformationMethod.getInstance());
			     		// Returning true lets the new value be saved.
			     		return true;
		  		}
			});
		etp.getOnPreferenceChangeListener().onPreferenceChange(etp, etp.getText());
	}

	@Override
	public void onBackPressed() {
		Intent x = new Intent(this, VpncList.class);
		startActivity(x);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String prefName = extras.getString("PrefName");
		// Must come before addPreferencesFromResource; otherwise the inflated preferences would
		// bind to the default file instead of this profile's.
		getPreferenceManager().setSharedPreferencesName(prefName);
		addPreferencesFromResource(R.xml.preferences);
		setTitle(String.format(getString(R.string.vpn_profile_1s), extras.getString("ConnName")));
		maskPasswordField("IPSecSecret");
		maskPasswordField("XAuthPassword");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE,1,Menu.NONE,"FAQ & Help").setIcon(
			android.R.drawable.ic_menu_help).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
		);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SpannableString HelpText;
		// Any selected item shows help, because the item id is not checked. Web URLs in the HTML
		// text are linkified, and LinkMovementMethod makes them clickable.
		HelpText = new SpannableString(Html.fromHtml(getString(R.string.help)));
		Linkify.addLinks(HelpText, Linkify.WEB_URLS);
		TextView helpView=new TextView(this);
		helpView.setText(HelpText);
		helpView.setMovementMethod(LinkMovementMethod.getInstance());
		new AlertDialog.Builder(this).setView(helpView).setTitle("VpnCilla - Help & FAQ").show();
		return true;
	}

	@Override
	public void onUserLeaveHint() {
		finish();
	}
}
