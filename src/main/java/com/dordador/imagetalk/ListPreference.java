/*
 * Reads a camera preference from XML attributes: a required key, a title, and arrays of entry
 * labels and entry values.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dordador.util.ImageUtils;

public class ListPreference extends CameraPreference {
    private final String key;
    private final String title;

    private CharSequence entries[];

    private CharSequence entryValues[];

    private boolean enabled = false;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the key, 1 the title, 3 the labels and 2 the values. Missing arrays become
        // empty arrays, and the typed array is recycled once it has been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.listPreference, 0, 0);
        key = ImageUtils.requireNonNull(typedArray.getString(0));
        title = typedArray.getString(1);
        entries = typedArray.getTextArray(3);
        if (entries == null) {
            entries = new CharSequence[0];
        }
        entryValues = typedArray.getTextArray(2);
        if (entryValues == null) {
            entryValues = new CharSequence[0];
        }
        typedArray.recycle();
    }
}
