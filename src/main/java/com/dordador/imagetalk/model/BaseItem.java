/*
 * Adds no fields or behaviour of its own; both constructors pass straight to Item2, so
 * construction and parceling follow whatever Item2 does.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;

/**
 * Base of the feed entries that hold other objects (follow, forward, check-in groups). Like the
 * other Item2 entries, the item id goes into name and the message into description.
 */
public abstract class BaseItem extends Item2 {

    protected BaseItem(String id, String name, long createdAt) {
        super(id, name, createdAt);
    }

    protected BaseItem(Parcel in) {
        super(in);
    }
}
