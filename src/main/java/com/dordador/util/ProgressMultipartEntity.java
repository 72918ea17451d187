/*
 * Reports upload progress for a multipart HTTP body. writeTo wraps the target stream in a
 * CountingOutputStream, which forwards every write and then passes the running byte total to the
 * ProgressListener.
 */
package com.dordador.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * HttpPost Entity with progress info.
 */
public final class ProgressMultipartEntity extends MultipartEntity {

	/** Private Fields */
	private final ProgressListener listener;

	public static interface ProgressListener {
		void onProgress(long bytesWritten);
	}

	public ProgressMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made for each writeTo call, so the count starts again at zero if the
		// entity is written again.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static final class CountingOutputStream extends FilterOutputStream {

		/** Private Fields */
		private final ProgressListener listener;
		private long bytesWritten;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
		}

		/**
		 * FilterOutputStream's array write goes one byte at a time through write(int). Writing the
		 * range directly keeps one count update and one listener call per block.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.bytesWritten += len;
			// The listener gets the running total, not the size of this write. It is called after
			// the bytes reach the stream.
			listener.onProgress(bytesWritten);
		}

		public void write(int b) throws IOException {
			out.write(b);
			this.bytesWritten++;
			listener.onProgress(bytesWritten);
		}
	}
}
