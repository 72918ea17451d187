/*
 * Streams an HTTP GET body to a file, blocking the calling thread until it is written and checked,
 * then reports through the listener set beforehand.
 */
package com.dordador.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Downloads a file (the app update) to a path on the calling thread, telling the listener the
 * progress in percent and whether the file arrived whole (its MD5 matching, when one is given).
 */
public final class DownloadManager {

	public interface DownloadListener {
		void onDownloadProgress(int percentage);

		void onDownloadSucceeded();

		void onDownloadFailed();
	}

	private final Activity activity;
	private DownloadListener listener;

	public DownloadManager(Activity activity) {
		this.activity = activity;
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void download(String url, String path, String md5) {
		boolean succeed = false;
		FileOutputStream out = null;
		InputStream in = null;
		try {
			File file = new File(path);
			// A path with no parent directory makes getParentFile null; the exception is caught
			// and ends as a failure.
			file.getParentFile().mkdirs();
			HttpResponse response = NetUtils.getHttpClient(activity).execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (NetUtils.isSuccessCode(response.getStatusLine().getStatusCode()) && entity != null) {
				long total = entity.getContentLength();
				long done = 0;
				int lastPercent = -1;
				in = entity.getContent();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported only when the percent changes, e.g. 4,096 of 10,000
					// bytes gives 40; with no content length it stays at 0.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent && listener != null) {
						lastPercent = percent;
						listener.onDownloadProgress(percent);
					}
				}
				// The stream is closed before hashing so all bytes are on disk when the MD5 is
				// computed.
				out.close();
				// A null or empty md5 skips the check; a non-success status or a missing body
				// leaves succeed false.
				succeed = TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(ImageUtils.getFileMd5(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ImageUtils.closeQuietly(in);
			ImageUtils.closeQuietly(out);
		}
		// Exactly one of the two end callbacks runs, after the streams are closed, on the thread
		// that called download.
		if (listener != null) {
			if (succeed) {
				listener.onDownloadSucceeded();
			} else {
				listener.onDownloadFailed();
			}
		}
	}
}
