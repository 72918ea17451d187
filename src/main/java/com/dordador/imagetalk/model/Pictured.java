/*
 * Common access to an item's picture, display id and local path.
 */
package com.dordador.imagetalk.model;

public interface Pictured {

    String getFullPath();

    String getDisplayId();

    String getPicture();

    void setFullPath(String path);
}
