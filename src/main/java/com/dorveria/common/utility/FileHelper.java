package com.dorveria.common.utility;

import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dorveria.common.model.MediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    /** The columns asked of a content provider for a picked file's name. */
    public static final String[] FILE_PROJECTION = {OpenableColumns.DISPLAY_NAME};

    /** Copies the whole stream into file and closes both. */
    public static void copyFile(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** The MIME type comes from the extension; an unknown one gives application/octet-stream. */
    public static MediaFile FileToMediaFile(File file, boolean isTemp) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return new MediaFile(file.getPath(),
                mimeType == null ? "application/octet-stream" : mimeType, isTemp);
    }
}
