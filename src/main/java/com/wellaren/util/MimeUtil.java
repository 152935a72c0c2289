/*
 * Guesses a MIME type from the extension at the end of a URL.
 */
package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeUtil {
    private MimeUtil() {
    }

    /**
     * This guesses the type from the URL's file extension, and returns null when it is unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // The extension is lowercased first, so photo.PNG and photo.png give the same type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
