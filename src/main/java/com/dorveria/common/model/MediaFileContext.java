package com.dorveria.common.model;

import java.io.File;

/**
 * The file that uploadNext sends for one queued item; isTemp when it is a copy to delete after.
 */
public class MediaFileContext {
    public boolean isTemp;
    public MediaFile mediaFile;
    public File file;
}
