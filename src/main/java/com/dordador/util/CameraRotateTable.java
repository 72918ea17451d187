/*
 * Builds a static map from camera name to a rotation and orientation pair, read from an asset file
 * on first use, and answers later lookups from that map. The map is filled only while it is empty,
 * so an asset that yields no valid rows is read again on every call.
 */
package com.dordador.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class CameraRotateTable {

	public static final class RotateParam {

		public String name;
		public int rotation;
		public int orientation;

		public RotateParam(String name, int rotation, int orientation) {
			this.name = name;
			this.rotation = rotation;
			this.orientation = orientation;
		}

	}

	/**
	 * Keys are the first field of each row exactly as written, but findAdapter lowercases only the
	 * requested name.
	 */
	private static final HashMap<String, RotateParam> adapters = new HashMap<String, RotateParam>();

	public static final RotateParam findAdapter(Context ctx, String name) {
		if (adapters.isEmpty()) {
			try {
				InputStream is = ctx.getAssets().open("camera_rotate_adapter_param_list.dat");
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str;
				// each line: name=>rotation=>orientation, '#' starts a comment
				while ((str = br.readLine()) != null) {
					if (!str.startsWith("#") && !TextUtils.isEmpty(str)) {
						String[] arr = str.split("=>");
						if (arr != null && arr.length == 3) {
							int rotation = -1;
							int orientation = -1;
							try {
								rotation = Integer.parseInt(arr[1]);
								orientation = Integer.parseInt(arr[2]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// -1 also marks a parse failure, so a row whose rotation or
							// orientation is literally -1 is dropped too.
							if (rotation != -1 && orientation != -1) {
								String camera = arr[0];
								adapters.put(camera, new RotateParam(camera, rotation, orientation));
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return adapters.get(name.toLowerCase());
	}

}
