/*
 * Hosts the sound grid fragment and plays one sound per tap. onCreate adds Tab1 only on a fresh
 * start. TabOneItemClicked creates a new player from the sound at that position in
 * Tab1.soundfiles, and the player releases itself when playback ends.
 */
package com.ixdelia.solidsoundboard;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelia.solidsoundboard.tabs.Tab1;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing Tab1, so adding another would
        // stack a second grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Tab1()).commit();
        }
    }

    public void TabOneItemClicked(int position) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Tab1.soundfiles[position]);
        // Each tap owns its own player, so overlapping sounds can play, and each one is freed when
        // it finishes.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
