/*
 * Wraps a key, a label and a text as a Pictured item. Its display id is a hash of the label, or of
 * the text when the label is empty, computed with ImageUtils.md5.
 */
package com.dordador.imagetalk.model;

import android.text.TextUtils;

import com.dordador.util.ImageUtils;

public final class NameEntry implements Pictured {

	private String key;
	private String label;
	private String text;
	private String sortKey;
	
	/**
	 * sortKey stays null when both label and text are empty or null, and getDisplayId then returns
	 * null. setFullPath does not recompute sortKey.
	 */
	public NameEntry(String key, String label, String text) {
		this.key = key;
		if (!TextUtils.isEmpty(label)) {
			this.sortKey = ImageUtils.md5(label);
		} else if (!TextUtils.isEmpty(text)) {
			this.sortKey = ImageUtils.md5(text);
		}
		this.label = label;
		this.text = text;
	}
	
	public final String getKey() {
		return this.key;
	}
	
	@Override
	public String getDisplayId() {
		return this.sortKey;
	}

	@Override
	public String getPicture() {
		return this.label;
	}

	@Override
	public String getFullPath() {
		return this.text;
	}

	@Override
	public void setFullPath(String filePath) {
		this.text = filePath;
	}

}
