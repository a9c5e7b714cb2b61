package com.talsaro.sugrcube;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsaro.sugrcube.progresswheel.ProgressWheel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import host.Host;
import standin.EncoderLibrary;
import standin.StandInCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: Wi-Fi set-up by sound (drawer "add cube" → CubeSetupPage). The cube being set up is a second stand-in
 * (SN0002 at 127.0.0.3) that joins the network once the sound has played, with its settings not yet done.
 * Robolectric's AudioTrack is at the end of its data at once and never notifies; {@link PlayingTrack} plays it
 * as the platform does (see there).
 */
@Config(shadows = CubeSetupTest.PlayingTrack.class)
public class CubeSetupTest extends AppTest {
    /**
     * The second cube is null until a test creates it, which is why end checks it before stopping
     * it.
     */
    private StandInCube fresh;

    @After
    @Override
    public void end() throws Exception {
        // The base teardown runs first, so the selected cube, the host and the servers stop before
        // this cube does.
        super.end();
        if (fresh != null) {
            fresh.stop();
        }
    }

    @Test
    public void setsUpANewCubeBySound() throws Exception {
        CubeSetupPage page = openSetup();
        assertEquals("HomeNet", ((TextView) page.findViewById(R.id.ssid_textview)).getText().toString());
        Button next = (Button) page.findViewById(R.id.next_step_button);
        // The next button stays disabled until a password is typed.
        assertFalse(next.isEnabled());
        ((EditText) page.findViewById(R.id.password_edittext)).setText("secret12");
        assertTrue(next.isEnabled());
        next.performClick();
        Host.run(100);

        // step two: the home page's search has ended; the tap plays the sound and searches again
        Host.waitFor(() -> !CubeDiscoveryManager.getInstance().isDiscovering(), 15000);
        ProgressWheel wheel = (ProgressWheel) page.findViewById(R.id.progress_wheel);
        TextView hint = (TextView) page.findViewById(R.id.hint_text_view);
        wheel.performClick();
        // degrees reads the wheel's progress, and a value strictly between 0 and 360 shows the
        // wheel advancing with the playback head.
        assertTrue("the wheel moves", Host.waitFor(() -> degrees(wheel) > 0 && degrees(wheel) < 360, 5000));
        assertTrue("discovery runs", Host.waitFor(() -> CubeDiscoveryManager.getInstance().isDiscovering(), 5000));
        // The sound is over when the failure hint shows and the wheel is back at 0; no cube has
        // joined at that point, so the page shows that hint.
        assertTrue("the sound ends", Host.waitFor(() -> hint.getText().toString()
                .equals(page.getString(R.string.cube_setup_failure_hint)) && degrees(wheel) == 0, 10000));

        // the cube heard it and joins the network
        fresh = new StandInCube("127.0.0.3", "SN0002", "Cube");
        // This cube reports its settings as not done, which leads the page to the naming step
        // instead of finishing.
        fresh.setSettingsDone(false);
        fresh.start();
        assertTrue("naming step", Host.waitFor(() -> page.findViewById(R.id.cube_name_edit_text) != null, 15000));
        assertEquals(page.getString(R.string.toast_cube_found), ShadowToast.getTextOfLatestToast());
        // The page asked the new cube for its info before showing the naming step.
        assertTrue(fresh.ops().contains("muno.info"));

        EditText name = (EditText) page.findViewById(R.id.cube_name_edit_text);
        Button submit = (Button) page.findViewById(R.id.submit_btn);
        // An empty name is refused with a toast, and the page stays open.
        name.setText("");
        submit.performClick();
        assertEquals(page.getString(R.string.cube_empty_name_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        name.setText("Den");
        // Picking Chinese makes the new cube say hello in that language right away, before
        // submitting.
        page.findViewById(R.id.lang_cn_toggle_text_view).performClick();
        JSONObject hello = await(fresh, "muno.say_hello");
        assertEquals("cn", hello.getString("lang"));
        submit.performClick();
        assertTrue(page.isFinishing());
        JSONObject settings = await(fresh, "muno.settings");
        assertEquals("Den", settings.getString("name"));
        assertEquals("cn", settings.getString("lang"));
        // A cube with language support gets one settings request carrying both name and language,
        // and no separate rename.
        assertFalse(fresh.ops().contains("muno.rename"));
    }

    /** No Wi-Fi name known yet: refused; "no password" sends ""; a cube without language support is only renamed. */
    @Test
    public void noWifiRefusedNoPasswordAndRenameOnly() throws Exception {
        // With null extra info the broadcast reports Wi-Fi as connected but with no SSID, so the
        // page has no network name to use.
        wifi(null);
        CubeSetupPage page = openSetup();
        TextView noPassword = (TextView) page.findViewById(R.id.no_password_textview);
        noPassword.performClick();
        Host.run(100);
        assertEquals(page.getString(R.string.cube_setup_check_wifi), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the page on step one, so no progress wheel exists yet.
        assertNull(page.findViewById(R.id.progress_wheel));

        // The SSID comes in quoted, and the page shows it without the quotes.
        wifi("\"HomeNet\"");
        Host.run(100);
        assertEquals("HomeNet", ((TextView) page.findViewById(R.id.ssid_textview)).getText().toString());
        noPassword.performClick();
        Host.run(100);
        Fragment two = page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The no-password link passes an empty string, not null, as the password to step two.
        assertEquals("", two.getArguments().getString(CubeSetupStepTwoFragment.EXTRA_PASSWORD));

        fresh = new StandInCube("127.0.0.3", "SN0002", "Cube");
        fresh.setSettingsDone(false);
        // A null language makes this cube report no language support, so naming it only sends
        // muno.rename.
        fresh.setLanguage(null);
        page.findViewById(R.id.progress_wheel).performClick();
        // the user leaves the app while the cube joins: the naming step is there on return
        ActivityController<?> c = host.started.get(host.started.size() - 1);
        // The page is stopped after saving its state, so the naming step has to appear while the
        // activity is in the background.
        c.pause().saveInstanceState(new Bundle()).stop();
        fresh.start();
        assertTrue("naming step", Host.waitFor(() -> page.findViewById(R.id.cube_name_edit_text) != null, 15000));
        c.restart().resume();
        ((EditText) page.findViewById(R.id.cube_name_edit_text)).setText("Attic");
        page.findViewById(R.id.submit_btn).performClick();
        assertTrue(page.isFinishing());
        assertEquals("Attic", await(fresh, "muno.rename").getString("name"));
        assertFalse(fresh.ops().contains("muno.settings"));
    }

    @Test
    public void helpOpensTheLocalPage() throws Exception {
        CubeSetupPage first = openSetup();
        first.findViewById(R.id.no_password_textview).performClick();
        Host.run(100);
        // turned, the page keeps its step
        CubeSetupPage page = (CubeSetupPage) host.started.get(host.started.size() - 1).recreate().get();
        Host.run(100);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CubeSetupStepTwoFragment);
        assertTrue(shadowOf(page).clickMenuItem(R.id.help));
        SimpleWebViewPage help = next(SimpleWebViewPage.class);
        // Under the default locale, the help page loads the English local asset.
        assertEquals("file:///android_asset/wifi_help_en.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private CubeSetupPage openSetup() throws Exception {
        // The sound encoder library is loaded before the setup page opens.
        EncoderLibrary.load();
        home().findViewById(R.id.button_addcube).performClick();
        return next(CubeSetupPage.class);
    }

    /** The phone joined the Wi-Fi network with that (quoted) SSID: the system's sticky broadcast. */
    private static void wifi(String ssid) {
        // The NetworkInfo describes a connected Wi-Fi network, and only its extra info, the SSID,
        // varies between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(ssid);
        // The broadcast is sticky, so a receiver registered later still gets the latest state, and
        // each call replaces the one before it.
        Host.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    private static int degrees(ProgressWheel wheel) {
        // ProgressWheel keeps its angle in a private field, which is read by reflection.
        return ReflectionHelpers.getField(wheel, "mProgress");
    }


    /**
     * AudioTrack as the platform plays it: from play() the head moves on at the sample rate (up to the frames
     * written), and every notification period the native side posts NATIVE_EVENT_NEW_POS through
     * AudioTrack.postEventFromNative, which calls the position listener on the track's looper.
     */
    @Implements(AudioTrack.class)
    public static class PlayingTrack extends ShadowAudioTrack {
        /**
         * The real AudioTrack behind this shadow, used for its sample rate and its play state.
         */
        @RealObject
        private AudioTrack track;
        /**
         * Frames between position notifications, as passed to native_set_pos_update_period; 0
         * means no notifications are sent.
         */
        private int period;
        /**
         * Stays -1 until play, when it becomes the uptime at which playback started.
         */
        private long playedFrom = -1;

        @Implementation
        protected int native_set_pos_update_period(int frames) {
            period = frames;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            playedFrom = SystemClock.uptimeMillis();
            // Notifications only start if a period was set before play.
            if (period > 0) {
                notifyAfterPeriod();
            }
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            int written = super.getPlaybackHeadPosition();
            // The head is the number of frames elapsed since play at the sample rate, capped at
            // the frames written. For example, at 44100 Hz, 500 ms after play gives 22050 frames
            // if at least that many were written. Before play the head is 0.
            return playedFrom < 0 ? 0
                    : (int) Math.min(written, (SystemClock.uptimeMillis() - playedFrom) * track.getSampleRate() / 1000);
        }

        private void notifyAfterPeriod() {
            // The delay is one period in milliseconds, at least 1. For example, 4410 frames at
            // 44100 Hz gives 100 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // A track that is no longer playing ends the chain of notifications.
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    return;
                }
                // super reports the frames written, so more stays true until the simulated head
                // reaches the end of the data. The event is still posted once at the end, so the
                // listener sees the final position.
                boolean more = getPlaybackHeadPosition() < super.getPlaybackHeadPosition();
                // postEventFromNative takes a weak reference to the track and hands the event to
                // the track's own handler, as the native side does.
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(track)),
                        ReflectionHelpers.ClassParameter.from(int.class,
                                ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS")),
                        ReflectionHelpers.ClassParameter.from(int.class, 0),
                        ReflectionHelpers.ClassParameter.from(int.class, 0),
                        ReflectionHelpers.ClassParameter.from(Object.class, null));
                if (more) {
                    notifyAfterPeriod();
                }
            }, Math.max(1, period * 1000L / track.getSampleRate()));
        }
    }
}
