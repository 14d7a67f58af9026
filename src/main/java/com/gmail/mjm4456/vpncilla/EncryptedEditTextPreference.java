/*
 * Text preference whose value is kept encrypted in storage: setText encrypts with CryptoUtil
 * before persisting, and getText decrypts on read, both passing VpncService.Hello() as the first
 * argument.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import app.backup.CryptoUtil;
import app.backup.VpnLog;

public class EncryptedEditTextPreference extends EditTextPreference {
	public EncryptedEditTextPreference(Context ctxt) {
		super(ctxt);
	}

	public EncryptedEditTextPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	public EncryptedEditTextPreference(Context ctxt, AttributeSet attrs,
	                                   int defStyle) {
		super(ctxt, attrs, defStyle);	
	}

	/**
	 * Calls super.setText directly so the persisted string, already encrypted, is stored as-is
	 * rather than encrypted a second time.
	 */
	protected void onSetInitialValue(boolean restoreValue,
			Object defaultValue) {
		super.setText(restoreValue ? getPersistedString(null)
				: (String)defaultValue);
	}

	public String getText() {
		String password = super.getText();
		try {
			return CryptoUtil.decrypt(VpncService.Hello(),password);
		} catch(Exception e)
		{
			// When decryption throws, the raw stored string is returned, so a value saved
			// unencrypted still reads back.
			VpnLog.logError("exception on decrypting password, proceeding with plain");
		}
		return password;
	}

	public void setText(String password) {
		// An empty password persists null instead of an encrypted empty string.
		if(password.isEmpty()) {
			super.setText(null);
		} else {
			try {
				super.setText(CryptoUtil.encrypt(VpncService.Hello(),password));
			} catch(Exception e) {
				VpnLog.logError("exception on encrypting password");
				super.setText(password);
			}
		}
	}
}
