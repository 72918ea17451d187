package com.dordador.imagetalk;

import android.widget.EditText;

/**
 * Delayed focus request, posted from LoginActivity.onCreate.
 */
final class LoginActivity$4 implements java.lang.Runnable {
	LoginActivity$4(LoginActivity loginactivity, EditText edittext) {
		super();
		owner = loginactivity;
		editText = edittext;
	}

	@Override
	public final void run() {
		editText.requestFocus();
	}

	final LoginActivity owner;
	private final EditText editText;
}
