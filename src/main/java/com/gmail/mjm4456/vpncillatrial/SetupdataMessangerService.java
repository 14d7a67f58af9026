/*
 * Answers bound clients' messages with what == 3 by listing connection ids and names from a SQLite
 * table, reading each id's Conn-<id>.xml shared-preferences file as raw text, and replying with
 * two parallel string lists. The handler builds the Bundle through loadConnectionPrefs and sends
 * it back; other message codes go to the default Handler.
 */
package com.gmail.mjm4456.vpncillatrial;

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

import app.backup.VpnLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Service that provides read access to the stored connection preferences.
 */
public class SetupdataMessangerService extends Service {
    /* Target we publish for other to send messages to us. */
	final Messenger messenger = new Messenger(new ServiceHandler());

	class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 3:
	        	try {
		        	Bundle b = new Bundle();
		        	loadConnectionPrefs(b);

					Message msg2 = Message.obtain(null, 3);
					msg2.setData(b);
					// The client must set replyTo; the reply reuses code 3.
					msg.replyTo.send(msg2);
				} catch (RemoteException e) {
					// ignore, assume client has died.
				}
	        	break;
	        default:
	            super.handleMessage(msg);
	        }
		}
    }

	@Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

	/**
	 * A name and its data are added together only after the file is fully read, so index i in
	 * prefNames always matches index i in prefData, and a row with an unreadable file is skipped.
	 * If the database fails to open, both lists are still put, empty.
	 */
	private void loadConnectionPrefs(Bundle b) {
		ArrayList<String> aprefNames = new ArrayList<String>();
		ArrayList<String> aprefData = new ArrayList<String>();

		SQLiteDatabase db = null;

		try {
			db = SQLiteDatabase.openDatabase(
					getDatabasePath("mydb.db").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.query("mytab", new String[] { "_id", "NAME" },
					null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String path = getFilesDir().getAbsolutePath();
					// For id 7 this gives files/../shared_prefs/Conn-7.xml, which is the app's
					// shared_prefs directory beside files.
					path += "/../shared_prefs/Conn-"+cursor.getInt(0)+".xml";
					VpnLog.logInfo(path + ":");
					try (FileInputStream fis = new FileInputStream(new File(path))) {
						int size;
						byte[] prefData = new byte[4000];
						ByteArrayOutputStream rawPrefBytes = new ByteArrayOutputStream();
						// Reads in 4000-byte chunks until read returns -1 at end of file.
						while ((size = fis.read(prefData)) > 0)
							rawPrefBytes.write(prefData, 0, size);
						// toString decodes the bytes with the platform default charset.
						String rawPrefData = rawPrefBytes.toString();
						aprefNames.add(cursor.getString(1));
						aprefData.add(rawPrefData);
					} catch (Exception e) {
						// Something went wrong, just carry on
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLiteException e) {
		} finally {
			if (db != null)
				db.close();
		}
		b.putStringArrayList("prefNames", aprefNames);
		b.putStringArrayList("prefData", aprefData);
	}

}
