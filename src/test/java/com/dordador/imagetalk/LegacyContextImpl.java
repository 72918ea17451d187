/*
 * Robolectric shadow of ContextImpl that checks a service intent with the standard check only when
 * the app's targetSdkVersion is LOLLIPOP (21) or higher; below that, every service intent is
 * accepted.
 */
package com.dordador.imagetalk;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Applies Android's own rule: implicit service intents are refused only from targetSdkVersion 21 on. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
