/*
 * Drives the About page opened from the home menu, and the feedback form behind it, under
 * Robolectric. Results are read from the intents the app starts, the latest toast, the feedback
 * maps recorded by servers, and the requests and pushed logs recorded by cube. Pages are reached
 * through home(), next() and host.start(). Outcomes that arrive later are awaited with
 * Host.waitFor under a time limit, while checks done on the click itself are asserted at once.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: the About page from the home menu (version, help, about us, share) and the feedback form. */
public class AboutTest extends AppTest {

    @Test
    public void aboutPageFromTheMenu() throws Exception {
        HomePage home = home();
        shadowOf(home).clickMenuItem(R.id.about);
        AboutPage about = next(AboutPage.class);
        assertEquals("Cube v3.0.5", ((TextView) about.findViewById(R.id.version_text_view)).getText().toString());

        about.findViewById(R.id.item_help).performClick();
        // getNextStartedActivity takes intents in the order they were started, so each click's
        // intent is checked before the next click.
        assertWebPage(shadowOf(Host.app()).getNextStartedActivity(), "help.html", "Help");
        about.findViewById(R.id.item_about_us).performClick();
        assertWebPage(shadowOf(Host.app()).getNextStartedActivity(), "about_us.html", "About us");

        about.findViewById(R.id.item_share).performClick();
        // Share goes through a chooser whose EXTRA_INTENT holds the plain-text SEND intent
        // carrying the share_content string.
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(about.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackGoesToTheVendorAndTheCubePushesItsLog() {
        HomePage home = home();
        shadowOf(home).clickMenuItem(R.id.about);
        next(AboutPage.class).findViewById(R.id.item_feedback).performClick();
        FeedbackPage page = next(FeedbackPage.class);

        ((EditText) page.findViewById(R.id.feedback_edit_view)).setText("The alarm rang twice.");
        ((EditText) page.findViewById(R.id.email_edit_view)).setText("listener@example.com");
        ((CheckBox) page.findViewById(R.id.push_log_checkbox)).setChecked(true);
        page.findViewById(R.id.submit_button).performClick();

        // The success toast comes later than the click, so it is awaited with a 10000 ms limit
        // before the recorded feedback map is read.
        assertTrue(Host.waitFor(() -> page.getString(R.string.feedback_submit_ok_hint).equals(ShadowToast.getTextOfLatestToast()), 10000));
        Map<String, String> sent = servers.feedbacks.get(0);
        assertEquals("The alarm rang twice.", sent.get("content"));
        assertEquals("listener@example.com", sent.get("email"));
        assertEquals("SN0001", sent.get("sn"));
        assertEquals("1.0.0", sent.get("firmware_version"));
        // With the box ticked, the cube also gets the same email and content as a pushed log,
        // which is awaited on its own.
        assertTrue(Host.waitFor(() -> !cube.pushedLogs.isEmpty(), 5000));
        assertEquals("listener@example.com", cube.pushedLogs.get(0).optString("email"));
        assertEquals("The alarm rang twice.", cube.pushedLogs.get(0).optString("content"));
    }

    /**
     * The checks run in order. Empty text gives feedback_none_hint and a malformed address gives
     * invalid_email_address, both on the click itself. An empty address passes and reaches the
     * network step.
     */
    @Test
    public void feedbackRefusalsAndNetworkError() {
        home();
        FeedbackPage page = host.start(FeedbackPage.class);
        EditText text = (EditText) page.findViewById(R.id.feedback_edit_view);
        EditText email = (EditText) page.findViewById(R.id.email_edit_view);

        page.findViewById(R.id.submit_button).performClick();
        assertEquals(page.getString(R.string.feedback_none_hint), ShadowToast.getTextOfLatestToast());

        text.setText("Too quiet.");
        email.setText("not an address");
        page.findViewById(R.id.submit_button).performClick();
        assertEquals(page.getString(R.string.invalid_email_address), ShadowToast.getTextOfLatestToast());

        // the vendor server unreachable; the box left unticked, so no log is asked for
        servers.stop();
        // With the servers stopped, the send ends in network_error_hint, no feedback is recorded,
        // and no muno.push_log op reaches the cube.
        email.setText("");
        page.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitFor(() -> page.getString(R.string.network_error_hint).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(servers.feedbacks.isEmpty());
        assertTrue(!cube.ops().contains("muno.push_log"));
    }

    /**
     * Checks the component, the asset URL and the title extras, and that the asset exists, since
     * AssetManager.open throws for a missing file.
     */
    private static void assertWebPage(Intent intent, String asset, String title) throws Exception {
        assertEquals(SimpleWebViewPage.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/" + asset, intent.getStringExtra("EXTRA_URL"));
        assertEquals(title, intent.getStringExtra("EXTRA_TITLE"));
        assertNotNull(Host.app().getAssets().open(asset));
    }
}
