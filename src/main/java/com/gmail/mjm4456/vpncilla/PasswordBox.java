/*
 * Asks for the IPsec secret and XAuth password of one VPN profile before connecting. The profile's
 * shared preferences file, named by the PrefName extra, supplies the group and user names for the
 * labels and prefills both fields. Pressing Connect hands the typed values, PrefName and ActiveId
 * to VpncService through startService and closes the screen.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.mjm4456.vpncillatrial.R;

public class PasswordBox extends Activity {
	private String prefName;
	private long activeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context ctxt = getApplicationContext();
		setContentView(R.layout.passwords);

		final EditText secretInput = findViewById(R.id.IPSecSecret);
		final EditText passwordInput = findViewById(R.id.XAuthPassword);
		final Button connectButton = findViewById(R.id.ConnectButton);
		TextView secretLabel = findViewById(R.id.IPSecSecretLabel);
		TextView passwordLabel = findViewById(R.id.XAuthPasswordLabel);
		Bundle extras = getIntent().getExtras();
		prefName = extras.getString("PrefName");
		// ActiveId is not used here; it is only forwarded to VpncService with the connect request.
		activeId = extras.getLong("ActiveId");

		SharedPreferences pref = getApplicationContext().getSharedPreferences(prefName, MODE_PRIVATE);
		// The stored group id and username are put into format strings, and a missing key shows an
		// empty name.
		secretLabel.setText(String.format(getString(R.string.enter_secret_of_group), pref.getString("IPSecId", "")));
		secretInput.setText(pref.getString("IPSecSecret", ""));
		passwordLabel.setText(String.format(getString(R.string.enter_password_of_user), pref.getString("XAuthUsername", "")));
		passwordInput.setText(pref.getString("XAuthPassword", ""));

		connectButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent x = new Intent(ctxt, VpncService.class);
				// Fields are read at click time, so whatever the user typed over the prefilled
				// text is what the service receives.
				x.putExtra("XAuthPassword", ((EditText) findViewById(R.id.XAuthPassword)).getText().toString());
				x.putExtra("IPSecSecret", ((EditText) findViewById(R.id.IPSecSecret)).getText().toString());
				x.putExtra("PrefName", prefName);
				x.putExtra("ActiveId", activeId);
				ctxt.startService(x);
				finish();
			}
		});
	}
}
