/*
 * Owns at most one MediaPlayer at a time. load() releases any previous player and starts
 * asynchronous preparation; the playing flag records the request, and whichever of setPlaying or
 * the prepared callback comes second actually starts playback.
 */
package com.wellaren.helper;

import android.media.MediaPlayer;

import com.wellaren.core.ErrorLogger;

/**
 * The app's one audio player: load() sets a player up for a URL, and setPlaying() starts or pauses it,
 * starting once the stream is prepared.
 */
public final class MediaPlayerHelper {
    private MediaPlayer player;
    private String title;
    private boolean prepared;
    private boolean playing;

    public void load(String url, String title) {
        if (this.player != null) {
            this.player.release();
        }
        this.title = title;
        // Clearing prepared before the new player exists stops setPlaying from touching a player
        // that is not ready yet.
        this.prepared = false;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // playing keeps its value across load(), so a play request made earlier starts the
                // new stream as soon as it is prepared.
                if (playing) {
                    mp.start();
                }
            }
        });
        try {
            this.player.setDataSource(url);
            this.player.prepareAsync();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (!this.prepared) {
            return;
        }
        if (playing) {
            this.player.start();
        } else if (this.player.isPlaying()) {
            this.player.pause();
        }
    }

    /**
     * This tells whether playing was asked for, which holds before the stream is prepared too.
     */
    public boolean isPlaying() {
        return this.playing;
    }

    public String getTitle() {
        return this.title;
    }
}
