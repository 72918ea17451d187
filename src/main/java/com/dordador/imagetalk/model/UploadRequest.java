/*
 * Bundles a photo post item, an upload progress listener and a multipart entity into one holder.
 * The three fields are public and stored as given, with no checks for null.
 */
package com.dordador.imagetalk.model;

import org.apache.http.entity.mime.MultipartEntity;

import com.dordador.util.UploadProgressListener;

public final class UploadRequest {
    public MultipartEntity entity;
    public UploadProgressListener callback;
    public PhotoPostItem request;

    public UploadRequest(PhotoPostItem request, UploadProgressListener callback, MultipartEntity entity) {
        this.request = request;
        this.callback = callback;
        this.entity = entity;
    }
}
