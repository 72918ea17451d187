/*
 * Wraps a numeric session id so it can be used as a Pictured. Its display id is ImageUtils.md5 of
 * the decimal text of the number, and it has no picture or path.
 */
package com.dordador.util;

import com.dordador.imagetalk.model.Pictured;

public final class SessionId implements Pictured {
	
	/** Private Fields */
	private String hashedId;
	private long numericId;
	
	/**
	 * Use session id as a Pictured message.
	 * @param sessionId A numeric representation of session id.
	 */
	public SessionId(long sessionId) {
		// Hashed from the decimal text, so 42 is hashed from "42".
		hashedId = ImageUtils.md5(String.valueOf(sessionId));
		this.numericId = sessionId;
	}

	@Override
	public final String getDisplayId() {
		return hashedId;
	}

	@Override
	public final String getPicture() {
		return null;
	}

	/**
	 * setFullPath ignores its argument; no path is stored, and getFullPath returns null.
	 */
	@Override
	public final void setFullPath(String fullPath) {
	}

	@Override
	public final String getFullPath() {
		return null;
	}
	
	/**
	 * Get the numeric representation of current session id.
	 */
	public final long getNumericId() {
		return numericId;
	}
	
}
