/*
 * Works out where a download goes: URLUtil guesses the file name from the URL, the
 * Content-Disposition and the MIME type, and the destination is that name inside the public
 * Download folder, which prepare() creates when it is missing.
 */
package com.wellaren.helper;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Downloads are saved in the public Download folder.
 */
public final class DownloadHelper {
    private File getFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void prepare() {
        getFolder().mkdirs();
    }

    public String buildFileName(String contentDisposition, String url, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri buildDestinationUri(String fileName) {
        return Uri.fromFile(new File(getFolder(), fileName));
    }
}
