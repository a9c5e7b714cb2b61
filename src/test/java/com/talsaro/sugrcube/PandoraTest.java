/*
 * Exercises the Pandora source through the home page's Pandora card and PandoraDetailPage against
 * the StandInCube. Play/pause and the song list button first bring up a login dialog, filled in
 * through SourceUi.logIn. Only after a successful login does the cube get its source switch or the
 * detail page open. The tests then check the Pandora requests the cube records, such as rating,
 * genre and station choice and logout, and the card and lists that follow the cube's replies.
 * Holding the cube's monitor delays its replies, so the app's handling of late answers can be
 * checked.
 */
package com.talsaro.sugrcube;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import standin.StandInCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: Pandora (outside zh): log in from play/pause or the song list, like/ban on the card, stations and genres, log out. */
public class PandoraTest extends AppTest {

    @Test
    public void playPauseLogsInFirstThenPlaysLikeBan() {
        HomePage home = home();
        View card = SourceUi.showSource(home, PandoraFragment.class);
        card.findViewById(R.id.play_or_pause).performClick();
        Host.run(200);
        // A wrong password must show the dialog's error row and send no source switch. The dialog
        // stays up for the second attempt below.
        Dialog dialog = SourceUi.logIn("listener@example.com", "wrong");
        assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.dialog_login_error_ll).getVisibility() == View.VISIBLE, 10000));
        assertFalse(cube.ops().contains("radio.change_type"));

        // logged in, the press goes on: the cube switches to Pandora and plays
        SourceUi.logIn("listener@example.com", "password");
        awaitOp("radio.change_type");
        assertFalse(dialog.isShowing());
        assertEquals("pandora", last(cube, "radio.change_type").optString("type"));
        // The title comes from the cube's own state, so the card must show whatever the cube
        // plays, next to the station name.
        String song = cube.audioInfo().optString("title");
        assertTrue(Host.waitFor(() -> Host.texts(card).contains(song) && Host.texts(card).contains("Classic Rock"), 10000));

        View like = card.findViewById(R.id.like_song);
        like.performClick();
        awaitOp("pandora.rate_like");
        // The like must carry the id of the song the cube is playing. The like button's background
        // then turns to the pressed drawable.
        assertEquals(cube.audioInfo().optString("id"), last(cube, "pandora.rate_like").optString("id"));
        assertTrue(Host.waitFor(() -> SourceUi.res(like.getBackground()) == R.drawable.pandora_like_pressed, 10000));
        card.findViewById(R.id.dislike_song).performClick();
        awaitOp("pandora.rate_ban");
        // A ban moves on from the song: the old title leaves the card and the cube's new title
        // appears.
        assertTrue(Host.waitFor(() -> !Host.texts(card).contains(song) && Host.texts(card).contains(cube.audioInfo().optString("title")), 10000));
    }

    @Test
    public void loginPendingWhileAnotherCubeIsSelected() throws Exception {
        // A second cube lets the test change the selection while the first cube's login reply is
        // held back.
        StandInCube den = new StandInCube("127.0.0.3", "SN0002", "Den");
        den.start();
        try {
            HomePage home = home();
            CubesManager cm = CubesManager.getInstance();
            assertTrue(Host.waitFor(() -> cm.getCubeBySn("SN0002") != null, 15000));
            // SN0001 is selected explicitly so the login goes to the main cube, whichever cube the
            // app picked on its own.
            cm.selectCubeByUser("SN0001");
            Host.run(500);
            SourceUi.showSource(home, PandoraFragment.class).findViewById(R.id.play_or_pause).performClick();
            Host.run(200);
            Dialog dialog;
            synchronized (cube) { // the stand-in cube answers nothing while this holds it
                dialog = SourceUi.logIn("listener@example.com", "password");
                // Seeing the login request logged proves the app sent it while the reply is still
                // blocked.
                awaitOp("pandora.login");
                // the other cube is selected: the dialog closes before the reply comes
                cm.selectCubeByUser("SN0002");
                Host.run(300);
                assertFalse(dialog.isShowing());
            }
            // the late reply still marks the first cube logged in
            assertTrue(Host.waitFor(() -> cm.getCubeBySn("SN0001").isPandoraLoggedIn(), 5000));
        } finally {
            den.stop();
        }
    }

    @Test
    public void stationsAndGenresThenLogOut() throws InterruptedException {
        HomePage home = home();
        SourceUi.showSource(home, PandoraFragment.class);
        // The first press on the song list only asks for login. Once the dialog closes, the second
        // press opens the detail page.
        home.findViewById(R.id.songListBtn).performClick();
        Host.run(200);
        Dialog dialog = SourceUi.logIn("listener@example.com", "password");
        assertTrue(Host.waitFor(() -> !dialog.isShowing(), 10000));
        home.findViewById(R.id.songListBtn).performClick();
        PandoraDetailPage page = next(PandoraDetailPage.class);

        // my stations; a station from a genre is added to them
        SourceUi.awaitTexts(page, "Classic Rock");
        // Creating a station lists genres, then the chosen genre's stations. Tapping Bebop sends
        // pandora.genre_choose with its id.
        page.findViewById(R.id.create_station_text).performClick();
        SourceUi.awaitTexts(page, "Rock", "Jazz", "Pop");
        SourceUi.tapRow((ListView) page.findViewById(R.id.genres_listview), "Jazz");
        SourceUi.awaitTexts(page, "Smooth Jazz", "Bebop");
        ListView stations = (ListView) page.findViewById(R.id.song_list_view);
        SourceUi.tapRow((ListView) page.findViewById(R.id.station_listview), "Bebop");
        // the new list comes in on the connection's thread; the list shown changes on the UI thread only
        for (int i = 0; i < 500 && !cube.ops().contains("pandora.genre_choose"); i++) {
            // Polls up to 500 times at 20 ms, about 10 s. The extra 200 ms that follows gives the
            // app time to act on the cube's answer.
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // Index of the latest station-list request before the cube is held. A larger index proves
        // the app asked again after the genre choice.
        int asked = cube.ops().lastIndexOf("pandora.stations_list");
        CubeModel model = CubesManager.getInstance().getCubeBySn(cube.serial);
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            assertTrue(Host.waitFor(() -> cube.ops().lastIndexOf("pandora.stations_list") > asked, 10000));
        }
        for (int i = 0; i < 500 && model.getPandoraSongList().size() < 2; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // While the model already holds two stations, the adapter must still show one, so the
        // model update alone does not change the shown list. Both stations are expected on screen
        // next.
        assertEquals(1, stations.getAdapter().getCount());
        assertEquals("1012", last(cube, "pandora.genre_choose").optString("id"));
        SourceUi.awaitTexts(page, "Classic Rock", "Bebop");

        // Choosing the new station sends its id and marks its row with the playing flag.
        SourceUi.tapRow(stations, "Bebop");
        awaitOp("pandora.station_choose");
        assertEquals("1012", last(cube, "pandora.station_choose").optString("id"));
        assertTrue(Host.waitFor(() -> SourceUi.rowWith(stations, "Bebop")
                .findViewById(R.id.song_list_playing_flag).getVisibility() == View.VISIBLE, 10000));

        // log out from the avatar: the lists empty
        page.findViewById(R.id.avatarImageView).performClick();
        Host.run(200);
        // The confirmation is the latest dialog, and its positive button sends pandora.logout.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOp("pandora.logout");
        assertTrue(Host.waitFor(() -> !Host.texts(page).contains("Bebop"), 10000));
        assertEquals(0, stations.getAdapter().getCount());
    }
}
