/*
 * Shows the live VpncService.logBuffer and lets the user share it or copy it. While the screen is
 * resumed, a Handler polls the buffer about once a second. onResume posts a what=1 message after
 * 500 ms, which also scrolls to the bottom. Each handled message then reposts a what=0 refresh
 * that only updates the text, and onPause cancels the pending refreshes.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.mjm4456.vpncillatrial.R;

public class SessionLog extends Activity implements Handler.Callback {
	private TextView logView;
	private Handler refreshHandler;
	private ScrollView scrollView;
	private boolean autoScroll = false;
	/**
	 * Buffer length at the last redraw, used to skip setText when nothing was appended.
	 */
	private int lastLogLength = 0;

	@Override
	public boolean handleMessage(Message m) {
		if(lastLogLength!=VpncService.logBuffer.length()) {
			logView.setText(VpncService.logBuffer);
			lastLogLength=VpncService.logBuffer.length();
		}
		if(m.what!=0) {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
		// Clearing pending refreshes first leaves exactly one what=0 message queued after each
		// pass.
		refreshHandler.removeMessages(0);
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
		return true;
	}

	@Override
	public void onBackPressed() {
		Intent x = new Intent(this, VpncList.class);
		startActivity(x);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		logView = findViewById(R.id.LogText);
		scrollView = findViewById(R.id.ScrollView01);
		refreshHandler = new Handler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.logmenu, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.sendlog:
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "VpnCilla Session Log");
			i.putExtra(Intent.EXTRA_TEXT, VpncService.logBuffer.toString());
			startActivity(Intent.createChooser(i, "Forward via"));
			break;
		case R.id.copylog:
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Uses the older text-only ClipboardManager.setText, hence the deprecation
			// suppression.
			clipboardManager.setText(VpncService.logBuffer);
			Toast.makeText(getApplicationContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		refreshHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty buffer shows <empty> and sets lastLogLength to 0, so the first appended text
		// differs in length and replaces the placeholder on the next poll.
		logView.setText(VpncService.logBuffer.length()==0?"<empty>":VpncService.logBuffer);
		lastLogLength=VpncService.logBuffer.length();
		refreshHandler.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	public void onUserLeaveHint() {
		finish();
	}
}
