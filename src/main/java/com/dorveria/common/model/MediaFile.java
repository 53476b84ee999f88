package com.dorveria.common.model;

/**
 * A file on disk with its MIME type; isTemp tells a copy made for the upload.
 */
public class MediaFile {
    public final String path;
    public final String mimeType;
    public final boolean isTemp;

    public MediaFile(String path, String mimeType, boolean isTemp) {
        this.path = path;
        this.mimeType = mimeType;
        this.isTemp = isTemp;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
