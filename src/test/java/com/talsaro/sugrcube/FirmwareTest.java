/*
 * Drives the app's firmware update journeys end to end against the test's cube and servers: an
 * update found by the server check and downloaded, installed and reconnected; an update the cube
 * announces itself; a beta image reached by a long press; and an update refused at low battery
 * until the cube charges. Each test clicks the home page's views and then polls with Host.waitFor,
 * either on shown text or on the requests the cube recorded. The helpers find the install progress
 * fragment, wait for a shown dialog holding a text, and pick the earliest recorded request of an
 * op.
 */
package com.talsaro.sugrcube;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J10: firmware update checked at the vendor server, offered by an autoupdate cube, and the hidden beta. */
public class FirmwareTest extends AppTest {

    @Test
    public void serverCheckedUpdateDownloadsInstallsAndReconnects() {
        // With autoupdate off the offer must come from the server check, so the update request
        // later carries a download url; the autoupdate test below expects none.
        cube.setFeature("autoupdate", false);
        cube.stepMillis = 500; // a download the page can follow on a busy machine
        HomePage home = home();
        TextView firmware = (TextView) home.findViewById(R.id.tv_cubefw);
        // the background check at connect found 1.2.3 for firmware 1.0.0: the drawer says so
        assertTrue(Host.waitFor(() -> firmware.getText().toString().equals(home.getString(R.string.new_firmware_available)), 10000));
        // Index 0 is the first check the app made, at connect, so it must report the firmware the
        // cube had then and its serial.
        assertEquals("1.0.0", servers.firmwareChecks.get(0).get("version"));
        assertEquals("SN0001", servers.firmwareChecks.get(0).get("dev_sn"));

        // Tapping the firmware line opens the release notes dialog; its positive button is what
        // sends muno.do_update.
        firmware.performClick();
        MaterialDialog notes = awaitDialog(MaterialDialog.class, "Better Wi-Fi reconnection.");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        awaitOp("muno.do_update");
        JSONObject update = last("muno.do_update");
        assertTrue(update.optString("url").endsWith("/firmware/1.2.3.bin"));
        // An MD5 digest written as hex is 128 bits over 4 bits per character, 32 characters.
        assertEquals(32, update.optString("md5").length());

        // the cube's download pushes move the progress, installing opens the install dialog
        MaterialDialog downloading = awaitDialog(MaterialDialog.class, home.getString(R.string.downloading));
        // The download dialog must give way to the install fragment within 15 s; the asserts below
        // read the download dialog after that.
        assertTrue(Host.waitFor(() -> installDialog(home) != null, 15000));
        // The bar must reach 100 before the download dialog closes, not stop where the last push
        // left it.
        assertEquals(100, downloading.getCurrentProgress());
        assertFalse(downloading.isShowing());
        // The title view is kept so the next wait sees the same fragment's title change to
        // complete.
        TextView title = (TextView) installDialog(home).getView().findViewById(R.id.title_text_view);
        assertEquals(home.getString(R.string.cube_updating), title.getText().toString());

        // the cube reboots with 1.2.3; its reconnect completes the dialog, which then closes
        assertTrue(Host.waitFor(() -> title.getText().toString().equals(home.getString(R.string.cube_update_complete)), 30000));
        // installDialog returns null once the fragment under that tag is gone, so this waits for
        // the completed dialog to close itself.
        assertTrue(Host.waitFor(() -> installDialog(home) == null, 5000));
        assertTrue(Host.waitFor(() -> firmware.getText().toString().equals("1.2.3"), 10000));
    }

    @Test
    public void autoupdateCubeReleaseNoteDrivesTheUpdate() {
        HomePage home = home();
        TextView firmware = (TextView) home.findViewById(R.id.tv_cubefw);
        // The cube itself offers 1.1.0 with this note, with no server check involved.
        cube.offerUpdate("1.1.0", "Quieter standby.", false, 5);
        assertTrue(Host.waitFor(() -> firmware.getText().toString().equals(home.getString(R.string.new_firmware_available)), 10000));

        firmware.performClick();
        // On this path the notes come in an AlertDialog, not the MaterialDialog of the server
        // path.
        AlertDialog notes = awaitDialog(AlertDialog.class, "Quieter standby.");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOp("muno.do_update");
        // No url: the cube fetches its own image rather than one the app names.
        assertFalse(last("muno.do_update").has("url"));
        assertTrue(Host.waitFor(() -> installDialog(home) != null, 15000));
        // back does not close it while the cube installs
        installDialog(home).getDialog().onBackPressed();
        // Gives any dismissal the back press would post time to run before the fragment is looked
        // up again.
        Host.run(100);
        assertNotNull(installDialog(home));
        assertTrue(Host.waitFor(() -> firmware.getText().toString().equals("1.1.0"), 30000));
    }

    @Test
    public void betaFirmwareFromLongPress() {
        cube.stepMillis = 500;
        HomePage home = home();
        // The long press on this view is what asks the server for a beta; the first recorded beta
        // check must have type beta.
        home.findViewById(R.id.textView2).performLongClick();
        MaterialDialog notes = awaitDialog(MaterialDialog.class, "Beta: faster start-up.");
        assertEquals("beta", servers.betaChecks.get(0).optString("type"));
        // The version is shown glued to the label, as label followed by (1.3.0) with no space.
        assertTrue(Host.texts(home).contains(home.getString(R.string.firmware_version) + "(1.3.0)"));

        notes.getActionButton(DialogAction.POSITIVE).performClick();
        // auto-update is switched off first, then the beta image is requested
        awaitOp("muno.do_update");
        // first, not last, so the assert checks the earliest switch command; id 1 with false turns
        // auto-update off.
        JSONObject off = first("debugcmd.action");
        assertEquals(1, off.optInt("id"));
        // The default true makes a request with no value fail here instead of passing.
        assertFalse(off.optBoolean("value", true));
        assertTrue(last("muno.do_update").optString("url").endsWith("/firmware/1.3.0.bin"));
        awaitDialog(MaterialDialog.class, home.getString(R.string.downloading));
    }

    @Test
    public void lowBatteryRefusesTheUpdate() {
        cube.setFeature("autoupdate", false);
        // 20 % and not charging is below what the app accepts, so the notes' OK must lead to the
        // low-battery dialog.
        cube.setBattery(20, false);
        HomePage home = home();
        TextView firmware = (TextView) home.findViewById(R.id.tv_cubefw);
        assertTrue(Host.waitFor(() -> firmware.getText().toString().equals(home.getString(R.string.new_firmware_available)), 10000));

        firmware.performClick();
        awaitDialog(MaterialDialog.class, "Better Wi-Fi reconnection.").getActionButton(DialogAction.POSITIVE).performClick();
        awaitDialog(AlertDialog.class, home.getString(R.string.battery_low_for_update));
        // A second of run time with no muno.do_update recorded shows the refusal held rather than
        // only being delayed.
        Host.run(1000);
        assertFalse(cube.ops().contains("muno.do_update"));

        // 20 % is enough while charging
        cube.setBattery(20, true);
        // Lets the cube's charging state reach the app before the same taps are tried again.
        Host.run(500);
        firmware.performClick();
        awaitDialog(MaterialDialog.class, "Better Wi-Fi reconnection.").getActionButton(DialogAction.POSITIVE).performClick();
        awaitOp("muno.do_update");
    }

    /**
     * Returns the fragment under tag HomePage only while it is a CubeUpdateProgressDialog, else
     * null, so waits can look for it to appear and to go.
     */
    private static DialogFragment installDialog(HomePage home) {
        Object f = home.getSupportFragmentManager().findFragmentByTag("HomePage");
        return f instanceof CubeUpdateProgressDialog ? (DialogFragment) f : null;
    }

    /** Runs until the latest dialog is of that type, shown, and shows text containing that part. */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T awaitDialog(Class<T> cls, String part) {
        // A one-element array lets the lambda store the dialog it last saw, for both the failure
        // message and the return value.
        Dialog[] d = new Dialog[1];
        boolean shown = Host.waitFor(() -> {
            d[0] = ShadowDialog.getLatestDialog();
            // The latest dialog is checked for type and shown state before its texts, since a
            // dismissed or other dialog may still be the latest.
            if (!cls.isInstance(d[0]) || !d[0].isShowing()) {
                return false;
            }
            // Every text in the dialog's window is searched for a substring, so part need not be a
            // whole label.
            for (String t : Host.texts(d[0].getWindow().getDecorView())) {
                if (t.contains(part)) {
                    return true;
                }
            }
            return false;
        }, 10000);
        // The message names the latest dialog, which shows what was on screen when the wait ran
        // out.
        assertTrue("no " + cls.getSimpleName() + " with \"" + part + "\", latest: " + d[0], shown);
        assertNotNull(d[0]);
        // The cast holds because the wait returns true only after an evaluation where
        // cls.isInstance passed for this same d[0].
        return (T) d[0];
    }

    /**
     * Scans cube.requests in the order they came and returns the earliest whose op matches, or
     * null when none was sent.
     */
    private JSONObject first(String op) {
        for (JSONObject r : cube.requests) {
            if (op.equals(r.optString("op"))) {
                return r;
            }
        }
        return null;
    }

}
