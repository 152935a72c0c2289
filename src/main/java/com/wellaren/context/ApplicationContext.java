/*
 * Builds, once per process, the shared services that activities and fragments reach by casting
 * getApplicationContext(), and exposes them as public fields. Each one is created in onCreate,
 * before any activity runs.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.wellaren.core.ConnectionSettings;
import com.wellaren.core.ErrorLogger;
import com.wellaren.core.ModuleTracker;
import com.wellaren.core.ThemeManager;
import com.wellaren.data.DataManager;
import com.wellaren.helper.DownloadHelper;
import com.wellaren.helper.MediaPlayerHelper;

/**
 * The app's Application: it creates the services that screens read from it.
 */
public final class ApplicationContext extends Application {
    public DataManager dataManager;
    public String userAgent;
    public DownloadHelper downloadHelper;
    public ConnectionSettings connectionSettings;
    public ThemeManager themeManager;
    public ModuleTracker moduleTracker;
    public MediaPlayerHelper mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing or malformed module file is logged rather than stopping start-up, and
        // dataManager then stays null.
        try {
            this.dataManager = new DataManager(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // The default WebView user agent is read once here and kept for reuse.
        this.userAgent = WebSettings.getDefaultUserAgent(this);
        this.downloadHelper = new DownloadHelper();
        this.connectionSettings = new ConnectionSettings(this);
        this.themeManager = new ThemeManager(this);
        this.moduleTracker = new ModuleTracker(this);
        this.mediaPlayer = new MediaPlayerHelper();
    }
}
