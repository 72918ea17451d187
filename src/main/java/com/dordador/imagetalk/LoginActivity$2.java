package com.dordador.imagetalk;

import android.content.DialogInterface;

final class LoginActivity$2 implements DialogInterface.OnCancelListener {
	LoginActivity$2(LoginActivity loginactivity) {
		super();
		owner = loginactivity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Flags the in-flight login as abandoned, so LoginActivity$3 ignores the server reply.
		owner.loginPending = false;
	}

	final LoginActivity owner;
}
