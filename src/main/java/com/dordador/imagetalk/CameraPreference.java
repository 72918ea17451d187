/*
 * Abstract base that reads the first attribute of a styleable set from the given XML attributes
 * and keeps it with the context.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public abstract class CameraPreference {


    private final String attributeValue;
    private final Context context;

    public CameraPreference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray array = context.obtainStyledAttributes(attrs,
                StyleableIds.Styleable.listPreference, 0, 0);
        // first attribute of the styleable
        attributeValue = array.getString(0);
        // The value is read before recycle, because the array must not be used after it is
        // returned.
        array.recycle();
    }
}
