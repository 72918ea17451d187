/*
 * Gives the seconds timestamp and the percent-encoding used by the OAuth signing code.
 */
package com.dordador.sns.connection.oauth1;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class OAuthUtil {

	/**
	 * 当前时间的秒数，用作 oauth_timestamp。
	 */
	public static String currentTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * RFC 3986 百分号编码（OAuth 1.0a 第 3.6 节）：只保留字母、数字和 "-._~"。
	 */
	public static String percentEncode(String s) {
		if (null == s) {
			return "";
		}
		try {
			// URLEncoder writes a space as "+", leaves "*" as it is and encodes "~", so the
			// replaces correct all three: "a b*~" becomes "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
