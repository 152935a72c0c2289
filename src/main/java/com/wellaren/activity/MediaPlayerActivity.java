/*
 * Shows the title last given to the shared MediaPlayerHelper and one button that toggles its
 * requested play state, laid out vertically in code. The helper lives on ApplicationContext, so
 * the playback it controls outlives this screen.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nigerian.news.today.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.MediaPlayerHelper;

/**
 * The audio screen: the loaded title, and a control that plays or pauses the app's media player.
 */
public final class MediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaPlayerHelper player = ((ApplicationContext) getApplicationContext()).mediaPlayer;
        TextView title = new TextView(this);
        title.setText(player.getTitle());
        final Button playPause = new Button(this);
        // isPlaying reports the requested state, so the label reads Pause even while the stream is
        // still preparing.
        playPause.setText(player.isPlaying() ? R.string.pause : R.string.play);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setPlaying(!player.isPlaying());
                // The label is read back from the helper after the toggle so that it matches the
                // stored request.
                playPause.setText(player.isPlaying() ? R.string.pause : R.string.play);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(playPause);
        setContentView(layout);
    }
}
