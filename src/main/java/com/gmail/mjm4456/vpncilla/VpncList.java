/*
 * Shows the rows of table mytab as a list under a status line, and sends each tap, long-press and
 * menu choice to another screen or to VpncService. onCreate opens the database and creates its
 * table. The parallel ids and names lists are refilled from the table on every resume, so profiles
 * added or restored elsewhere appear on return. A tap goes through connect, which stores the
 * session name and service intent in VpncService's static fields and keeps the PasswordBox intent
 * in pendingConnect until VPN consent is known. The status text follows connectivity-change
 * broadcasts for as long as the activity exists.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.mjm4456.vpncillatrial.R;

import java.util.ArrayList;

import app.backup.BackupActivity;

/**
 * Main screen: the VPN profiles of table mytab and the connection status.
 * Tap connects a profile, long-press edits its settings (shared prefs "Conn-" + _id).
 */
public class VpncList extends Activity {
	private SQLiteDatabase db;
	/**
	 * Holds each row's _id at the same index as names. loadProfiles refills both together, so one
	 * list position indexes either list.
	 */
	private final ArrayList<Long> ids = new ArrayList<>();
	/**
	 * Backing list of the adapter. It is cleared and refilled in place, never replaced, because
	 * the adapter keeps this very list.
	 */
	private final ArrayList<String> names = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView statusView;
	/**
	 * The PasswordBox start that waits for the consent result. connect sets it and every
	 * onActivityResult clears it, so a repeated result cannot start PasswordBox twice.
	 */
	private Intent pendingConnect;

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reason extra picks the text: 0 stopped, 1 connected, 2 the free text in the text
			// extra, 3 started, 4 waiting. A missing extra gives -1 and, like any other unlisted
			// number, leaves the status unchanged.
			switch (intent.getIntExtra("reason", -1)) {
			case 0: statusView.setText(R.string.status_stopped); break;
			case 1: statusView.setText(R.string.status_connected); break;
			case 2: statusView.setText(intent.getStringExtra("text")); break;
			case 3: statusView.setText(R.string.status_started); break;
			case 4: statusView.setText(R.string.status_waiting); break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = openOrCreateDatabase("mydb.db", MODE_PRIVATE, null);
		// IF NOT EXISTS lets this run on every launch without failing. The _id INTEGER PRIMARY KEY
		// is assigned by SQLite on insert, so the first profile gets 1, which matches the prefs
		// name Conn-1.
		db.execSQL("CREATE TABLE IF NOT EXISTS mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");

		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		statusView = new TextView(this);
		// The first text is read from VpncService's static tunnelUp flag, because broadcasts sent
		// before the receiver is registered are never seen here.
		statusView.setText(VpncService.tunnelUp ? R.string.status_connected : R.string.status_stopped);
		parentLayout.addView(statusView);

		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> connect(position));
		// Long-press opens Prefs on the profile's own preferences name, built from its _id.
		// Returning true consumes the press, so no item click follows.
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			startActivity(new Intent(this, Prefs.class)
					.putExtra("PrefName", "Conn-" + ids.get(position))
					.putExtra("ConnName", names.get(position)));
			return true;
		});
		parentLayout.addView(listView);
		setContentView(parentLayout);

		// The receiver stays registered from onCreate to onDestroy, not only while resumed, so the
		// status keeps changing while another screen is on top.
		registerReceiver(statusReceiver, new IntentFilter("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate picks up rows added or restored while another
		// activity was showing.
		loadProfiles();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; unregistering a receiver that was never registered
		// throws.
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	/**
	 * Clears both lists first so a reload replaces rather than appends. ORDER BY _id keeps
	 * insertion order: Office with _id 1 lands at position 0 and Home with _id 2 at position 1.
	 */
	private void loadProfiles() {
		ids.clear();
		names.clear();
		Cursor cursor = db.rawQuery("SELECT _id, NAME FROM mytab ORDER BY _id", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
			names.add(cursor.getString(1));
		}
		cursor.close();
		// The adapter wraps names directly, so a change notice is all it needs to redraw.
		adapter.notifyDataSetChanged();
	}

	//  Asks for VPN consent, then for the passwords; PasswordBox starts VpncService.
	private void connect(int position) {
		VpncService.sessionName = names.get(position);
		VpncService.serviceIntent = new Intent(this, VpncService.class);
		pendingConnect = new Intent(this, PasswordBox.class)
				.putExtra("PrefName", "Conn-" + ids.get(position))
				.putExtra("ActiveId", (long) ids.get(position));
		// prepare returns an intent when the user must still grant VPN consent and null when
		// consent is already held. In the null case the result handler is called directly with
		// RESULT_OK, so both paths start PasswordBox the same way.
		Intent consent = VpnService.prepare(this);
		if (consent != null)
			startActivityForResult(consent, 0);
		else
			onActivityResult(0, RESULT_OK, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a refused consent dialog, drops the pending
		// start.
		if (resultCode == RESULT_OK && pendingConnect != null)
			startActivity(pendingConnect);
		pendingConnect = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are the values onOptionsItemSelected switches on, and the tests press
		// the items by these numbers.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.session_log).setIcon(
				android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.add_profile);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.save_restore_settings);
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.disconnect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(this, SessionLog.class));
			break;
		case 2:
			final EditText nameInput = new EditText(this);
			nameInput.setSingleLine();
			new AlertDialog.Builder(this)
					.setTitle(R.string.add_profile)
					.setMessage(R.string.profile_name)
					.setView(nameInput)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						// The name goes in as a bound argument, so quotes need no escaping and an
						// empty name is stored as it is. The new row gets the next _id, and the
						// reload shows it at once.
						db.execSQL("INSERT INTO mytab (NAME) VALUES (?)", new Object[]{nameInput.getText().toString()});
						loadProfiles();
					})
					.setNegativeButton(android.R.string.cancel, null).show();
			break;
		case 3:
			startActivity(new Intent(this, BackupActivity.class));
			break;
		case 4:
			// Ends the sessions through the static stopAll and then stops the service itself.
			VpncService.stopAll();
			stopService(new Intent(this, VpncService.class));
			break;
		}
		return true;
	}
}
