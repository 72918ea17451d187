/*
 * Wraps a bare file path as a Pictured item that has no picture value. The id comes from
 * ImageUtils.md5 of the path given to the constructor, and it is not recomputed when setFullPath
 * changes the path.
 */
package com.dordador.imagetalk.model;

import com.dordador.util.ImageUtils;

public final class SimpleIdentity implements Pictured {
    private String id;
    private String fullPath;

    public SimpleIdentity(String fullPath) {
        this.id = ImageUtils.md5(fullPath);
        this.fullPath = fullPath;
    }
    
    @Override
    public final String getDisplayId() {
        return this.id;
    }

    @Override
    public final String getPicture() {
        return null;
    }

    @Override
    public final void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public final String getFullPath() {
        return this.fullPath;
    }
}
