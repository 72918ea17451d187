/*
 * Copies an input stream into a file while hashing it with MD5, deletes the file when the hash
 * differs from the expected one, and on success passes the absolute path back through realFile[0].
 * The caller owns inputStream; only the output stream is closed here.
 */
package com.dordador.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileDownloader {

	/**
	 * 文件下载工具
	 */
	public static boolean saveStreamToFile(String subDir, String filename,
			String expectedMd5, InputStream inputStream, final String[] realFile) {

		boolean resultOk = false;

		int freeMb = ImageUtils.getAvailableStorageMb();
		// Zero or negative free space means nothing is written and false is returned.
		if (freeMb <= 0) {
			return resultOk;
		}

		FileOutputStream fos = null;

		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");

			File dir = new File(subDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File savedFile = new File(subDir, filename);
			fos = new FileOutputStream(savedFile);

			byte[] buf = new byte[4096];
			int len;

			// Each chunk goes both to the file and to the digest, so the hash covers exactly the
			// bytes saved.
			while ((len = inputStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
				digester.update(buf, 0, len);
			}

			resultOk = true;

			// check md5
			final String myMd5 = ImageUtils.bytesToHex(digester.digest());
			// A null or empty expectedMd5 skips the check, so any complete copy succeeds; the
			// comparison is case-sensitive against bytesToHex output.
			if (!TextUtils.isEmpty(expectedMd5)) {
				resultOk = myMd5.equals(expectedMd5);
			}

			if (!resultOk) {
				savedFile.delete();
			} else {
				// realFile must have at least one slot; it is written only on success.
				realFile[0] = savedFile.getAbsolutePath();
			}
			return resultOk;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			ImageUtils.closeQuietly(fos);
		}
		return resultOk;
	}

}
