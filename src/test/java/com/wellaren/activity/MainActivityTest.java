/*
 * Checks which module MainActivity opens: a launcher Intent falls back to the first module, a Link
 * module loads its URL with the locale's language header, and an HTML module loads its markup
 * under the wellaren_base URL; each launch records the module guid.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaren.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends ScreenTest {
    @Test
    public void launcherOpensFirstModule() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals(LINK_URL, web.getLastLoadedUrl());
        // Robolectric's default locale is en-US, which gives this header value.
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("8d3c2f4e-0a51-4b8e-9e6f-1c2d3e4f5a01", preferences.getString("current_guid", null));
    }

    @Test
    public void moduleIdExtraOpensThatModule() {
        launch(2L);

        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("http://wellaren_base", page.baseUrl);
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data.contains("<h1>Headlines</h1>"));
        assertEquals("8d3c2f4e-0a51-4b8e-9e6f-1c2d3e4f5a02", preferences.getString("current_guid", null));
    }
}
