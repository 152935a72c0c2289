/*
 * Drives the download path of module 1's WebFragment through the WebView's DownloadListener and
 * WebViewClient, then inspects what reached the DownloadManager shadow. The storage permission
 * decides whether a request is queued or the permission is asked for, and the wifi_only setting
 * decides which networks are allowed.
 */
package com.wellaren.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.wellaren.ScreenTest;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class WebFragmentDownloadTest extends ScreenTest {
    /**
     * The storage permission the fragment checks before queuing, granted per test where a request
     * is expected.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private ShadowDownloadManager downloads;

    @Before
    public void openLinkModule() {
        launch(1L);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Fails unless exactly one request was queued, then returns its shadow.
     */
    private ShadowDownloadManager.ShadowRequest onlyRequest() {
        assertEquals(1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(0));
    }

    @Test
    public void pageDownloadBecomesRequest() {
        shadowOf(app).grantPermissions(STORAGE);
        String url = "https://example.com/files/report.pdf";
        // The null argument is the Content-Disposition, so the file name comes from the URL path.
        web.getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 2048);

        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.parse(url), request.getUri());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(folder, "report.pdf")), request.getDestination());
        // Checks that the Download folder exists once the request is queued.
        assertTrue(folder.isDirectory());
        // With wifi_only unset both network types are allowed, and roaming is expected to stay
        // off.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                request.getAllowedNetworkTypes());
        assertFalse(request.getAllowedOverRoaming());
        assertEquals("report.pdf", request.getTitle());
        assertEquals(url, request.getDescription());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationLinkDownloadsOverWifiOnlyWhenSet() {
        shadowOf(app).grantPermissions(STORAGE);
        preferences.edit().putBoolean("wifi_only", true).commit();
        // A link ending in .zip is taken as a download: the override returns true, and the type
        // comes from the extension rather than from a server response.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/files/archive.zip"));

        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals("application/zip", request.getMimeType());
        assertEquals("archive.zip", request.getTitle());
    }

    @Test
    public void withoutPermissionItIsRequestedAndNothingEnqueued() {
        web.getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "agent", null, "application/pdf", 2048);

        // Without a grant the fragment asks for the storage permission and queues nothing.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void xhtmlLinkOpensTheBrowserInsteadOfDownloading() {
        shadowOf(app).grantPermissions(STORAGE);
        // An .xhtml link goes to the in-app browser rather than being treated as a file.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/page.xhtml");

        assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, downloads.getRequestCount());
    }
}
