/*
 * Bound service that answers Messenger requests with the settings of every stored VPN profile. A
 * what=3 message runs collectPrefs, which lists profiles from table mytab of mydb.db and reads
 * each profile's shared-preferences XML. The result goes back to msg.replyTo as a what=3 message
 * carrying parallel prefNames and prefData lists.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import app.backup.VpnLog;

public class SetupdataMessangerService extends Service {
	final Messenger messenger = new Messenger(new PrefsMessageHandler());

	class PrefsMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 3) {
				super.handleMessage(msg);
			} else {
				try {
					Bundle vpnProfilesData = new Bundle();
					collectPrefs(vpnProfilesData);
					Message message = Message.obtain(null, 3);
					message.setData(vpnProfilesData);
					msg.replyTo.send(message);
				} catch (RemoteException e) {
					VpnLog.logDebug("client is dead (ignored)");
				}
			}
		}
	}

	private void collectPrefs(Bundle bd) {
		ArrayList<String> list_of_prefNames = new ArrayList<>();
		ArrayList<String> list_of_prefData = new ArrayList<>();
		SQLiteDatabase sdb = null;

		try {
			String mybase = getDatabasePath("mydb.db").getPath();
			sdb = SQLiteDatabase.openDatabase(mybase, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cr = sdb.query("mytab", new String[]{"_id", "NAME"}, null, null, null, null, null);

			if (cr.getCount() > 0) {
				cr.moveToFirst();

				do {
					// For example, a row with _id 5 and NAME Office reads <files
					// dir>/../shared_prefs/Conn-5.xml.
					String prefFName =
							getFilesDir().getAbsolutePath() + "/../shared_prefs/Conn-" + cr.getInt(0) + ".xml";
					VpnLog.logInfo(prefFName + ":");

					try (FileInputStream prefFile = new FileInputStream(new File(prefFName))) {
						byte[] buff = new byte[4000];
						ByteArrayOutputStream prefBytes = new ByteArrayOutputStream();
						// Reads the whole file in 4000-byte chunks; toString then decodes with the
						// platform default charset.
						for (int bytesRead; (bytesRead = prefFile.read(buff)) > 0; )
							prefBytes.write(buff, 0, bytesRead);
						String prefData = prefBytes.toString();
						// The name is added only after its file was read, so an unreadable file
						// drops both entries and index i of prefNames still matches index i of
						// prefData.
						list_of_prefNames.add(cr.getString(1));
						list_of_prefData.add(prefData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				while (cr.moveToNext());
			}
			cr.close();
		} catch (SQLiteException e) {
			// If the database cannot be opened, both lists are still sent, empty.
			VpnLog.logDebug("database does't exist yet.");
		} finally {
			if (sdb != null) {
				sdb.close();
			}
		}
		bd.putStringArrayList("prefNames", list_of_prefNames);
		bd.putStringArrayList("prefData", list_of_prefData);
	}

	@Override
	public IBinder onBind(Intent intent) {
		VpnLog.logDebug("onBind with action: " + intent.getAction());
		return messenger.getBinder();
	}
}
