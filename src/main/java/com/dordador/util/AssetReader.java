/*
 * Reads a whole asset file into one string, or returns null if opening or reading fails.
 */
package com.dordador.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AssetReader {

	/**
	 * 读取assets的文件内容，返回字符串。
	 */
	public static final String readAsset(Context ctx, String fileName) {
		String result = null;
		try {
			InputStream is = ctx.getAssets().open(fileName);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			// readLine drops line terminators and nothing is re-added, so "a\nb" comes back as
			// "ab".
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			result = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

}
