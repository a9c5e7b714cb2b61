package com.talsaro.sugrcube;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J22: LiZhi (zh only): tags → a tag's stations → a station's episodes, paged by pulling; a tap plays; back goes up. */
@Config(qualifiers = "zh")
public class LiZhiTest extends AppTest {

    @Test
    public void tagStationEpisodesPlayAndBack() {
        HomePage home = home();
        SourceUi.showSource(home, LiZhiFragment.class);
        home.findViewById(R.id.songListBtn).performClick();
        LiZhiDetailPage page = next(LiZhiDetailPage.class);

        SourceUi.awaitTexts(page, "Music", "Pop", "Rock", "Talk", "Stories");
        SourceUi.tapRow(((StickyListHeadersListView) page.findViewById(R.id.list_view)).getWrappedList(), "Rock");

        // the tag's stations, under the tag's name
        SourceUi.awaitTexts(page, "Rock", "Station 1", "Station 6");
        assertEquals(2, last(cube, "lizhi.tag_radio_list").optInt("tag_id"));
        SourceUi.tapRow(list(page), "Station 6");

        // the station's episodes: a page of 30, a pull the cube refuses ends and can be tried again,
        // a pull brings the other 5, and the list then ends
        SourceUi.awaitTexts(page, "Station 6", "Episode 1");
        JSONObject first = last(cube, "lizhi.audio_list");
        assertEquals("106", first.optString("radio_id"));
        assertEquals(0, first.optInt("start"));
        assertEquals(30, list(page).getAdapter().getCount() - headersAndFooters(list(page)));
        cube.unsupported.add("lizhi.audio_list");
        pullUp(page);
        assertTrue(Host.waitFor(() -> count("lizhi.audio_list") == 2 && !pullList(page).isRefreshing(), 10000));
        cube.unsupported.remove("lizhi.audio_list");
        pullUp(page);
        assertTrue(Host.waitFor(() -> list(page).getAdapter().getCount() - headersAndFooters(list(page)) == 35, 10000));
        assertEquals(30, last(cube, "lizhi.audio_list").optInt("start"));
        assertEquals(PullToRefreshListView.Mode.DISABLED, pullList(page).getMode());

        // a tap switches the cube to LiZhi and plays that episode, which the list marks
        scrollToEnd(list(page));
        SourceUi.tapRow(list(page), "Episode 34");
        awaitOp("lizhi.audio_choose");
        assertEquals("lizhi", last(cube, "radio.change_type").optString("type"));
        assertEquals("106-34", last(cube, "lizhi.audio_choose").optString("audio_id"));
        assertTrue(Host.waitFor(() -> cube.audioInfo().optString("audio_id").equals("106-34")
                && SourceUi.rowWith(list(page), "Episode 34").findViewById(R.id.playing_flag).getVisibility() == View.VISIBLE, 10000));

        // back: the stations as they were, then the tags
        SourceUi.back(host);
        SourceUi.awaitTexts(page, "Rock", "Station 1", "Station 6");
        SourceUi.back(host);
        SourceUi.awaitTexts(page, "Music", "Pop", "Talk");
        assertEquals(1, count("lizhi.tag_list"));
    }

    private static PullToRefreshListView pullList(LiZhiDetailPage page) {
        for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f.getView().findViewById(R.id.pull_refresh_list) != null) {
                return (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list);
            }
        }
        throw new AssertionError("no list shown");
    }

    private static ListView list(LiZhiDetailPage page) {
        return pullList(page).getRefreshableView();
    }

    private static int headersAndFooters(ListView list) {
        return list.getHeaderViewsCount() + list.getFooterViewsCount();
    }

    private static void scrollToEnd(ListView list) {
        // the last row (the footer after it takes no selection)
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        Host.run(300);
    }

    /** Scrolls to the end of the shown list and drags it up past the footer, as a user loads more. */
    private static void pullUp(LiZhiDetailPage page) {
        PullToRefreshListView ptr = pullList(page);
        ListView list = ptr.getRefreshableView();
        scrollToEnd(list);
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
        long down = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            events.add(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        events.add(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, x, y - 600, 0));
        for (MotionEvent e : events) {
            ptr.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private int count(String op) {
        int n = 0;
        for (String o : cube.ops()) {
            if (o.equals(op)) {
                n++;
            }
        }
        return n;
    }
}
