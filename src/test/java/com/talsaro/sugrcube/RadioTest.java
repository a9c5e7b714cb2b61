package com.talsaro.sugrcube;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20: the Radio page's song list. A cube without user_radio gets the plain station list; one with it
 * gets the history and the vendor catalogue's featured channels, and picks or adds stations.
 */
@Config(qualifiers = "h1200dp")
public class RadioTest extends AppTest {
    @Test
    public void stationListPlaysAStation() {
        cube.setFeature("user_radio", false);
        openSongList(home(), RadioFragment.class);
        RadioDetailPage page = next(RadioDetailPage.class);
        ListView list = (ListView) page.findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("World News"), 10000));
        assertEquals("[City Radio, Classic Hits, World News]", Host.texts(list).toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Host.waitFor(() -> "Classic Hits".equals(cube.audioInfo().optString("title")), 10000));
        assertEquals("bbcradio", cube.audioInfo().optString("type"));
        assertEquals("2", cube.requests.get(cube.ops().lastIndexOf("audio.play")).optString("id"));
    }

    @Test
    public void historyAndCatalogue() throws InterruptedException {
        HomePage home = home();
        View source = SourceUi.showSource(home, RadioFragment.class);
        home.findViewById(R.id.songListBtn).performClick();
        RadioDetailAdvancedPage page = next(RadioDetailAdvancedPage.class);
        StickyListHeadersListView list = (StickyListHeadersListView) page.findViewById(R.id.songListView);
        // the cube's history, then the featured channels of the catalogue by language, each with "more"
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("上海音乐广播"), 10000));
        assertTrue(Host.texts(list).toString(), Host.texts(list).containsAll(java.util.Arrays.asList("Play history", "City Radio", "World News",
                "English channels", "Radio One", "World Service", "Chinese channels", "北京新闻广播")));
        assertFalse(Host.texts(list).contains("Radio Four Extra"));

        // a featured channel plays that channel, though its catalogue id (3) is also the cube's "World News"
        int featured = position(list.getAdapter(), "World Service");
        int shown = list.getAdapter().getCount();
        list.getWrappedList().performItemClick(null, featured, featured);
        // the cube's history, one longer now, comes in on the connection's thread; the list shown changes on the UI thread only
        for (int i = 0; i < 500 && !cube.ops().contains("bbcradio.station_choose"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        assertEquals(shown, list.getAdapter().getCount());
        assertTrue(Host.waitFor(() -> "World Service".equals(((TextView) source.findViewById(R.id.song_name)).getText().toString()), 10000));

        // remove a channel from the history (long press, first entry)
        page.onItemLongClick(null, null, position(list.getAdapter(), "World News"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(Host.waitFor(() -> !Host.texts(list).contains("World News"), 10000));
        assertEquals(3, cube.requests.get(cube.ops().indexOf("bbcradio.delete")).optJSONArray("radios").optJSONObject(0).optInt("id"));

        // "more" opens the catalogue: Chinese channels by area, the English list; the pick is played
        int more = position(list.getAdapter(), "More channels…");
        list.getWrappedList().performItemClick(null, more, more);
        RadioChannelSelectionPage selection = next(RadioChannelSelectionPage.class);
        assertTrue(Host.texts(selection).containsAll(java.util.Arrays.asList("北京", "上海", "其他", "中国之声", "Radio Four Extra")));
        ListView english = (ListView) ((RadioEnChannelFragment) getTab(selection, 0)).getView().findViewById(R.id.songListView);
        int pick = position(english.getAdapter(), "Radio Four Extra");
        english.performItemClick(null, pick, pick);
        returnResult(page, selection);
        assertTrue(Host.waitFor(() -> "Radio Four Extra".equals(cube.audioInfo().optString("title")), 10000));
        // the stand-in adds the pick to the history (it is not featured) and pushes the list
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("Radio Four Extra"), 10000));
    }

    @Test
    public void customStation() {
        openSongList(home(), RadioFragment.class);
        RadioDetailAdvancedPage page = next(RadioDetailAdvancedPage.class);
        StickyListHeadersListView list = (StickyListHeadersListView) page.findViewById(R.id.songListView);
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("More channels…"), 10000));
        int more = position(list.getAdapter(), "More channels…");
        list.getWrappedList().performItemClick(null, more, more);
        RadioChannelSelectionPage selection = next(RadioChannelSelectionPage.class);

        selection.findViewById(R.id.custom_station_text_view).performClick();
        Host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText name = (EditText) dialog.findViewById(R.id.name_edit_view);
        EditText address = (EditText) dialog.findViewById(R.id.address_edit_view);
        name.setText("Harbour FM");
        address.setText("harbour.example/live");
        assertFalse("an address without a stream scheme is refused", ok.isEnabled());
        address.setText("http://harbour.example/live");
        name.setText("");
        assertFalse("a station needs a name", ok.isEnabled());
        name.setText("Harbour FM");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.run(100);
        returnResult(page, selection);

        assertTrue(Host.waitFor(() -> "Harbour FM".equals(cube.audioInfo().optString("title")), 10000));
        assertEquals("http://harbour.example/live", cube.requests.get(cube.ops().indexOf("bbcradio.station_choose")).optString("url"));
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("Harbour FM"), 10000));
    }

    private static int position(Adapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((RadioChannelItem) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static android.support.v4.app.Fragment getTab(RadioChannelSelectionPage page, int index) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) page.findViewById(R.id.pager);
        return ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The picker finished with a result: hands it to the page that started it, as the system does. */
    private static void returnResult(RadioDetailAdvancedPage page, RadioChannelSelectionPage selection) {
        assertTrue(selection.isFinishing());
        shadowOf(page).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
    }
}
