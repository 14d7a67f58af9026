/*
 * Carries out a settings save or restore once the user enters a password. The constructor only
 * shows the password dialog, and OK calls startTransfer, which exports when an output stream was
 * given and imports otherwise. Export zips every file in the app's shared_prefs folder plus the
 * database file in memory, encrypts the zip with a key built from VpncService.Hello() followed by
 * the password, and writes it to the chosen document. Import decrypts and unzips the backup and
 * replaces those files on disk. The database passed in is closed when the dialog is cancelled, and
 * before its file is overwritten during import.
 */
package app.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.gmail.mjm4456.vpncilla.VpncService;
import com.gmail.mjm4456.vpncillatrial.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class SettingsTransfer
{
	/**
	 * Used for dialogs, toasts, strings and starting activities; after a successful save
	 * startTransfer casts it to Activity, so it must be one.
	 */
	private Context context;
	SQLiteDatabase database;
	File databaseFile;

	SettingsTransfer (Context context, SQLiteDatabase db, Uri uri, InputStream in, OutputStream out)
	{
		this.context = context;
		database = db;
		// The file behind the open database; its name decides which zip entry overwrites the
		// database on import.
		databaseFile = new File (db.getPath());

		final EditText passwordInput = new EditText(context);
		passwordInput.setSingleLine();
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);


		// Callers pass exactly one of in and out as non-null, and the dialog title follows that
		// choice.
		new AlertDialog.Builder(context)
				.setTitle ((null != in) ? R.string.restore_settings : R.string.save_settings)
				.setMessage (R.string.enter_a_password_to_encrypt_settings)
				.setView (passwordInput)
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						startTransfer (passwordInput.getText().toString(), uri, in, out);
					}
				})
				.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						// cancel() is used rather than dismiss() so the cancel listener below runs
						// and closes the streams and the database.
						dialog.cancel();
					}
				})
				.setOnCancelListener (new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel (DialogInterface dialog)
					{
						try
						{
							if (null != in) in.close();
							if (null != out) out.close();
						}
						catch (IOException e) {}
						// The cancel listener also runs when the dialog is dismissed with Back or
						// a touch outside it, so those paths clean up too.
						database.close();
					}
				}).show();
	}



	//  After restoring saved settings, reload Vpncilla so the saved settings become active
	private void restartApp(boolean save)
	{
		// With false, the list activity is simply started. With true, a background thread waits 1
		// second, sets an alarm to start the list activity 500 ms later, then kills this process,
		// so a new process reads the restored files from disk.
		if (!save)
		{
			Intent intent = new Intent();
			intent.setClass(context, com.gmail.mjm4456.vpncilla.VpncList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
		else
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {Thread.sleep(1000);} catch (Exception e) {}              
					AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, 
							PendingIntent.getActivity(context, 0, 
							new Intent(context, com.gmail.mjm4456.vpncilla.VpncList.class),  
							PendingIntent.FLAG_MUTABLE));

					android.os.Process.killProcess(android.os.Process.myPid());
				}  
			}).start();       // force stop of current task

		}
	}


	public void startTransfer (String password, Uri uri, InputStream in, OutputStream out) 
	{
		// Both directions work on the shared_prefs folder under the app's data directory. The
		// trailing slash matters because import builds file paths by appending entry names to this
		// string.
		String datadir = context.getApplicationInfo().dataDir + "/shared_prefs/";

		// An empty password is refused. The dialog has already closed, and the streams are left
		// open.
		if (password.isEmpty())
		{
			Toast.makeText (context, context.getString (R.string.error_empty_password_not_allowed), Toast.LENGTH_LONG).show();
			return;
		}

		// warn user if password is weak but don't disallow
		String pw_warn = "";
		// A password passes the check only if it has 8 or more characters and contains a digit, a
		// lowercase and an uppercase letter, each after at least one other character. For example,
		// "abcdefg1" has no uppercase letter and gets the warning. A weak password is still used;
		// the warning is only added to the success toast.
		if ((password.length() < 8) || !password.matches ("^.*(?=.{8,})(?=.{1,}[0-9])(?=.{1,}[a-z])(?=.{1,}[A-Z]).*$"))
			pw_warn = context.getString(R.string.you_used_a_weak_password);

		if (null != out)
		{
			if (exportSettings (datadir, out, password))
			{   Toast.makeText(context, context.getString(R.string.vpncilla_settings_saved) + pw_warn, Toast.LENGTH_SHORT).show(); 
			// Save succeeded. Refresh main screen to display changed settings
			Intent intent = new Intent(context, com.gmail.mjm4456.vpncilla.VpncList.class); 
			((Activity) context).finishAffinity();
			context.startActivity(intent);
			}
			else Toast.makeText(context, context.getString(R.string.error_in_saving_vpncilla_settings), Toast.LENGTH_LONG).show(); 
		}
		else if (null != in)
		{
			if (importSettings (datadir, in, password))
			{  Toast.makeText (context, context.getString(R.string.settings_successfully_imported), Toast.LENGTH_SHORT).show(); 
			// Restore succeeded. Reload app so imported settings take effect
			restartApp (true);
			}
			else Toast.makeText(context, context.getString(R.string.error_in_importing_settings), Toast.LENGTH_LONG).show(); 
		}
	}


	/**
	 * Reads the whole stream into memory, decrypts it in one doFinal call, then unzips the result
	 * into the prefs folder and the database file. Returns false on a decryption or I/O failure,
	 * and true otherwise.
	 */
	public boolean importSettings (String destinationPath, InputStream in, String password)
	{
		try 
		{
			ByteArrayOutputStream inBytes = new ByteArrayOutputStream ();
			byte[] inBuffer = new byte[4096];
			for (int n; (n = in.read (inBuffer)) != -1; )
				inBytes.write (inBuffer, 0, n);
			byte[] result = inBytes.toByteArray();
			in.close();

			Cipher cipher;
			byte[] resultPlain = new byte [result.length];

			try 
			{
				// The key string must be built exactly as in exportSettings, Hello() output
				// followed by the password. A wrong password fails here and returns false before
				// any file is touched.
				cipher = CryptoUtil.createCipher (VpncService.Hello() + password, false);
				resultPlain = cipher.doFinal (result);
			} 

			catch (Exception e) 
			{
				VpnLog.logError ("Error: could not decrypt data");
				return false;
			}

			InputStream in2 = new ByteArrayInputStream (resultPlain);

			// unzip stream
			String filenameToUnzip;

			java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream (new BufferedInputStream (in2));
			java.util.zip.ZipEntry entry;
			FileOutputStream tmp;
			byte[] buffer = new byte[4096];
			int count;
			File f = new File (destinationPath);
			// Every existing prefs file is deleted first, so settings that are not in the backup
			// do not survive the restore; a missing folder is created instead.
			if (f.isDirectory())           // delete all existing files in this directory
			{
				for (File child : f.listFiles())
					child.delete();
			}
			else
			{
				f.mkdirs();
			}

			while ((entry = zin.getNextEntry()) != null)
			{ 
				filenameToUnzip = entry.getName();	
				if (!entry.isDirectory())
				{
					if (filenameToUnzip.contains ("/"))	// skip entries that would be written outside the target directory
						continue;

					// The entry named like the database file is written to the database's own path
					// instead of the prefs folder. The connection is closed first, and its
					// -journal file is deleted so no leftover journal is paired with the replaced
					// file.
					if (filenameToUnzip.equals (databaseFile.getName()))
					{ 	
						database.close();
						File journalfile = new File (databaseFile + "-journal");
						journalfile.delete();		// remove stale journal file

						tmp = new FileOutputStream (databaseFile);
					}
					else tmp = new FileOutputStream (destinationPath + filenameToUnzip);
					// The read returns -1 at the end of the current entry, not the end of the
					// whole zip, so each entry's file gets only its own bytes.
					while ((count = zin.read (buffer)) != -1)
					{
						tmp.write (buffer, 0, count);
					}

					tmp.flush();
					tmp.close();
					zin.closeEntry ();
				}
			}
			zin.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * Builds the zip in a ByteArrayOutputStream, encrypts it in one step and writes it to out,
	 * then closes out. Each entry is named by the last path segment of its file, so the database
	 * and the prefs files share one flat name space, which is what importSettings expects. Returns
	 * false if any step throws.
	 */
	public boolean exportSettings (String sourcePath, OutputStream out, String password)
	{
		ZipOutputStream zout;
		ByteArrayOutputStream os = new ByteArrayOutputStream ();

		try 
		{
			zout = new ZipOutputStream (new BufferedOutputStream (os));
			byte data[] = new byte[4096];
			int count;
			// listFiles returns null when the folder does not exist; Arrays.asList then throws,
			// which is caught, and the method returns false.
			ArrayList<File> list = new ArrayList<>(Arrays.asList(new File (sourcePath).listFiles()));
			list.add (databaseFile);			// add the sqlite database to list of 'files' to include in this zip file

			for (File f: list)
			{
				String filenameToZip = f.getPath();
				FileInputStream filein = new FileInputStream (filenameToZip);
				BufferedInputStream bufferedIn = new BufferedInputStream (filein, 4096);

				ZipEntry entry = new ZipEntry (filenameToZip.substring (filenameToZip.lastIndexOf ("/") + 1));
				zout.putNextEntry (entry);
				while ((count = bufferedIn.read (data, 0, 4096)) != -1) 
				{
					zout.write (data, 0, count);
				}
				bufferedIn.close();
			}

			// Closing the zip stream writes the zip's closing directory, so it must come before
			// os.toByteArray, or the encrypted data would not be a complete zip.
			zout.close();
			os.close();
		} 
		catch (Exception e) 
		{
			VpnLog.logError ("Error: unable to encrypt data or write file");
			e.printStackTrace();
			return false;
		}

		Cipher cipher;
		try 
		{
			// Same key string as importSettings: Hello() output followed by the password.
			cipher = CryptoUtil.createCipher (VpncService.Hello() + password, true);
			byte[] resultEncrypted = cipher.doFinal (os.toByteArray());
			out.write (resultEncrypted);   // write encrypted data directly to user-provided output stream
			out.close();
		} 
		catch (Exception e) 
		{
			VpnLog.logError ("Error: unable to encrypt data or write file");
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
