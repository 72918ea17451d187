/*
 * Holds a display label and an icon drawable together as one mutable pair with public fields.
 */
package com.dordador.imagetalk.model;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public String label;
    public Drawable icon;

    public AppEntry(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
