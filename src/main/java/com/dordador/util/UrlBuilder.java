/*
 * Collects path segments and query params in two lists and joins them only in toString(). The same
 * builder can therefore be read more than once, and it keeps growing if appended to.
 */
package com.dordador.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Builds an API URL on NetUtils.baseUrl: path segments first, then the query params, whatever
 * order they were added in. Segments and params are UTF-8 percent-encoded; a param whose value is
 * null is left out. Callers name the two operations in several ways, so each name is kept.
 */
public final class UrlBuilder {

	/**
	 * Kept in the order added; toString writes them in that order after baseUrl.
	 */
	private final ArrayList<String> segments = new ArrayList<String>();
	/**
	 * Key-value pairs in the order added, with duplicates kept, so a key added twice appears
	 * twice.
	 */
	private final ArrayList<String[]> params = new ArrayList<String[]>();

	public UrlBuilder() {
	}

	public UrlBuilder append(String segment) {
		segments.add(segment);
		return this;
	}

	public UrlBuilder appendPath(String segment) {
		return append(segment);
	}

	public UrlBuilder path(String segment) {
		return append(segment);
	}

	public UrlBuilder addSegment(String segment) {
		return append(segment);
	}

	public UrlBuilder segment(String segment) {
		return append(segment);
	}

	public UrlBuilder addPath(String segment) {
		return append(segment);
	}

	public UrlBuilder method(String segment) {
		return append(segment);
	}

	public UrlBuilder base(String segment) {
		return append(segment);
	}

	public UrlBuilder appendUserId(String userId) {
		return append(userId);
	}

	public UrlBuilder append(String key, String value) {
		if (value != null) {
			params.add(new String[] { key, value });
		}
		return this;
	}

	public UrlBuilder param(String key, String value) {
		return append(key, value);
	}

	public UrlBuilder addParam(String key, String value) {
		return append(key, value);
	}

	public UrlBuilder appendParam(String key, String value) {
		return append(key, value);
	}

	public UrlBuilder appendQueryParameter(String key, String value) {
		return append(key, value);
	}

	public UrlBuilder appendQuery(String key, String value) {
		return append(key, value);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(NetUtils.baseUrl);
		for (String segment : segments) {
			// A '+' would stay a plus sign in a path, so spaces are written as %20 there.
			sb.append('/').append(encode(segment).replace("+", "%20"));
		}
		for (int i = 0; i < params.size(); i++) {
			// The first param opens the query with '?' and later ones join with '&'; spaces here
			// stay '+', as form encoding writes them.
			sb.append(i == 0 ? '?' : '&');
			sb.append(encode(params.get(i)[0])).append('=').append(encode(params.get(i)[1]));
		}
		// For example, segments "users" and "a b" with param q = "x y" give baseUrl +
		// "/users/a%20b?q=x+y"; a baseUrl ending in '/' would give a double slash.
		return sb.toString();
	}
}
