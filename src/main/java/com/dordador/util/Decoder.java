package com.dordador.util;

import android.util.Base64;

/**
 * Base64 for the encrypted location payload and the RSA public key asset.
 */
public final class Decoder {

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64; PEM armor lines ("-----BEGIN PUBLIC KEY-----") around the text are skipped.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text.replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
	}
}
