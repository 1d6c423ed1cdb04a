/*
 * Robolectric tests that launch MainActivity and check the grid that Tab1 builds. One test checks
 * that every label appears on its own button, in order. The other checks that a tap starts one
 * player loaded with the sound for that position. The very tall screen qualifier matters because a
 * GridView only holds child views for rows on screen, and both tests reach items by child index.
 */
package com.ixdelia.solidsoundboard;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.GridView;

import com.ixdelia.solidsoundboard.tabs.Tab1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h4000dp")
public class MainActivityTest {

    /**
     * Each test gets a fresh activity taken through create, start and resume, so the fragment is
     * attached and the grid is laid out before the next field looks it up.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final GridView grid = (GridView) activity.findViewById(R.id.tabOneGridView);

    @Test
    public void launchShowsEveryLabelInOrder() {
        String[] items = ((Tab1) activity.getSupportFragmentManager().getFragments().get(0)).items;
        assertEquals(items.length, grid.getChildCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((Button) grid.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tapPlaysTheTappedSound() {
        // The shadow player needs media info for any source it loads, and this provider answers
        // every source, so create succeeds whatever sound is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records each player's shadow as it is created, so the test can count the players and
        // read their source and state.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });

        // Child 57 must be the item whose sound is R.raw.informant. Exactly one recorded player
        // shows that a single tap makes a single player.
        grid.getChildAt(57).performClick();

        assertEquals(1, players.size());
        assertEquals(R.raw.informant, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
