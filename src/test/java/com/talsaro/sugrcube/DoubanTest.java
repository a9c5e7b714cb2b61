package com.talsaro.sugrcube;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J23: Douban (zh only): channel groups, choose one, like/unlike/ban on the card; log in (dialog) and out. */
@Config(qualifiers = "zh")
public class DoubanTest extends AppTest {

    @Test
    public void chooseChannelThenLikeUnlikeBan() throws InterruptedException {
        HomePage home = home();
        View card = SourceUi.showSource(home, DoubanFragment.class);
        DoubanDetailPage page;
        // Holding the cube's lock keeps the channel answer back until the page exists and its
        // request has been logged.
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            home.findViewById(R.id.songListBtn).performClick();
            page = next(DoubanDetailPage.class);
            assertTrue(Host.waitFor(() -> cube.ops().contains("douban.channels_list"), 10000));
        }
        // the channels come in on the connection's thread; the list shown changes on the UI thread only
        Thread.sleep(500);
        StickyListHeadersListView channels = (StickyListHeadersListView) page.findViewById(R.id.songListView);
        // The adapter is still empty because the UI thread has not run since the answer came in.
        assertEquals(0, channels.getAdapter().getCount());

        // awaitTexts runs the UI thread until the group headers and channel names show.
        SourceUi.awaitTexts(page, "Language", "Mandarin", "Genre", "Jazz");
        SourceUi.tapRow(channels.getWrappedList(), "Jazz");
        awaitOp("douban.channel_choose");
        assertEquals("douban", last(cube, "radio.change_type").optString("type"));
        assertEquals(12, last(cube, "douban.channel_choose").optInt("id"));
        // The playing flag marks the chosen row once the cube has taken the choice.
        assertTrue(Host.waitFor(() -> SourceUi.rowWith(channels.getWrappedList(), "Jazz")
                .findViewById(R.id.douban_song_list_playing_flag).getVisibility() == View.VISIBLE, 10000));

        // the card plays the channel's song; like, unlike, ban it
        assertTrue(SourceUi.back(host) instanceof HomePage);
        // The card must show the title of the song the cube now reports as playing.
        String song = cube.audioInfo().optString("title");
        assertTrue(Host.waitFor(() -> Host.texts(card).contains(song) && Host.texts(card).contains("Jazz"), 10000));
        View heart = card.findViewById(R.id.favourite_song);
        heart.performClick();
        awaitOp("douban.rate_like");
        // The like request carries the current song's id.
        assertEquals(cube.audioInfo().optString("id"), last(cube, "douban.rate_like").optString("id"));
        assertTrue(Host.waitFor(() -> SourceUi.res(heart.getBackground()) == R.drawable.douban_like_pressed, 10000));
        heart.performClick();
        awaitOp("douban.rate_unlike");
        assertTrue(Host.waitFor(() -> SourceUi.res(heart.getBackground()) == R.drawable.douban_like_normal, 10000));
        // After the unlike, the cube's current song is no longer liked.
        assertFalse(cube.audioInfo().optBoolean("like"));
        card.findViewById(R.id.discard_song).performClick();
        awaitOp("douban.rate_ban");
        // A ban moves to another song: the card drops the old title and shows the title of the new
        // current song.
        assertTrue(Host.waitFor(() -> !Host.texts(card).contains(song) && Host.texts(card).contains(cube.audioInfo().optString("title")), 10000));
    }

    @Test
    public void logInRefusesEmptyAndWrongThenLogsOut() {
        HomePage home = home();
        SourceUi.showSource(home, DoubanFragment.class);
        home.findViewById(R.id.songListBtn).performClick();
        DoubanDetailPage page = next(DoubanDetailPage.class);
        ImageView avatar = (ImageView) page.findViewById(R.id.avatarImageView);
        // While logged out, the avatar shows the login button drawable.
        assertEquals(R.drawable.btn_user_login_normal, SourceUi.res(avatar.getDrawable()));

        avatar.performClick();
        Host.run(200);
        SourceUi.logIn("", "password");
        // Empty fields are refused inside the dialog with a toast and never reach the cube.
        assertEquals("Please input your username", ShadowToast.getTextOfLatestToast());
        SourceUi.logIn("listener@example.com", "");
        assertEquals("Please input your password", ShadowToast.getTextOfLatestToast());
        assertFalse(cube.ops().contains("douban.login"));

        Dialog dialog = SourceUi.logIn("listener@example.com", "wrong");
        // A wrong password keeps the dialog open and shows its error row.
        assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.dialog_login_error_ll).getVisibility() == View.VISIBLE, 10000));
        assertTrue(Host.texts(page).contains(page.getString(R.string.login_error_hint)));
        assertTrue(dialog.isShowing());

        SourceUi.logIn("listener@example.com", "password");
        // A good login closes the dialog, and the avatar then takes the logged-in drawable.
        assertTrue(Host.waitFor(() -> !dialog.isShowing(), 10000));
        assertEquals("listener@example.com", last(cube, "douban.login").optString("username"));
        assertTrue(Host.waitFor(() -> SourceUi.res(avatar.getDrawable()) == R.drawable.pandora_login, 10000));

        // the avatar now offers to log out
        avatar.performClick();
        Host.run(200);
        // Tapping the avatar while logged in asks for confirmation before logging out.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.logout_doubanFM),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOp("douban.logout");
        assertTrue(Host.waitFor(() -> SourceUi.res(avatar.getDrawable()) == R.drawable.btn_user_login_normal, 10000));
    }
}
