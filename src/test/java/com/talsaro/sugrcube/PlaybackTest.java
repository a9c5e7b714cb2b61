/*
 * Checks the home page's music source pages and volume controls against the StandInCube. The tests
 * find a source page's root view by fragment class, press its buttons and wait for the matching
 * request in the cube's log. They then wait for the page to show what the cube reports back, such
 * as the song title. The volume tests drive the hardware keys and the function panel slider. A
 * slider release sends audio.volume, or audiosync.update when the selected cube leads a paired
 * group. One test runs under the zh qualifier for the Douban page and its cover image.
 */
package com.talsaro.sugrcube;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import host.Host;
import standin.StandInCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 music source pages (play/pause, switching source, previous/next, what plays, cover) and J8 volume (keys, slider, paired group). */
public class PlaybackTest extends AppTest {

    @Test
    public void sourcePagesPlayStepAndSwitchSource() {
        HomePage home = home();
        View local = page(home, LocalFmFragemt.class);
        // the stand-in's current song, paused, on the page the pager moved to
        assertTrue(Host.waitFor(() -> title(local).equals("Morning Light") && home.getmState() == CubeModel.MusicFM.local, 5000));
        assertEquals("Local", ((TextView) local.findViewById(R.id.singer_name)).getText().toString());
        ToggleButton play = (ToggleButton) local.findViewById(R.id.play_or_pause);
        // The toggle starts unchecked for the paused song. It becomes checked only after the cube
        // pushes its new state.
        assertTrue(!play.isChecked());

        // same source: play/pause toggles on the cube, the page follows its push
        play.performClick();
        awaitOp("audio.play_pause_toggle");
        assertTrue(Host.waitFor(play::isChecked, 5000));
        // progress: after two seconds of play, a fresh audio.info (the repeat button asks for one) moves the wheel
        Host.run(2000);
        local.findViewById(R.id.repeat_song).performClick();
        awaitOp("local.toggle_repeat_mode");
        ProgressWheel wheel = (ProgressWheel) local.findViewById(R.id.progress_wheel);
        assertTrue(Host.waitFor(() -> wheel.getProgress() > 0, 5000));

        // Next and then previous must change the title and bring it back, so the page follows each
        // track change the cube reports.
        local.findViewById(R.id.next_song).performClick();
        awaitOp("audio.next");
        assertTrue(Host.waitFor(() -> title(local).equals("City Walk"), 5000));
        local.findViewById(R.id.previous_song).performClick();
        awaitOp("audio.prev");
        assertTrue(Host.waitFor(() -> title(local).equals("Morning Light"), 5000));

        // another source's play button switches the cube to it; the pager follows
        View radio = page(home, RadioFragment.class);
        radio.findViewById(R.id.play_or_pause).performClick();
        awaitOp("radio.change_type");
        JSONObject change = last("radio.change_type");
        // The switch request must name the new source and ask it to start playing.
        assertEquals("bbcradio", change.optString("type"));
        assertEquals("true", change.optString("autostart"));
        assertTrue(Host.waitFor(() -> title(radio).equals("City Radio"), 5000));
        assertTrue(Host.waitFor(() -> home.getmState() == CubeModel.MusicFM.bbcradio, 5000));
        // Once the cube left the local source, the local page shows an empty title.
        assertEquals("", title(local));
    }

    @Test
    public void volumeKeysAndSlider() {
        HomePage home = home();
        // onKeyDown must consume the volume key and send a relative "+" step. The volume reads 35
        // after it, and the down key brings it back to 30, a step of 5 each way here.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        awaitOp("audio.volume");
        assertEquals("+", last("audio.volume").optString("value"));
        assertTrue(Host.waitFor(() -> CubesManager.getInstance().getCubeBySn("SN0001").getVolume() == 35, 5000));
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(Host.waitFor(() -> "-".equals(last("audio.volume").optString("value")), 5000));
        assertTrue(Host.waitFor(() -> CubesManager.getInstance().getCubeBySn("SN0001").getVolume() == 30, 5000));

        // the function panel's slider shows the cube's volume and sets it on release
        home.findViewById(R.id.functionBtn).performClick();
        Host.run(500);
        FunctionFragment panel = (FunctionFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        SeekBar slider = (SeekBar) panel.getView().findViewById(R.id.volume);
        // The slider opens at the cube's current 30. setProgress does not call
        // onStopTrackingTouch, so the test calls the listener itself, and the release sends the
        // absolute value 60.
        assertEquals(30, slider.getProgress());
        slider.setProgress(60);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertTrue(Host.waitFor(() -> last("audio.volume").optInt("value") == 60, 5000));
        assertEquals(60, cube.info().optInt("volume"));
    }

    /**
     * Runs under the zh resource qualifier. page would fail with an AssertionError if the home
     * page held no DoubanFragment.
     */
    @Test
    @Config(qualifiers = "zh")
    public void streamedSongShowsItsCover() {
        HomePage home = home();
        View douban = page(home, DoubanFragment.class);
        ImageView cover = (ImageView) douban.findViewById(R.id.cover_image);
        douban.findViewById(R.id.play_or_pause).performClick();
        awaitOp("radio.change_type");
        assertEquals("douban", last("radio.change_type").optString("type"));
        assertTrue(Host.waitFor(() -> title(douban).equals("Song 1"), 5000));
        assertEquals("Mandarin", ((TextView) douban.findViewById(R.id.singer_name)).getText().toString());
        // the cover the cube names is fetched from it and shown
        assertTrue(Host.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == StandInCube.COVER_WIDTH, 5000));
        assertEquals(StandInCube.COVER_HEIGHT, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void sliderOfAPairedServerUpdatesTheGroup() throws Exception {
        // A second cube acts as the client of the pair.
        StandInCube client = new StandInCube("127.0.0.3", "SN0002", "Right");
        client.start();
        try {
            HomePage home = home();
            CubesManager cm = CubesManager.getInstance();
            assertTrue(Host.waitFor(() -> cm.getCubeBySn("SN0001") != null && cm.getCubeBySn("SN0002") != null, 15000));
            // paired as the pairing page pairs them: SN0001 the server (left), SN0002 its client (right)
            CubeModel server = cm.getCubeBySn("SN0001");
            // Pairs through CubesManager directly: SN0001 starts as server on channel L. SN0002
            // starts as client on channel R, pointing at SN0001 and taking the server's current
            // volume.
            cm.sStartAudioSync("SN0001", server.makeAudioSyncInfoAsServer(CubeModel.AudioSyncInfo.CHANNEL_L), null);
            cm.sStartAudioSync("SN0002", cm.getCubeBySn("SN0002").makeAudioSyncInfoAsClient("127.0.0.2", "SN0001",
                    CubeModel.AudioSyncInfo.CHANNEL_R, server.getVolume()), null);
            // Both models must record their sync info before the slider is used, or the panel
            // could take the unpaired path.
            assertTrue(Host.waitFor(() -> server.getAudioSyncInfo() != null && cm.getCubeBySn("SN0002").getAudioSyncInfo() != null, 5000));
            cm.selectCubeByUser("SN0001");
            Host.run(500);

            home.findViewById(R.id.functionBtn).performClick();
            Host.run(500);
            FunctionFragment panel = (FunctionFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
            SeekBar slider = (SeekBar) panel.getView().findViewById(R.id.volume);
            // With the selected cube leading a group, releasing at 45 must set 45 on both cubes.
            // The main cube must get no audio.volume.
            slider.setProgress(45);
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            // the group's volume goes to the client and the server, not as a plain volume
            assertTrue(Host.waitFor(() -> client.ops().contains("audiosync.update") && cube.ops().contains("audiosync.update"), 5000));
            assertEquals(45, client.info().optInt("volume"));
            assertEquals(45, cube.info().optInt("volume"));
            assertTrue(!cube.ops().contains("audio.volume"));
        } finally {
            client.stop();
        }
    }

    /**
     * Returns the root view of the first fragment of the given class in the home page's fragment
     * manager. Fails with an AssertionError naming the class when none is attached, and getView
     * can still be null if that fragment has no view yet.
     */
    private static View page(HomePage home, Class<? extends Fragment> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /**
     * Reads a source page's song_name text, where an empty string means no song is shown.
     */
    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.song_name)).getText().toString();
    }

}
