/*
 * Passes each upload progress count to PhotoUploadManager, together with the path of the file
 * being sent, so progress can be matched to its file.
 */
package com.dordador.util;

import com.dordador.util.ProgressMultipartEntity.ProgressListener;

public final class UploadProgressListener implements ProgressListener {

	/**  Records the file path for progress changed notifying */
	public String filePath;

	public UploadProgressListener(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public final void onProgress(long bytesWritten) {
		PhotoUploadManager.notifyProgress(filePath, bytesWritten);
	}
}
