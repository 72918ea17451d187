/*
 * A CameraPreference built from XML attributes that holds a list of child CameraPreference
 * objects, starting out empty.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class PreferenceGroup extends CameraPreference{
	private ArrayList<CameraPreference> preferences = new ArrayList<CameraPreference>();

	public PreferenceGroup(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	
}
