/*
 * Pairs a title with a list of Session items; both fields are public and mutable.
 */
package com.dordador.imagetalk.model;

import java.util.ArrayList;

public final class ItemGroup {

    public String title;
    public ArrayList<Session> items;

    public ItemGroup(String title, ArrayList<Session> items) {
        this.title = title;
        this.items = items;
    }
}
