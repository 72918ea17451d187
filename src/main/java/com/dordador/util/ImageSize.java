/*
 * Immutable pixel dimensions whose text form, such as "640x480" for 640 by 480, names sized
 * images.
 */
package com.dordador.util;

/**
 * A width and height in pixels; toString() gives "WxH", the suffix of sized image keys and URLs.
 */
public final class ImageSize {
	public final int width;
	public final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
