/*
 * Drives the stereo pairing page end to end against two StandInCube instances: the inherited cube
 * and a second one that the test starts and end stops. The test reaches PairingPage through the
 * home page's function panel. It then uses drag to drop list rows onto the left and right speaker
 * images and checks the audiosync requests each cube records. It also waits for the speaker
 * backgrounds, row channel indicators and link-quality text to follow. The helpers map list
 * positions back to cubes and read drawables back as resource ids, so assertions compare against
 * R.drawable values.
 */
package com.talsaro.sugrcube;

import android.content.ClipData;
import android.content.ClipDescription;
import android.support.v4.app.DialogFragment;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import host.Host;
import standin.StandInCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: stereo pairing (function panel → PairingPage) of two stand-in cubes. A row's long press starts the
 * platform drag (Robolectric's window session keeps its ClipData); the drop is delivered to the speaker image
 * as the platform's drag dispatch does: STARTED, ENTERED, DROP, ENDED through View.dispatchDragEvent.
 */
public class PairingTest extends AppTest {
    /**
     * The pair's second cube stays null until the test creates it, which is why end checks it
     * before stopping it.
     */
    private StandInCube second;

    /**
     * Runs the shared teardown first, then stops the second cube only if this test assigned one.
     */
    @After
    @Override
    public void end() throws Exception {
        super.end();
        if (second != null) {
            second.stop();
        }
    }

    @Test
    public void pairsShowsLinkCancelsAndRenames() throws Exception {
        second = new StandInCube("127.0.0.3", "SN0002", "Den");
        second.start();
        HomePage home = home();
        // The list must show two rows further on, so the test waits up to 15 s for CubesManager to
        // know both cubes before opening the panel.
        assertTrue(Host.waitFor(() -> CubesManager.getInstance().getDevicesArray().size() == 2, 15000));
        home.findViewById(R.id.functionBtn).performClick();
        // Gives the function panel's dialog fragment time to be added before it is looked up by
        // its tag.
        Host.run(200);
        DialogFragment panel = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        panel.getDialog().findViewById(R.id.pairing_button).performClick();
        PairingPage page = next(PairingPage.class);
        ListView list = (ListView) page.findViewById(R.id.list_view);
        ImageView left = (ImageView) page.findViewById(R.id.speaker_left_image_view);
        ImageView right = (ImageView) page.findViewById(R.id.speaker_right_image_view);
        TextView netStat = (TextView) page.findViewById(R.id.net_stat_text_view);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.speaker_group).getVisibility());
        assertEquals(page.getString(R.string.not_paired), netStat.getText().toString());

        // List order is not tied to which cube started first, so each position is mapped back to
        // its StandInCube by serial. Position 0 becomes the server and position 1 the client.
        StandInCube server = standIn(list, 0), client = standIn(list, 1);
        drag(list, 0, left);
        JSONObject start = await(server, "audiosync.start");
        assertEquals("server", start.getString("role"));
        assertEquals("L", start.getString("channel"));
        assertTrue(Host.waitFor(() -> background(left) == R.drawable.match_left_hover, 5000));

        // cancelled before a client joins, the next drop starts a server again
        row(list, 0).findViewById(R.id.cancel_image_button).performClick();
        await(server, "audiosync.stop");
        assertTrue(Host.waitFor(() -> background(left) == R.drawable.match_left_normal, 5000));
        // The request count so far works as an index, because ops() lines up with requests. For
        // example, with 7 requests logged, a start found at index 7 or later is a new one, not the
        // start awaited above.
        int starts = server.requests.size();
        drag(list, 0, left);
        assertTrue(Host.waitFor(() -> server.ops().lastIndexOf("audiosync.start") >= starts, 5000));
        assertTrue(Host.waitFor(() -> background(left) == R.drawable.match_left_hover, 5000));

        // Dropping the other row on the right speaker joins it to the running server. Its start
        // must name the server StandInCube's serial and address.
        drag(list, 1, right);
        JSONObject join = await(client, "audiosync.start");
        assertEquals("client", join.getString("role"));
        assertEquals("R", join.getString("channel"));
        assertEquals(server.serial, join.getString("group_id"));
        assertEquals(server.address, join.getString("server_ip"));
        await(client, "audio.pause");
        assertTrue("polled and lit", Host.waitFor(() -> server.ops().contains("audiosync.info")
                && background(left) == R.drawable.match_left_hover && background(right) == R.drawable.match_right_hover
                && !page.isFinishing(), 10000));
        // After pairing, each row shows the channel indicator of the speaker it was dropped on.
        assertEquals(R.drawable.channel_indicator_left, indicator(row(list, 0)));
        assertEquals(R.drawable.channel_indicator_right, indicator(row(list, 1)));

        // the link quality the client pushes (audiosync.net_stat) shows as its grade
        assertTrue("link quality", Host.waitFor(() -> netStat.getText().toString().matches("\\d+"), 10000));
        assertTrue(client.ops().contains("audiosync.check"));

        // cancel from a row stops the whole group
        View cancel = row(list, 0).findViewById(R.id.cancel_image_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        await(server, "audiosync.stop");
        await(client, "audiosync.stop");
        assertTrue(Host.waitFor(() -> background(left) == R.drawable.match_left_normal
                && background(right) == R.drawable.match_right_normal
                && netStat.getText().toString().equals(page.getString(R.string.not_paired)), 5000));

        // rename from a row
        row(list, 1).findViewById(R.id.rename_image_button).performClick();
        // The rename dialog is the latest dialog shown. Its positive action sends muno.rename to
        // row 1's cube, and the list then shows the new name.
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Study");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Study", await(client, "muno.rename").getString("name"));
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("Study"), 5000));
    }

    /**
     * Reads the serial of the CubeModel at the position. Any serial other than the main cube's is
     * taken to be the second cube.
     */
    private StandInCube standIn(ListView list, int position) {
        String sn = ((CubeModel) list.getItemAtPosition(position)).getCubeSerialNumber();
        return sn.equals(cube.serial) ? cube : second;
    }

    /**
     * Runs the UI for 100 ms so the list lays out, then turns the adapter position into a child
     * index, since getChildAt holds visible rows only. For example, position 3 with first visible
     * 2 is child 1, and an off-screen row gives null.
     */
    private static View row(ListView list, int position) {
        Host.run(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses the row (the list's item long-click, as AbsListView's long press calls it) and drops it on the speaker. */
    private static void drag(ListView list, int position, View speaker) {
        // Clears any ClipData kept from an earlier drag, so the null check below proves this long
        // press started a new one.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        View row = row(list, position);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertNotNull("a drag started", clip);
        ClipDescription description = clip.getDescription();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_ENDED}) {
            // Every event targets the speaker's centre, for example (50, 40) on a 100 by 80 view.
            // The description rides on each event, the ClipData on DROP only and the true result
            // on ENDED only.
            DragEventBuilder e = DragEventBuilder.newBuilder().setAction(action).setClipDescription(description)
                    .setX(speaker.getWidth() / 2f).setY(speaker.getHeight() / 2f);
            if (action == DragEvent.ACTION_DROP) {
                e.setClipData(clip);
            }
            if (action == DragEvent.ACTION_DRAG_ENDED) {
                e.setResult(true);
            }
            speaker.dispatchDragEvent(e.build());
        }
    }

    /**
     * Gives the resource id the indicator's drawable was created from, or 0 when the image has
     * none.
     */
    private static int indicator(View row) {
        ImageView v = (ImageView) row.findViewById(R.id.channel_indicator_image_view);
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Same as indicator, applied to a view's background.
     */
    private static int background(View v) {
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

}
