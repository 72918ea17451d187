/*
 * Base type for objects that expose a string id through getDisplayId.
 */
package com.dordador.imagetalk.model;

public abstract class Identifiable {
    public abstract String getDisplayId();
}
