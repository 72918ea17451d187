/*
 * When AppConfig.debugLogging is on, appends each message to a per-day file under a hidden folder
 * on external storage, after echoing it to logcat. Each call checks the folder, picks the file
 * named by today's date, and appends one timestamped line. Nothing stays open between calls.
 */
package com.dordador.util;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 输出写log到文件
 */
public final class FileLogger {

	public static final String LOG_DIR = Environment.getExternalStorageDirectory().toString()
			+ "/dordador/imagetalk/.logs";

	public static final void writeLog(String formatDetail) {
		if (!AppConfig.debugLogging)
			return;
		// 首先，也要打印日志
		Log.v("XX", formatDetail);

		// 创建日志目录
		File logDir = new File(LOG_DIR);
		// A plain file sitting at the folder path is deleted. The folder itself is only created by
		// the mkdirs branch on a later call.
		if (logDir.exists() && logDir.isFile()) {
			// In case this File already exists as a file.
			logDir.delete();
		} else if (!logDir.exists()) {
			logDir.mkdirs();
		}

		// 日期信息
		CharSequence curTime = DateFormat.format("yyyy-MM-dd",
				System.currentTimeMillis());
		File curLogFile = new File(LOG_DIR, curTime.toString());
		try {
			// 没有任何日志信息，创建新文件
			if (!curLogFile.exists()) {
				curLogFile.createNewFile();
			}
			// 写入日志信息
			CharSequence fileDetail = DateFormat.format("yyyy-MM-dd hh:mm:ss aa",
					System.currentTimeMillis());
			StringBuilder sB = new StringBuilder();
			sB.append(fileDetail.toString());
			sB.append(" : ");
			sB.append(formatDetail).append("\n");
			// Opened in append mode, so earlier lines from the same day are kept.
			FileWriter writer = new FileWriter(curLogFile, true);
			writer.append(sB.toString());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
