/*
 * Wraps the Apache HTTP client for the app's JSON calls, multipart uploads and media downloads,
 * and adds Android connectivity checks. getHttpClient and getSecureHttpClient each build one
 * shared client on first use. On every call they reset that client's default proxy from the
 * preferred APN when the active network is mobile. Each request method checks isConnected, fetches
 * the plain client, stamps headers through setCommonHeaders, executes, and parses the text from
 * readResponseBody into a JSONObject, broadcasting an unauthorize intent when isUnauthorized
 * matches. Most other exceptions become NetworkException, while unreadable JSON in most methods,
 * or an OutOfMemoryError, yields a null or false result.
 */
package com.dordador.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dordador.imagetalk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetUtils {
	/**
	 * Created on first use by getHttpClient and reused for the life of the process. Its params,
	 * including the proxy, are changed on every getHttpClient call, so every holder of the
	 * returned client sees the latest proxy choice.
	 */
	private static DefaultHttpClient httpClient;
	/**
	 * A separate client created on first use by getSecureHttpClient, whose https scheme uses
	 * TlsSocketFactory instead of the default SSL socket factory. It keeps its own proxy
	 * parameter, independent of httpClient.
	 */
	private static DefaultHttpClient  secureHttpClient;
	
	public static String baseUrl = null;

	/**
	 * Set {@link ConnPerRoute} to allow at most 10
	 * simultaneous connections to any given host.
	 */
	private static final ConnPerRoute maxConnsPerRoute = new ConnPerRoute() {

		@Override public int getMaxForRoute(HttpRoute hr) {
			return 10;
		}

	};
	
	/**
	 * Returns the shared plain client, building it on first use with a 30-second connect, read and
	 * pool-wait timeout, a pool of 200 connections capped at 10 per host, and HTTP/1.1. The proxy
	 * is decided again on every call from the active network. A caller that keeps the returned
	 * client across a network change therefore keeps the old proxy until someone calls this method
	 * again.
	 */
	public static HttpClient getHttpClient(Context context) {
		if(httpClient == null) {
			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			final HttpParams params = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
			// is the timeout for waiting for data.  
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			// Set timeout (ms) the HttpClient waits for a connection from the 
			// connection manager when all connections are busy. 
			ConnManagerParams.setTimeout(params, 30 * 1000);
			// Set the maximum number of connections allowed
			ConnManagerParams.setMaxTotalConnections(params, 200);
			// Set the maximum number of connections per host 
			ConnManagerParams.setMaxConnectionsPerRoute(params, maxConnsPerRoute);
			// Turning off Expect: 100-continue makes the client send request bodies at once, so
			// uploads do not wait for an interim 100 reply.
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// ThreadSafeClientConnManager lets this one client serve requests from several threads
			// at once. The per-route and total limits set above apply across all of those threads.
			final ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
					params, registry);
			httpClient = new DefaultHttpClient(conMgr, params);
		}
		// Reapplied on every call, not only at creation, so the setting holds even if other code
		// has changed the shared params since.
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(),false);
		// With the debug flag on, a debug-session cookie is added to the client's cookie store on
		// each call. setCommonHeaders also sends the same value as a Cookie header.
		if(AppConfig.debugSession) {
			httpClient.getCookieStore().addCookie(new BasicClientCookie("XDEBUG_SESSION", "netbeans-xdebug"));
		}
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netinfo = cm.getActiveNetworkInfo();
		// Only mobile connections consult the APN proxy. Wi-Fi, any other type, or no active
		// network takes the else branch and clears any proxy left over from an earlier mobile
		// call.
		if(netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// <2g, 3g, wap>
			FileLogger.writeLog("In NetUtils class getHttpClient method " + "Use 2G NETWORK");
			String proxyHost;
			int proxyPort;
			final Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cursor = null;
			try {
				// Reading the preferred APN can be refused for lack of permission. The
				// SecurityException is printed and cursor stays null, which skips the proxy update
				// below.
				cursor = context.getContentResolver().query(uri, null, null, null, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			try {
				// With a null or empty cursor neither branch below runs, so whatever DEFAULT_PROXY
				// the shared client already had is kept unchanged.
				if (cursor != null && cursor.getCount() > 0) {
					// Current APN of current mobile device, one mobile device
					// only has one current APN.
					cursor.moveToNext();
					proxyHost = cursor.getString(cursor
							.getColumnIndex("proxy"));
					String strProxyPort = cursor.getString(cursor
							.getColumnIndex("port"));
					// The port falls back to 80 when the column is null, empty or not a number.
					// For example a port value "8080" gives 8080, while "" gives 80 through the
					// else branch and "abc" gives 80 through the NumberFormatException catch.
					try {
						if (!TextUtils.isEmpty(strProxyPort)) {
							proxyPort = Integer
									.parseInt(strProxyPort);
						} else {
							proxyPort = 80;
						}
					} catch (Exception e) {
						e.printStackTrace();
						proxyPort = 80; // Default proxy port
					}
					// A null, empty or whitespace-only proxy host means the APN has no proxy, so
					// the parameter is removed rather than set.
					if (proxyHost != null && proxyHost.trim().length() > 0) {
						FileLogger.writeLog("Proxy: " + proxyHost + ":" + strProxyPort);
						final HttpHost proxy = new HttpHost(proxyHost,proxyPort);
						httpClient.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
					} else {
						FileLogger.writeLog("No Proxy");
						httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
					}
				}
			} finally {
				// Closed in finally so the cursor is released even when a column lookup throws.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			// <Wifi, 3g>
			FileLogger.writeLog("In NetUtils class getHttpClient method " + "Use 3G or WIFI NETWORK");
			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		return httpClient;
	}
	
	/**
	 * Builds and configures this client the same way as getHttpClient, and chooses its proxy the
	 * same way on every call, but the https scheme on port 443 uses TlsSocketFactory. Unlike
	 * getHttpClient, no debug cookie is added and nothing is logged.
	 */
	public static HttpClient getSecureHttpClient(Context context) {
		if(secureHttpClient == null) {
			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", new TlsSocketFactory(), 443));
			final HttpParams params = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			ConnManagerParams.setTimeout(params, 30 * 1000);

			ConnManagerParams.setMaxTotalConnections(params, 200);
			ConnManagerParams.setMaxConnectionsPerRoute(params,maxConnsPerRoute);
			params.setParameter("http.protocol.expect-continue", false);
	
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			final ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
					params, registry);
			secureHttpClient = new DefaultHttpClient(conMgr, params);
		}
		HttpProtocolParams.setUseExpectContinue(secureHttpClient.getParams(),false);
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if(netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// <2g, 3g, wap>
			String proxyHost;
			int proxyPort;
			final Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			try {
				// As in getHttpClient, a missing or empty APN cursor leaves this client's existing
				// proxy setting untouched.
				if(cursor != null && cursor.getCount() > 0) {
					// Current APN of current mobile device, one mobile device only has one current APN.
					cursor.moveToNext();
					proxyHost = cursor.getString(cursor.getColumnIndex("proxy"));
					String strProxyPort = cursor.getString(cursor.getColumnIndex("port"));
					// Empty or unparsable port values fall back to 80, the same rule as in
					// getHttpClient.
					try {
						if (!TextUtils.isEmpty(strProxyPort)) {
							proxyPort = Integer.parseInt(strProxyPort);
						} else {
							proxyPort = 80;
						}
					} catch (Exception e) {
						e.printStackTrace();
						proxyPort = 80;	// Default proxy port
					}
					if(proxyHost != null && proxyHost.trim().length() > 0) {
						final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
						secureHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					} else {
						secureHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
					}
				}
			} finally {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			// <Wifi, 3g>
			secureHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		return secureHttpClient;
	}
	
	/**
	 * Only 2xx codes count. For example 200 and 204 return true, while 301, 304 and 404 return
	 * false.
	 */
	public static boolean isSuccessCode(int httpCode) {
		return httpCode >= 200 && httpCode < 300;
	}

	/**
	 * Reads the whole entity into a String, unzipping it first when Content-Encoding is gzip and
	 * decoding it with the charset named in Content-Type. Returns null when the response, its
	 * status line or its entity is null. A non-null entity is consumed in finally, which releases
	 * the pooled connection back to the connection manager even when reading fails.
	 */
	private static String readResponseBody(HttpResponse response) throws IOException {
		String body = null;
		if(response == null || response.getStatusLine() == null) {
			return body;
		}
		HttpEntity entity = null;
		Reader reader = null;
		StringWriter writer = null;
		
		try {
			entity = response.getEntity();
			if(entity == null) {
				return body;
			}
			// Get encoding type
			String encoding = HTTP.UTF_8;
			// A missing Content-Type header leaves UTF-8; only the first element's charset
			// parameter is read.
			final Header contentType = entity.getContentType();
			// For example "application/json; charset=GBK" yields GBK, while "application/json"
			// with no parameter keeps UTF-8.
			final HeaderElement[] headerElements = contentType != null ? contentType.getElements() : null;
			if(headerElements != null && headerElements.length>0) {
				final NameValuePair encodingPair = headerElements[0].getParameterByName("charset");
				if(encodingPair != null) {
					encoding = encodingPair.getValue();
				}
			}
			// is zipped?
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// A charset parameter with an empty value or no value at all would leave an empty or
			// null name, so it is reset to UTF-8 before the reader is built.
			if(TextUtils.isEmpty(encoding)) {
				encoding = HTTP.UTF_8;
			}
			InputStream content;// Ensure reading un-zipped stream
			// Needed because setCommonHeaders usually asks for gzip. Without this wrapper,
			// compressed bytes would be decoded as if they were text.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				content = new GZIPInputStream(entity.getContent());
			} else {
				content = entity.getContent();
			}
			
			char[] buf = new char[1024];
			int readByte;
			// An unknown charset name makes this constructor throw UnsupportedEncodingException,
			// which propagates to the calling request method's catch blocks.
			reader = new InputStreamReader(content , encoding);
			writer = new StringWriter(buf.length);
			// Copies up to 1024 chars at a time until read returns -1. For example a 3000-char
			// body takes three reads of 1024, 1024 and 952.
			while((readByte = reader.read(buf)) != -1) {
				writer.write(buf, 0, readByte);
			}
			body = writer.toString();
		} finally {
			if(entity != null) {
				entity.consumeContent();
			}
			ImageUtils.closeQuietly(reader);
			ImageUtils.closeQuietly(writer);
		}
		return body;
	}
	
	/**
	 * True for a 401 whose error is "expired_token" or "invalid_token", or for a 403 whose error
	 * is "access_denied". For example 401 with {"error":"invalid_token"} matches, 401 with
	 * {"error":"other"} does not, and 403 with "expired_token" does not. A null status line or
	 * null json gives false, and optString returns an empty string for a missing key, which
	 * matches none of the values.
	 */
	private final static boolean isUnauthorized(StatusLine statusLine, JSONObject json) {
		String error = null;
		if(json != null) {
			error = json.optString("error");
		}
		return statusLine == null ? false : (
					(HttpStatus.SC_UNAUTHORIZED == statusLine.getStatusCode() 
						&& ("expired_token".equals(error) 
							|| "invalid_token".equals(error))
					)
					|| (HttpStatus.SC_FORBIDDEN == statusLine.getStatusCode()
						&& "access_denied".equals(error)
					)
				);
	}

	/**
	 * GETs url and parses the body as a JSON object. Returns null without sending anything when
	 * offline, and null when the body is empty or not valid JSON; any other exception becomes
	 * NetworkException. Without the JSONException catch, parse errors would reach the generic
	 * catch and turn into NetworkException.
	 */
	public static JSONObject getJson(Context context, String url, String token) throws NetworkException {
		JSONObject result = null;
		// A null return is shared by the offline case and the empty-reply case, so callers cannot
		// tell the two apart from the return value alone.
		if(isConnected(context) == false) {
			return result;
		}
		HttpGet request = null;
		HttpClient httpClient = getHttpClient(context);
		try {
			request = new HttpGet(url);
			setCommonHeaders(context, token, true, request);
			HttpResponse response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			String responseBody = readResponseBody(response);
			
			// An empty body, including the null that readResponseBody returns for a missing
			// entity, leaves result null without parsing.
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				// The broadcast is sent in addition to returning the parsed JSON, so callers still
				// receive the server's error object.
				if(isUnauthorized(statusLine, result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Get Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Get Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	/**
     * 获取JSON信息
     */
    public static JSONObject getJsonWithPhotoSize(Context context, String url, String token, int smallPhotoSize) throws NetworkException {
        JSONObject result = null;
        if(isConnected(context) == false) {
            return result;
        }
        HttpGet request = null;
        HttpClient httpClient = getHttpClient(context);
        try {
            request = new HttpGet(url);
            setCommonHeaders(context, token, true, request);
            // The header value is built as normal=<max image width>;small=<smallPhotoSize>. For
            // example widths 720 and 240 give "normal=720;small=240". Parsing, the broadcast and
            // error handling otherwise match getJson.
            request.setHeader("X-PHOTO-SIZE", "normal=" + ImageUtils.getMaxImageWidth(context)
                    + ";small=" + smallPhotoSize);
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            String responseBody = readResponseBody(response);
            if(TextUtils.isEmpty(responseBody) == false) {
                result = new JSONObject(responseBody);
                if(isUnauthorized(statusLine, result)) {
                    context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.writeLog("Get Url: " + url + ", Error: " + e.getMessage());
            throw new NetworkException();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            FileLogger.writeLog("Get Url: " + url + ", Error: " + e.getMessage());
            System.gc();
        }
        return result;
    }
    
    public static JSONObject getJsonSmallPhoto(Context context, String url, String token) throws NetworkException {
        // The dimension is converted to whole pixels for the current screen density, then passed
        // to getJsonWithPhotoSize as the small size.
        final int smallPhotoContentWidth = context.getResources().getDimensionPixelSize(R.dimen.small_photo_content_width);
        return getJsonWithPhotoSize(context, url, token, smallPhotoContentWidth);
    }
	
	/**
	 * With token "abc" the Authorization value is Token token="abc", and an empty or null token
	 * sends no Authorization header. setHeader replaces any earlier header of the same name, so a
	 * second call does not duplicate entries. acceptGzipped controls only the Accept-Encoding
	 * request. readResponseBody and the download methods unzip according to the response's
	 * Content-Encoding whatever was requested.
	 */
	private static void setCommonHeaders(Context context, String token, boolean acceptGzipped, HttpMessage message) {
		if (AppConfig.debugSession) {
			message.setHeader("Cookie", "XDEBUG_SESSION=netbeans-xdebug");
		}
		// Set access token along with each request
		if(TextUtils.isEmpty(token) == false) {
			message.setHeader("Authorization", "Token token=\"" + token + "\"");
		}
		if(acceptGzipped) {
			message.setHeader("Accept-Encoding", "gzip");
		}
		message.setHeader("Connection", "Keep-Alive");
		message.setHeader("Keep-Alive", "timeout=10, max=5");
		// Joins the version code, device model and SDK level. For example version 12 on model X1
		// at SDK 23 gives "XAnd/1.0,imagetalk/12,model=X1,sdk=23".
		message.setHeader("User-Agent", "XAnd/1.0,imagetalk/" + ImageUtils.getVersionCode(context)
				+ ",model=" + Build.MODEL + ",sdk=" + Build.VERSION.SDK_INT);
	}
	
	/**
	 * Common params which should be set along with every HTTP request
	 * @param context
	 * @param params
	 * @return params with common ones
	 */
	@SuppressWarnings("unchecked")
	private final static <T extends NameValuePair> List<T> addCommonParams(Context context, List<T> source) {
		// Appends five device fields to the caller's own list in place, creating a new list only
		// when source is null. The double cast through List<?> lets BasicNameValuePair entries go
		// into a list typed by T. A caller that reuses one list across requests gets the fields
		// appended again each time, which gives duplicate keys.
		List<NameValuePair> params = (List<NameValuePair>) (List<?>) source;
		if(params == null) {
			params = new ArrayList<NameValuePair>();
		}
		params.add(new BasicNameValuePair("model", Build.MODEL));
		params.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("platform_version", String.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("client_version", ImageUtils.getVersionName(context)));
		return (List<T>) (List<?>) params;
	}
	
	/**
	 * Sends params as a UTF-8 form body after adding the common device fields. Parsing, the
	 * unauthorize broadcast and error mapping follow getJson.
	 */
	public static JSONObject postJson(Context context,String url, String token,	List<? extends NameValuePair> params) throws NetworkException {
		JSONObject result = null;
		if(isConnected(context) == false) {
			return result;
		}
		HttpClient httpClient = getHttpClient(context);
		try {
			HttpPost post = new HttpPost(url);
			setCommonHeaders(context, token, true, post);
			// Storing the returned list matters when the caller passed null: addCommonParams then
			// builds a fresh list holding only the five device fields, so the POST still carries a
			// body.
			params = addCommonParams(context, params);
			if(params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			String responseBody = readResponseBody(response);
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				if(isUnauthorized(statusLine, result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Post Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Post Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	/**
	 * Post json body as http request content via POST method
	 * @param context android context object
	 * @param url the request url
	 * @param token the access token
	 * @param body JSON body
	 * @param acceptCompressed request gzipped content or not
	 * @return the response json
	 * @throws NetworkException
	 */
    public static JSONObject postJsonBody(
			Context context, 
			String url, 
			String token, 
			String body, 
			boolean acceptCompressed)
					throws NetworkException {
		JSONObject result = null;
		if (isConnected(context) == false) {
			return result;
		}
		HttpClient httpClient = getHttpClient(context);
		try {
			HttpPost post = new HttpPost(url);
			// acceptCompressed decides only the Accept-Encoding header. A gzipped reply is still
			// unzipped if the server sends one anyway.
			setCommonHeaders(context, token, acceptCompressed, post);
			//content
			if (!TextUtils.isEmpty(body)) {
				post.setEntity(new StringEntity(body, HTTP.UTF_8));
			}
			
			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			String responseBody = readResponseBody(response);
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				if(isUnauthorized(statusLine, result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Post Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Post Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	/**
	 * Sends params as a UTF-8 form body via PUT. Response parsing, the unauthorize broadcast and
	 * error mapping match postJson.
	 */
	public static JSONObject putJson(Context context,String url, String token,	List<? extends NameValuePair> params) throws NetworkException {
		JSONObject result = null;
		if(isConnected(context) == false) {
			return result;
		}
		HttpClient httpClient = getHttpClient(context);
		try {
			HttpPut put = new HttpPut(url);
			setCommonHeaders(context, token, true, put);
			addCommonParams(context, params);
			if(params != null) {
				put.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			HttpResponse response = httpClient.execute(put);
			StatusLine statusLine = response.getStatusLine();
			String responseBody = readResponseBody(response);
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				if(isUnauthorized(statusLine, result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Put Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Put Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	/**
	 * Sends a raw UTF-8 string body via PUT without the common device fields. An empty or null
	 * body sends the PUT with no entity.
	 */
	public static JSONObject putJsonBody(
			Context context,
			String url,
			String token,
			String body) 
			throws NetworkException 
	{
		JSONObject result = null;
		if (!isConnected(context)) {
			return result;
		}
		HttpClient httpClient = getHttpClient(context);
		try {
			HttpPut put = new HttpPut(url);
			setCommonHeaders(context, token, true, put);
			// body
			if (!TextUtils.isEmpty(body)) {
				put.setEntity(new StringEntity(body, HTTP.UTF_8));
			}

			HttpResponse response = httpClient.execute(put);
			String responseBody = readResponseBody(response);
			if (!TextUtils.isEmpty(responseBody)) {
				result = new JSONObject(responseBody);
				if (isUnauthorized(response.getStatusLine(), result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Put Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Put Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	/**
	 * Sends a DELETE with no body. Here the client is fetched inside the try, so an exception
	 * while building it also becomes NetworkException.
	 */
	public static JSONObject deleteJson(Context context, String url, String token) throws NetworkException {
		JSONObject result = null;
		if(isConnected(context) == false) {
			return result;
		}
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpDelete delete = new HttpDelete(url);
			setCommonHeaders(context, token, true, delete);
			HttpResponse response = httpClient.execute(delete);
			String responseBody = readResponseBody(response);
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				if(isUnauthorized(response.getStatusLine(), result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Delete Url: " + url + ", Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Delete Url: " + url + ", Error: " + e.getMessage());
			System.gc();
		}
		return result;
	}
	
	public static boolean downloadImage(
			Context context,
			String url,
			String token,
			String targetCacheFileName,
			String[] targetFilePath) 
	throws NetworkException 
	{
		boolean result = false;
		if(isConnected(context) == false) {
			return false;
		}
		long start = 0;
		File file;
		HttpEntity entity = null;
		InputStream is = null;
		try {
			start = System.currentTimeMillis();
			
			HttpClient httpClient = getHttpClient(context);
			HttpGet get = new HttpGet(url);
			setCommonHeaders(context, token, true, get);

			// add etag, "if-none-match"
			file = new File(AppConfig.cacheDirectory, targetCacheFileName);
			if(file.exists()) {
				// Wrapping the MD5 in quotes makes the value an entity tag. A cached file hashing
				// to abc123 sends "abc123" in quotes, and the response is treated as a cache hit
				// only when the status is 304.
				get.addHeader("If-None-Match", "\"" + ImageUtils.getFileMd5(file) + "\"");
			}
			HttpResponse response = httpClient.execute(get);
			// check 304 http status code
			if(HttpStatus.SC_NOT_MODIFIED != response.getStatusLine().getStatusCode()) {
				entity = response.getEntity();
				try {
					// Ensure reading un-zipped stream
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(entity.getContent());
					} else {
						is = entity.getContent();
					}
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					Header contentMd5Header = response.getFirstHeader("ETag");
					String contentMd5 = null;
					if(contentMd5Header != null) {
						contentMd5 = contentMd5Header.getValue();
						if(TextUtils.isEmpty(contentMd5) == false) {
							// Drops the first and last characters, the surrounding quotes. For
							// example the header value "abc123" in quotes becomes abc123. A
							// one-character value would make substring throw, which surfaces as
							// NetworkException.
							contentMd5 = contentMd5.substring(1, contentMd5.length()-1);
						}
					}
					if(contentTypeHeader != null && contentTypeHeader.getValue().startsWith("image/")) {
						// contentMd5 is null when no ETag header came back. On success, the size
						// logging below reads the path from targetFilePath[0].
						boolean succeed = ImageFileUtils.saveStreamVerified(
								AppConfig.cacheDirectory, 
								targetCacheFileName, 
								contentMd5, 
								is, 
								targetFilePath
						);
						long end = System.currentTimeMillis();
						long costTime = end - start;
						if(succeed) {
							result = true;
							if(AppConfig.debugLogging) {
								// Size is in KB and rate in KB/s, using wall-clock time measured
								// from before the request. For example 512 KB over 2000 ms gives
								// 512 / 2000 * 1000 = 256 KB/s. A costTime of 0 gives an infinite
								// or NaN float rather than an exception.
								float fileLength = ((float)(new File(targetFilePath[0]).length()))/(1024);
								// downloadRate in KB/S = fileLength(KB)/costTime(ms)*1000
								float downloadRate = fileLength/((float)costTime)*1000;
								FileLogger.writeLog("Download Url: " + url 
										+ ", Download Rate: " + downloadRate
										+ ", ImageFile Size: " + fileLength
										+ ", Succeed, Cost Time: " + costTime
										+ "ms");
							}
						} else {
							FileLogger.writeLog("Download Url: " + url
									+ ", Failed because of save pic, Cost Time: " + costTime
									+ "ms");
						}
					} else {
						long end = System.currentTimeMillis();
						long costTime = end - start;
						FileLogger.writeLog("Download Url: " + url 
								+ ", Failed beacuse of MIME ERROR"
								+ ", Cost Time: " + costTime
								+ "ms");
						result = false;
					}
				} finally {
					// Consumed in finally so the pooled connection is released whether the save
					// succeeds, fails or throws.
					if(entity != null) {
						entity.consumeContent();
					}
				}
			} else {
				// Not Modified
				targetFilePath[0] = file.getAbsolutePath();
				long end = System.currentTimeMillis();
				long costTime = end - start;
				FileLogger.writeLog("Download Url: " + url 
						+ ", Not Modified"
						+ ", Cost Time: " + costTime
						+ "ms");
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Download Url " + url + ", Error: " + e.getMessage()
					+ ", Exception: " + e.toString());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog("Download Url " + url + ", Error: " + e.getMessage()
					+ ", Exception: " + e.toString());
			System.gc();
		}
		return result;
	}
	
	// ogg格式下载
	public static boolean downloadAudio(
			Context context,
			String url,
			String targetCacheFileName,
			String[] targetFilePath) throws NetworkException {
		boolean result = false;
		if(isConnected(context) == false) {
			return false;
		}
		File file;
		HttpEntity entity = null;
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpGet get = new HttpGet(url);
			// Audio requests send no token and do not ask for gzip, and unlike downloadImage no
			// If-None-Match header is added.
			setCommonHeaders(context, null, false, get);
			file = new File(AppConfig.cacheDirectory, targetCacheFileName);
			
			HttpResponse response = httpClient.execute(get);
			// A 304 is still treated as a hit on the cached file, and its path is reported through
			// targetFilePath[0].
			if(HttpStatus.SC_NOT_MODIFIED != response.getStatusLine().getStatusCode()) {
				entity = response.getEntity();
				try {
					// Ensure reading un-zipped stream
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					InputStream is;
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(entity.getContent());
					} else {
						is = entity.getContent();
					}
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					Header contentMd5Header = response.getFirstHeader("ETag");
					String contentMd5 = null;
					if(contentMd5Header != null) {
						contentMd5 = contentMd5Header.getValue();
						if(TextUtils.isEmpty(contentMd5) == false) {
							contentMd5 = contentMd5.substring(1, contentMd5.length()-1);
						}
					}
					// Only content types ending in /ogg are saved, and the saver's result is
					// returned directly. Any other type leaves result false.
					if(contentTypeHeader != null && contentTypeHeader.getValue().endsWith("/ogg")) {
						// The finally block below still runs before this return, so the entity is
						// consumed after the stream has been saved.
						return FileDownloader.saveStreamToFile(
								AppConfig.cacheDirectory,
								targetCacheFileName,
								contentMd5, 
								is, 
								targetFilePath
						);
					}
				} finally {
					entity.consumeContent();
				}
			} else {
				// Not Modified
				targetFilePath[0] = file.getAbsolutePath();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		return result;
	}
	
	/**
	 * Post File(Multipart) to Destination URL via POST method
	 * @ param contentFile file in multipart to send
	 * @ param otherData other data fields to send, ex: content/title/tag
	 * @ return server response or null
	 */
	public static JSONObject postPicture(Context context, String url, String token, File contentFile, List<BasicNameValuePair> otherData) throws NetworkException {
		JSONObject response = null;
		if (isConnected(context) == false) {
			return response;
		}
		String errorMsg = "Post Url " + url + "Error: ";
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpPost post = new HttpPost(url);
			setCommonHeaders(context, token, true, post);
			// addCommonParams appends to otherData in place and returns it, or returns a new list
			// when otherData was null. The loop below therefore always sees the five device
			// fields.
			otherData = addCommonParams(context, otherData);
			MultipartEntity multipart = new MultipartEntity();
			// A null or missing file is left out without error, so the request can go out with
			// text parts only.
			if (contentFile != null && contentFile.exists()) {
				multipart.addPart("picture", new FileBody(contentFile));
			}
			if (otherData != null && !otherData.isEmpty()) {
				Charset utf8 = Charset.forName(HTTP.UTF_8);
				BasicNameValuePair data;
				for (int i = 0; i < otherData.size(); i++) {
					data = otherData.get(i);
					// Null or empty values are skipped, so a field with value "" is not sent at
					// all, not even as an empty part.
					if (!TextUtils.isEmpty(data.getValue())) {
						multipart.addPart(data.getName(),
								new StringBody(data.getValue(), utf8));
					}
				}
			}
			post.setEntity(multipart);

			HttpResponse httpResponse = httpClient.execute(post);
			String responseBody = readResponseBody(httpResponse);
			if (!TextUtils.isEmpty(responseBody)) {
				response = new JSONObject(responseBody);
				if (isUnauthorized(httpResponse.getStatusLine(), response)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// This method has no JSONException catch, so a reply that is not valid JSON lands here
			// and becomes NetworkException instead of a null result.
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			System.gc();
		}
		return response;
	}
	
	//音频录制发送
	public static JSONObject postAudio(Context context, String url, String token, File contentFile, List<BasicNameValuePair> otherData) throws NetworkException {
		JSONObject response = null;
		if (isConnected(context) == false) {
			return response;
		}
		String errorMsg = "Post Url " + url + "Error: ";
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpPost post = new HttpPost(url);
			setCommonHeaders(context, token, true, post);
			otherData = addCommonParams(context, otherData);
			MultipartEntity multipart = new MultipartEntity();
			if (contentFile != null && contentFile.exists()) {
				// The multipart body is assembled as in postPicture except that the file part is
				// named audio. A reply that is not valid JSON likewise ends in NetworkException.
				multipart.addPart("audio", new FileBody(contentFile));
			}
			if (otherData != null && !otherData.isEmpty()) {
				Charset utf8 = Charset.forName(HTTP.UTF_8);
				BasicNameValuePair data;
				for (int i = 0; i < otherData.size(); i++) {
					data = otherData.get(i);
					if (!TextUtils.isEmpty(data.getValue())) {
						multipart.addPart(data.getName(),
								new StringBody(data.getValue(), utf8));
					}
				}
			}
			post.setEntity(multipart);

			HttpResponse httpResponse = httpClient.execute(post);
			String responseBody = readResponseBody(httpResponse);
			if (!TextUtils.isEmpty(responseBody)) {
				response = new JSONObject(responseBody);
				if (isUnauthorized(httpResponse.getStatusLine(), response)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			System.gc();
		}
		return response;
	}
	
	public static JSONObject postMultipart(Context context, String url, String token, MultipartEntity multipart) throws NetworkException {
		JSONObject result = null;
		if(isConnected(context) == false) {
			return result;
		}
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpPost post = new HttpPost(url);
			setCommonHeaders(context, token, true, post);
			
			// Appends the five device fields to the caller's own entity as UTF-8 string parts, so
			// the passed object is changed. If one of the listed exceptions occurs, the remaining
			// fields are skipped and the request is still sent. A null multipart skips this block
			// and sends the POST with no entity.
			if(multipart != null) {
				try {
					Charset utf8 = Charset.forName(HTTP.UTF_8);
					multipart.addPart("model", new StringBody(Build.MODEL, utf8));
					multipart.addPart("manufacturer", new StringBody(Build.MANUFACTURER, utf8));
					multipart.addPart("platform", new StringBody("android", utf8));
					multipart.addPart("platform_version", new StringBody(String.valueOf(Build.VERSION.SDK_INT), utf8));
					multipart.addPart("client_version", new StringBody(ImageUtils.getVersionName(context), utf8));
				} catch (IllegalCharsetNameException ex) {
					// Just ignore and do nothing
					ex.printStackTrace();
				} catch (UnsupportedCharsetException ex) {
					// Just ignore and do nothing
					ex.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					// Just ignore and do nothing
					e.printStackTrace();
				}
			}
			post.setEntity(multipart);
			HttpResponse response = httpClient.execute(post);
			String responseBody = readResponseBody(response);
			if(TextUtils.isEmpty(responseBody) == false) {
				result = new JSONObject(responseBody);
				if(isUnauthorized(response.getStatusLine(), result)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Post Url " + url + "Error: " + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			FileLogger.writeLog("Post Url " + url + "Error: " + e.getMessage());
			e.printStackTrace();
			System.gc();
		}
		return result;
	}
	

	/**
	 * Post File(Multipart) to Destination URL via POST method
	 * @ param contentFile file in multipart to send
	 * @ param otherData other data fields to send, ex: content/title/tag
	 * @ return server response or null
	 */
	public static JSONObject postPictureNoDefaults(
			Context context, 
			String url, 
			String token, 
			File contentFile, 
			List<BasicNameValuePair> otherData) 
	throws NetworkException 
	{
		JSONObject response = null;
		if (isConnected(context) == false) {
			return response;
		}
		String errorMsg = "Post Url " + url + "Error: ";
		try {
			HttpClient httpClient = getHttpClient(context);
			HttpPost post = new HttpPost(url);
			setCommonHeaders(context, token, true, post);
			// Unlike postPicture, addCommonParams is not called, so only the file and the caller's
			// non-empty fields are sent. This method also catches JSONException and returns null
			// for a reply that is not valid JSON.
			MultipartEntity multipart = new MultipartEntity();
			if (contentFile != null && contentFile.exists()) {
				multipart.addPart("picture", new FileBody(contentFile));
			}
			if (otherData != null && !otherData.isEmpty()) {
				Charset utf8 = Charset.forName(HTTP.UTF_8);
				BasicNameValuePair data;
				for (int i = 0; i < otherData.size(); i++) {
					data = otherData.get(i);
					if (TextUtils.isEmpty(data.getValue()) == false) {
						multipart.addPart(data.getName(), new StringBody(data.getValue(), utf8));
					}
				}
			}
			post.setEntity(multipart);

			HttpResponse httpResponse = httpClient.execute(post);
			String responseBody = readResponseBody(httpResponse);
			if (!TextUtils.isEmpty(responseBody)) {
				response = new JSONObject(responseBody);
				if (isUnauthorized(httpResponse.getStatusLine(), response)) {
					context.sendBroadcast(new Intent("com.dordador.imagetalk.UnauthorizeError"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			throw new NetworkException();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FileLogger.writeLog(errorMsg + e.getMessage());
			System.gc();
		}
		return response;
	}
	
	/**
	 * Read file into byte array
	 * @param file
	 * @return byte array of the file
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();
		if(length > Integer.MAX_VALUE) {
			// Too large to read into a byte array
			return null;
		}
		// The array size comes from file.length() read before any bytes, so a file that grows
		// meanwhile returns only its first length bytes.
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// read may fill fewer bytes than asked, so offset keeps advancing until the array is full
		// or read returns -1. For example a 10-byte file read as 6 bytes and then 4 ends with
		// offset 10.
		while (offset < bytes.length 
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// Stopping with offset below the array length means the stream ended early, for example
		// because the file shrank, and that is reported as IOException.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
	
	/**
	 * Exception class for network operation
	 */
	public static final class NetworkException extends Exception {

		private static final long serialVersionUID = 7711458002192064492L;

		/**
		 * Carries only the fixed message NetworkError and no cause. Most request methods write the
		 * original error to FileLogger before throwing.
		 */
		public NetworkException() {
			super("NetworkError");
		}
	}
	
	/**
	 * Check network available, either Wi-Fi network or 3G network connected
	 * @param context
	 * @return
	 */
	public static final boolean isOnline(Context context) {
        // Checks the Wi-Fi and mobile networks directly rather than the active one. A mobile link
        // counts only when its subtype is in is3GNetwork's list, so a device connected only over
        // EDGE reports false here while isConnected reports true.
        return isWifiConnected(context) || is3GNetwork(context);
    }
	
	/**
	 * Check network state, connected or not
	 * @param context
	 * @return
	 */
	public static final boolean isConnected(Context context) {
		// Looks only at the active network: any connected type counts, and no active network gives
		// false. Every request method in this class calls this first and returns null or false,
		// without throwing, when it fails.
		boolean isOnline = false;
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected()) {
			isOnline = true;
		}
		return isOnline;
	}
	
	/**
	 * If a 3G is connected 
	 * @param context android context
	 * @return true if a 3G network is connected
	 */
	private static boolean is3GNetwork(Context context) {
		// The subtypes listed count as 3G, and any other subtype counts as 2G.
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// For example a connected LTE link returns true and a connected EDGE or GPRS link returns
		// false. A mobile network that is not both available and connected returns false whatever
		// its subtype.
		if(mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected()) {
			int subtype = mobileInfo.getSubtype();
			if(subtype == TelephonyManager.NETWORK_TYPE_UMTS
					|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| subtype == TelephonyManager.NETWORK_TYPE_HSDPA
					|| subtype == TelephonyManager.NETWORK_TYPE_HSPA
					|| subtype == TelephonyManager.NETWORK_TYPE_HSUPA
					|| subtype == TelephonyManager.NETWORK_TYPE_1xRTT
					|| subtype == TelephonyManager.NETWORK_TYPE_EHRPD
					|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_B
					|| subtype == TelephonyManager.NETWORK_TYPE_HSPAP
					|| subtype == TelephonyManager.NETWORK_TYPE_IDEN
					|| subtype == TelephonyManager.NETWORK_TYPE_LTE 
			) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If a Wi-Fi is connected 
	 * @param context android context
	 * @return true if a Wi-Fi is connected
	 */
	public static final boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The Wi-Fi network must be both available and connected, but it need not be the active
		// network.
		if(wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * If photo posting is allowed in current network
	 * @param context android context
	 * @return true if photo post is allowable, otherwise false
	 */
	public static final boolean isPostPhotoAllowed(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean allow2g = sharedPref.getBoolean("post_photo_in_2g", true);	// 默认允许2g网络下上传照片
		boolean allow3g = sharedPref.getBoolean("post_photo_in_3g", true);	// 默认允许3g网络下上传照片
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Wi-Fi allows posting regardless of the preferences. A connected mobile link returns
		// allow3g or allow2g according to is3GNetwork's subtype test. No connection, or any other
		// network type, returns false. For example with post_photo_in_2g set to false, an EDGE
		// link returns false while an LTE link returns true if post_photo_in_3g is unset.
		if(networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// if wifi availably, allow posting photo
				return true;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (is3GNetwork(context)) {
					return allow3g;
				} else {
					return allow2g;
				}
			}
		}
		return false;
	}
}
