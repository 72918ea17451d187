/*
 * Appends RFC 3986-encoded query params to a fixed absolute URL, joining them with '&' in the
 * order added.
 */
package com.dordador.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds query params to an absolute URL (the Sina and QQ Weibo APIs). Values are RFC 3986
 * percent-encoded, as OAuth 1.0 signs them, and '?' is always written, since callers may
 * append "&" and more params to the result.
 */
public final class UrlBuilder2 {

	private final StringBuilder query = new StringBuilder();
	private final String url;

	public UrlBuilder2(String url) {
		this.url = url;
	}

	public UrlBuilder2 addParam(String key, String value) {
		if (query.length() > 0) {
			query.append('&');
		}
		// A null key or value is written as empty, so addParam("a", null) gives "a=".
		query.append(encode(key)).append('=').append(encode(value));
		return this;
	}

	public UrlBuilder2 appendParam(String key, String value) {
		return addParam(key, value);
	}

	static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			// The replacements turn form encoding into RFC 3986: "a b*~" becomes "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	@Override
	public String toString() {
		return url + "?" + query;
	}
}
