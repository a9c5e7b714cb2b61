/*
 * Tests the cube's song library page, reached from the Local page's song list button: playing,
 * marking and deleting songs, searching by title, and creating, filling, opening, playing from,
 * editing, renaming and deleting a playlist. The tests act on list rows and dialogs, then wait on
 * the shown texts or the cube's now-playing info, and read the matching request from the cube's
 * records to check its fields. The row helpers only see the rows laid out, which the tall screen
 * of the config keeps to every row. tab gives the page's fragments by index: 0 is the songs tab, 1
 * the playlists tab.
 */
package com.talsaro.sugrcube;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19: the cube's library from the Local page's song list button: the songs tab (play, delete marked
 * songs, search) and the playlists tab (create and fill with the picker, open, play, remove a song,
 * rename, delete), following the cube's album pushes.
 */
@Config(qualifiers = "h1200dp")
public class LibraryTest extends AppTest {
    /**
     * Plays a song, checks that marking nothing is refused, then deletes one marked song on the
     * cube.
     */
    @Test
    public void songsPlayAndDelete() {
        LocalFmDetailPage page = library();
        ListView songs = (ListView) tab(page, 0).getView().findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(songs).contains("Slow River"), 10000));
        // The songs show in the order the cube lists them.
        assertEquals(Arrays.asList("Morning Light", "City Walk", "Slow River"), Host.texts(songs));

        click(songs, "Slow River");
        assertTrue(Host.waitFor(() -> "Slow River".equals(cube.audioInfo().optString("title")), 10000));
        // Slow River is the third song and is played by its id, 3.
        assertEquals("3", request("audio.play").optString("id"));

        // long press marks; nothing marked is refused; the marked song is deleted on the cube
        songs.getOnItemLongClickListener().onItemLongClick(songs, row(songs, "City Walk"), 1, 1);
        View bar = tab(page, 0).getView().findViewById(R.id.selection_bottom_bar);
        assertTrue(bar.isShown());
        tab(page, 0).getView().findViewById(R.id.delete).performClick();
        // With nothing marked yet, delete shows this toast and sends nothing.
        assertEquals("none selected", ShadowToast.getTextOfLatestToast());
        assertFalse(cube.ops().contains("local.delete_songs"));
        // In selection mode a tap marks the row rather than playing it.
        click(songs, "City Walk");
        tab(page, 0).getView().findViewById(R.id.delete).performClick();
        assertTrue(Host.waitFor(() -> !Host.texts(songs).contains("City Walk"), 10000));
        assertEquals("2", request("local.delete_songs").optJSONArray("songs").optJSONObject(0).optString("id"));
        // The bottom bar hides again once the delete is done.
        assertFalse(bar.isShown());
    }

    @Test
    public void searchFindsByTitle() {
        LocalFmDetailPage page = library();
        ListView songs = (ListView) tab(page, 0).getView().findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(songs).contains("Slow River"), 10000));
        shadowOf(page).clickMenuItem(R.id.search);
        LocalSearchPage search = next(LocalSearchPage.class);
        ListView found = (ListView) search.findViewById(R.id.list_view);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("WALK", false);
        // The filter runs on the UI thread, so a short run lets the result list fill.
        Host.run(100);
        assertEquals(Arrays.asList("City Walk"), Host.texts(found));
        click(found, "City Walk");
        assertTrue(Host.waitFor(() -> "City Walk".equals(cube.audioInfo().optString("title")), 10000));
    }

    @Test
    public void playlists() throws InterruptedException {
        LocalFmDetailPage page = library();
        ListView songs = (ListView) tab(page, 0).getView().findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(songs).contains("Slow River"), 10000));
        View albumsTab = tab(page, 1).getView();
        ListView albums = (ListView) albumsTab.findViewById(R.id.list_view);

        // create: an empty name is refused; album.add, then the picker adds the songs marked
        albumsTab.findViewById(R.id.new_album_text_view).performClick();
        // Created through the dialog helper, which runs 100 ms first so the dialog just opened is
        // the latest.
        AlertDialog dialog = dialog();
        // The name field starts empty, so OK is disabled until a name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        editText(dialog.getWindow().getDecorView()).setText("Road Trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlbumSongSelectionPage picker = next(AlbumSongSelectionPage.class);
        assertFalse(picker.isFinishing());
        ViewGroup pickList = (ViewGroup) picker.findViewById(R.id.list_view);
        assertTrue(Host.texts(pickList).containsAll(Arrays.asList("Morning Light", "City Walk", "Slow River")));
        // Each item_view tap marks its song in the picker; two songs are marked here.
        row(pickList, "City Walk").findViewById(R.id.item_view).performClick();
        row(pickList, "Slow River").findViewById(R.id.item_view).performClick();
        shadowOf(picker).clickMenuItem(R.id.save);
        // Saving closes the picker; the album.add_songs request then must carry both marked songs.
        assertTrue(Host.waitFor(picker::isFinishing, 10000));
        assertEquals(2, request("album.add_songs").optJSONArray("songs_key").length());
        assertTrue(Host.waitFor(() -> Host.texts(albums).contains("Road Trip"), 10000));

        // open (its songs come in on the connection's thread, the list shown changes on the UI thread only),
        // play from it, remove a song
        ListView albumSongs = (ListView) albumsTab.findViewById(R.id.album_song_list_view);
        // The index of the last album.songs before the tap lets the wait below require a new one.
        int asked = cube.ops().lastIndexOf("album.songs");
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            click(albums, "Road Trip");
            assertTrue(Host.waitFor(() -> cube.ops().lastIndexOf("album.songs") > asked, 10000));
        }
        // Thread.sleep, unlike Host.run, leaves the UI thread idle, so a reply can arrive
        // meanwhile but the shown list must still be empty.
        Thread.sleep(500);
        assertEquals(0, albumSongs.getAdapter().getCount());
        // Host.waitFor runs the UI thread, which is when the album's songs may appear.
        assertTrue(Host.waitFor(() -> Host.texts(albumSongs).contains("Slow River"), 10000));
        assertEquals("Road Trip", ((android.widget.TextView) albumsTab.findViewById(R.id.album_name_text_view)).getText().toString());
        assertEquals(Arrays.asList("City Walk", "Slow River"), Host.texts(albumSongs));
        // adding more: a row first shown for a song to add, then reused for a song already in, picks nothing
        albumsTab.findViewById(R.id.add_song_text_view).performClick();
        AlbumSongSelectionPage more = next(AlbumSongSelectionPage.class);
        ExpandableListView moreList = (ExpandableListView) more.findViewById(R.id.list_view);
        // The adapter is called directly so a view made for one child can be passed back as the
        // recycled view for another.
        AlbumSongSelectionListAdapter adapter = (AlbumSongSelectionListAdapter) moreList.getExpandableListAdapter();
        View reused = adapter.getChildView(0, 0, false, null, moreList);
        adapter.getChildView(1, 0, false, reused, moreList).findViewById(R.id.item_view).performClick();
        // Tapping the reused row for a song already in the album must leave the selection empty.
        assertTrue(adapter.getSelectedSongKeySet().isEmpty());
        // Closed without saving, so nothing is added.
        more.finish();
        click(albumSongs, "Slow River");
        assertTrue(Host.waitFor(() -> "Slow River".equals(cube.audioInfo().optString("title")), 10000));
        // The album created earlier was sent with the typed name.
        assertEquals(request("album.add").optString("album_name"), "Road Trip");
        // Playing from the album sends the album's key, and the cube then reports that key in its
        // now-playing info.
        assertEquals(cube.audioInfo().optString("album_key"), request("album.play_song").optString("album_key"));
        albumSongs.getOnItemLongClickListener().onItemLongClick(albumSongs, row(albumSongs, "City Walk"), 0, 0);
        // Item 0 of the song's long-press menu removes the song from the album, as the wait below
        // shows.
        dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(Host.waitFor(() -> !Host.texts(albumSongs).contains("City Walk"), 10000));

        // back to the list: rename, then delete
        albumsTab.findViewById(R.id.album_name_text_view).performClick();
        albums.getOnItemLongClickListener().onItemLongClick(albums, row(albums, "Road Trip"), 0, 0);
        // Item 1 of the album's long-press menu opens the rename dialog; item 0, used below,
        // deletes.
        dialog().getListView().performItemClick(null, 1, 1);
        Host.run(100);
        dialog = dialog();
        // The rename dialog also starts with OK disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        editText(dialog.getWindow().getDecorView()).setText("Long Drive");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list must show the new name once the cube has renamed the album.
        assertTrue(Host.waitFor(() -> Host.texts(albums).contains("Long Drive"), 10000));
        albums.getOnItemLongClickListener().onItemLongClick(albums, row(albums, "Long Drive"), 0, 0);
        dialog().getListView().performItemClick(null, 0, 0);
        // Deleting the only album leaves the list empty.
        assertTrue(Host.waitFor(() -> Host.texts(albums).isEmpty(), 10000));
        assertTrue(cube.ops().contains("album.delete"));
    }

    /** HomePage's Local page → song list button → the library page. */
    private LocalFmDetailPage library() {
        // Opens the home page's Local page and taps its song list button, which starts the library
        // page.
        openSongList(home(), LocalFmFragemt.class);
        return next(LocalFmDetailPage.class);
    }

    /**
     * Returns the pager adapter's fragment at index: 0 for songs, 1 for playlists.
     */
    private static Fragment tab(LocalFmDetailPage page, int index) {
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Returns the latest request for op; cube.ops and cube.requests share positions, so the index
     * found in one picks the request in the other.
     */
    private JSONObject request(String op) {
        return cube.requests.get(cube.ops().lastIndexOf(op));
    }

    private static AlertDialog dialog() {
        // Gives a dialog opened by the last tap time to show before the latest one is read.
        Host.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown row (a child of the list) whose texts hold that text. */
    private static View row(ViewGroup list, String text) {
        // Only the list's children are searched, which are the rows laid out now, so a row
        // scrolled off is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    private static void click(AbsListView list, String text) {
        View row = row(list, text);
        // The adapter position and item id are taken from the list, so the click reports them as a
        // real tap on that row would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Searches depth first and returns the first EditText under v, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
