/*
 * Checks the last home page's list of other ways to play: each row's tutorial link is tapped and
 * the activity intent it starts is recorded under the row's name. Each intent is then compared
 * against the expected page class and its URL and title extras. The bundled-asset page is started
 * from its recorded intent to check what it loads and where its button goes: a store page when no
 * matching app is installed, and that app's launcher activity once one is registered with the
 * package manager. list finds the page's fragment among HomePage's fragments, and assertPage holds
 * the intent checks shared by every row.
 */
package com.talsaro.sugrcube;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J26: the last home page lists the other ways to play; each tutorial link opens its page. */
public class RecommendationTest extends AppTest {

    /**
     * Common base of the web guide URLs; each web row's expected URL is this plus a per-guide
     * path.
     */
    private static final String VENDOR = "http://www.speaker-vendor.example/wp-content/";
    /**
     * The one guide loaded from the app's bundled assets instead of the web.
     */
    private static final String SPOTIFY_PAGE = "file:///android_asset/spotify_support_en.html";

    @Test
    public void tutorialsOfTheOtherWaysToPlay() throws Exception {
        // Every row of the adapter is visited, so a row added or removed changes the name list
        // compared below.
        ListView list = list(home());
        ListAdapter adapter = list.getAdapter();
        // Insertion order keeps the key set in row order; a duplicate row name would overwrite an
        // entry and shorten the list, failing the order check.
        Map<String, Intent> opened = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view per position, so each click
            // lands on that position's own row.
            View row = adapter.getView(i, null, list);
            row.findViewById(R.id.tutorial_text_view).performClick();
            opened.put(((TextView) row.findViewById(R.id.name_text_view)).getText().toString(),
                    shadowOf(Host.app()).getNextStartedActivity());
        }
        // Exact list, so this pins both the count of six rows and their order.
        assertEquals(Arrays.asList("Amazon Alexa", "Spotify Connect", "Stereo pairing", "AirPlay", "DLNA", "QPlay"),
                new ArrayList<>(opened.keySet()));
        assertPage(opened.get("Amazon Alexa"), SimpleWebViewPage.class, VENDOR + "alexa_guide/alexa_guide_EN.html", "Amazon Alexa");
        assertPage(opened.get("Stereo pairing"), SimpleWebViewPage.class, VENDOR + "track/track_support_EN.html", "Stereo pairing");
        assertPage(opened.get("AirPlay"), SimpleWebViewPage.class, VENDOR + "AirPlay/airplay_support_EN.html", "AirPlay");
        assertPage(opened.get("DLNA"), SimpleWebViewPage.class, VENDOR + "DLNA/dlna_support_EN.html", "DLNA");
        assertPage(opened.get("QPlay"), SimpleWebViewPage.class, VENDOR + "QPlay/qplay_support_EN.html", "QPlay");
        assertPage(opened.get("Spotify Connect"), SpotifyWebViewPage.class, SPOTIFY_PAGE, "Spotify Connect");

        // the Spotify page shows the bundled page; no Spotify app here, so its button opens the store page
        SpotifyWebViewPage spotify = host.start(SpotifyWebViewPage.class, opened.get("Spotify Connect"));
        assertEquals(SPOTIFY_PAGE, shadowOf((WebView) spotify.findViewById(R.id.webview)).getLastLoadedUrl());
        // AssetManager.open throws if the file is not bundled, so this fails on a missing asset,
        // not only on null.
        assertNotNull(spotify.getAssets().open("spotify_support_en.html"));
        assertEquals("Spotify Connect", spotify.getSupportActionBar().getTitle());
        spotify.findViewById(R.id.spotify_button).performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.spotify.music", store.getDataString());
    }

    @Test
    public void spotifyButtonOpensAnInstalledSpotify() throws Exception {
        // The component is registered with a MAIN/LAUNCHER filter, so a package lookup for its
        // launcher activity resolves to it.
        ComponentName main = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        ListView list = list(home());
        // Position 1 is the second row, the one the first test's name list puts after the
        // voice-assistant row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tutorial_text_view).performClick();
        SpotifyWebViewPage spotify = next(SpotifyWebViewPage.class);
        spotify.findViewById(R.id.spotify_button).performClick();
        assertEquals(main, shadowOf(Host.app()).getNextStartedActivity().getComponent());
    }

    private static ListView list(HomePage home) {
        List<android.support.v4.app.Fragment> pages = home.getSupportFragmentManager().getFragments();
        // findFirst().get() throws if no fragment of that class is attached to HomePage yet.
        RecommendationFragment last = (RecommendationFragment) pages.stream()
                .filter(f -> f instanceof RecommendationFragment).findFirst().get();
        return (ListView) last.getView().findViewById(R.id.list_view);
    }

    private static void assertPage(Intent intent, Class<?> page, String url, String title) {
        // The page is identified by the intent's component class name, not by an action.
        assertEquals(page.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("EXTRA_URL"));
        assertEquals(title, intent.getStringExtra("EXTRA_TITLE"));
    }
}
