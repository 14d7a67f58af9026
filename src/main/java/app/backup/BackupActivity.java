/*
 * Shows a screen with two buttons that send the user to the system document picker, either to
 * choose where to save a settings backup or to choose a backup to restore. The picker's answer
 * arrives in onActivityResult, which tells save from restore by the request code. It then opens a
 * stream on the chosen URI, opens the app's "mydb.db" database and hands both to a
 * SettingsTransfer, which asks for the password and does the work. Pressing back clears the task
 * and starts the VpncList activity so the main screen shows the current settings.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.mjm4456.vpncillatrial.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Lets the user save the settings to, or restore them from, an encrypted file.
 *
 */

public class BackupActivity extends Activity {

	/**
	 * The two request codes must differ, because onActivityResult uses them alone to tell a save
	 * answer from a restore answer.
	 */
	private static final int CREATE_REQUEST_CODE = 43;
	private static final int OPEN_REQUEST_CODE = 42;

	private void createDocument(View view)
	{
		// ACTION_CREATE_DOCUMENT lets the user choose a name and place for a new file, with a
		// default file name proposed. CATEGORY_OPENABLE limits the picker to documents that can be
		// opened as streams, which openOutputStream needs later.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_TITLE, "VpnCilla.sav");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(Environment.getExternalStorageDirectory().toString()));

		startActivityForResult(intent, CREATE_REQUEST_CODE);
	}

	private void openDocument(View view)
	{

		// GET_CONTENT is wrapped in a chooser so the user picks which app supplies the file; the
		// answer comes back under OPEN_REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		intent.putExtra("android.intent.extra.CONTENT_QUERY","VpnCilla.sav");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(Environment.getExternalStorageDirectory().toString()));

		Intent intent2= Intent.createChooser(intent, "Kittens!");
		startActivityForResult(intent2, OPEN_REQUEST_CODE);
	}

	private void logMessage(String message)
	{
		logException(message, null);
	}


	/**
	 * Both log helpers write at debug level under one tag; the exception may be null, as
	 * logMessage passes it.
	 */
	private void logException(String message, Throwable exception)
	{
		Log.d("DocumentsSample", message, exception);
	}

	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent resultData) 
	{
		ContentResolver contentResolver = getContentResolver ();
		logMessage ("resultCode=" + resultCode);
		logMessage ("data=" + resultData);

		// A cancelled picker can return null data or a null URI; both only reach the "missing
		// URI?" log.
		Uri uri = (null != resultData) ? resultData.getData() : null;
		if (null != uri)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				logMessage ("isDocumentUri=" + uri.toString());

			switch (requestCode)
			{
			case OPEN_REQUEST_CODE:
				// Any result other than RESULT_OK, such as the user backing out, falls through to
				// break and does nothing.
				if (Activity.RESULT_OK == resultCode)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						try
						{
							// A persistable read grant is attempted but not required: a
							// SecurityException is only logged, and the read still goes ahead
							// under the grant that came with the result.
							contentResolver.takePersistableUriPermission (uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						catch (SecurityException e)
						{
							logException ("FAILED TO TAKE PERMISSION", e);
						}
					}

					try
					{
						// The stream is handed over open. SettingsTransfer closes it after an
						// import or when its dialog is cancelled. If opening the stream or the
						// database throws, an import error toast is shown.
						InputStream in = contentResolver.openInputStream (uri);
						SQLiteDatabase db = openOrCreateDatabase("mydb.db", MODE_PRIVATE, null);
						// The constructor shows a dialog and returns at once, and the transfer
						// only runs when the user presses OK. Passing a null output stream selects
						// restore.
						new SettingsTransfer (this, db, uri, in, null);
					}
					catch (Exception e)
					{
						logException ("FAILED TO READ", e);
						Toast.makeText (this, getString (R.string.error_in_importing_settings), Toast.LENGTH_LONG).show();
					}
				}
				break;

			case CREATE_REQUEST_CODE:
				if (Activity.RESULT_OK == resultCode)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						try
						{
							contentResolver.takePersistableUriPermission (uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						catch (SecurityException e)
						{
							logException ("FAILED TO TAKE PERMISSION", e);
						}
					}

					try
					{
						OutputStream out = contentResolver.openOutputStream(uri);
						SQLiteDatabase db = openOrCreateDatabase ("mydb.db", MODE_PRIVATE, null);
						// Here the input stream is null, which makes SettingsTransfer save rather
						// than restore.
						new SettingsTransfer (this, db, uri, null, out);
					}
					catch (Exception e)
					{
						logException ("FAILED TO WRITE", e);
						Toast.makeText (this, getString (R.string.error_in_saving_vpncilla_settings), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
		else
			logMessage ("missing URI?");
	}


	//  Refresh main page with updated settings when this window closes. 
	@Override
	public void onBackPressed()
	{
		// finishAffinity closes this activity and the ones below it in the task before the list is
		// started, so the list is created fresh and reads the settings again instead of resuming
		// an older screen.
		Intent intent = new Intent(this, com.gmail.mjm4456.vpncilla.VpncList.class); 
		finishAffinity();
		startActivity(intent);
	}


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// The layout is built in code: the hint text, then the save button with a 100-pixel bottom
		// margin, then the restore button. A ScrollView wraps them so long hint text still fits
		// small screens.
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		statusView = new TextView(this);
		statusView.setText(Html.fromHtml(getString(R.string.saverestore_settings_hints)));
		parentLayout.addView(statusView);

		// add create button
		Button button = new Button (this);  
		button.setText (R.string.save_settings);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayout.setMargins(0,0,0,100);    // leave white space below this button
		button.setLayoutParams(buttonLayout);
		button.setOnClickListener (view -> {createDocument (view);});
		parentLayout.addView(button);

		// add open button
		button = new Button (this);  
		button.setText (R.string.restore_settings);
		button.setOnClickListener (view -> {openDocument (view);});
		parentLayout.addView(button);

		// set ScrollView and content view
		ScrollView sv = new ScrollView(this);
		sv.addView(parentLayout);
		setContentView (sv);
	}


	/**
	 * Holds the hint text and is set only in onCreate.
	 */
	private TextView statusView;
}
