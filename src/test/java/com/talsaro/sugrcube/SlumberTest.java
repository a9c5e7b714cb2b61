package com.talsaro.sugrcube;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: the Slumber page's song list shows the cube's slumber sounds and plays the one tapped. */
public class SlumberTest extends AppTest {
    @Test
    public void listsAndPlaysASound() {
        openSongList(home(), SlumberFragment.class);
        SlumberDetailPage page = next(SlumberDetailPage.class);
        ListView list = (ListView) page.findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("White Noise"), 10000));
        assertEquals("[Rain, Ocean Waves, Forest Night, White Noise]", Host.texts(list).toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Host.waitFor(() -> "Ocean Waves".equals(cube.audioInfo().optString("title")), 10000));
        assertEquals("slumber", cube.audioInfo().optString("type"));
        assertEquals("2", cube.requests.get(cube.ops().lastIndexOf("audio.play")).optString("id"));
        // the row of the sound playing gets the playing mark
        assertTrue(Host.waitFor(() -> list.getChildAt(1).findViewById(R.id.song_list_playing_flag).isShown(), 5000));
        assertTrue(!list.getChildAt(0).findViewById(R.id.song_list_playing_flag).isShown());
    }
}
