package com.dorveria.common.model;

import android.net.Uri;

/**
 * One picked or captured file waiting in the upload queue, with the name and description typed
 * for it.
 */
public class UploadFileItem {
    public final Uri uri;
    public final boolean isCamera;
    public String messageText;
    public String fileDescription;

    public UploadFileItem(Uri uri, boolean isCamera) {
        this.uri = uri;
        this.isCamera = isCamera;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }
}
