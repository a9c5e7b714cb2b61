/*
 * Exercises the alarm screens against the cube object: listing, switching, deleting, adding with a
 * ringtone, and editing. openList goes home, then to the function panel and its alarm button, and
 * waits for the date sync and the alarm read so the list starts filled. Each change is checked on
 * screen through shows() and on the cube through its alarms and recorded requests. The repeat
 * field is a day bitmask: here 1 shows as Mon, 1|2|4|8|16 = 31 as Mon to Fri, 32 as Sat, and 127
 * as Every day.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the cube's alarms from the function panel: list, switch, delete, add with a ringtone from the cube, edit. */
public class AlarmTest extends AppTest {

    private AlarmListPage openList() {
        HomePage home = home();
        home.findViewById(R.id.functionBtn).performClick();
        // The panel fragment is looked up only after Host.run(300), so it is found by its tag
        // before its alarm button is clicked.
        Host.run(300);
        DialogFragment panel = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        panel.getView().findViewById(R.id.alarm_button).performClick();
        AlarmListPage page = next(AlarmListPage.class);
        awaitOp("alarm.datesync");
        awaitOp("alarm.alarmget");
        return page;
    }

    /**
     * The rows' texts must match the given sequence exactly, with each alarm giving its time and
     * then its days.
     */
    private boolean shows(Activity page, String... texts) {
        return Host.waitFor(() -> Host.texts(page.findViewById(R.id.list_view)).equals(Arrays.asList(texts)), 5000);
    }

    private JSONObject lastAlarmSet(int size) {
        assertTrue(Host.waitFor(() -> cube.alarms().size() == size, 5000));
        // ops() and requests are read by the same index, so the last alarm.alarmset op locates its
        // request. The wait on the alarm count comes first, so that request is the one just sent.
        return cube.requests.get(cube.ops().lastIndexOf("alarm.alarmset"));
    }

    @Test
    public void listSwitchAndDelete() throws Exception {
        cube.addAlarm(7, 30, 1 | 2 | 4 | 8 | 16, true, "");
        cube.addAlarm(9, 5, 127, false, "");
        AlarmListPage page = openList();
        assertTrue(shows(page, "07:30", "Mon Tue Wed Thu Fri", "09:05", "Every day"));
        ListView list = (ListView) page.findViewById(R.id.list_view);

        // the switch of the first alarm turns it off on the cube
        list.getChildAt(0).findViewById(R.id.switch_image_view).performClick();
        awaitOp("alarm.alarmset");
        assertTrue(Host.waitFor(() -> !cube.alarms().get(0).optBoolean("enable", true), 5000));
        assertEquals(2, cube.alarms().size());

        // long press, delete: the cube keeps the other one
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(7, lastAlarmSet(1).getJSONArray("alarms").getJSONObject(0).getInt("hour"));
        assertTrue(shows(page, "07:30", "Mon Tue Wed Thu Fri"));
    }

    @Test
    public void addWithRingtoneAndEdit() throws Exception {
        cube.addAlarm(7, 30, 1, true, "");
        AlarmListPage list = openList();
        assertTrue(shows(list, "07:30", "Mon"));

        shadowOf(list).clickMenuItem(R.id.add);
        AlarmAddPage add = next(AlarmAddPage.class);
        ((TimePicker) add.findViewById(R.id.timePicker)).setCurrentHour(6);
        ((TimePicker) add.findViewById(R.id.timePicker)).setCurrentMinute(45);
        // no day selected: refused, nothing sent
        shadowOf(add).clickMenuItem(R.id.set);
        // With no day toggled, the set is refused by a toast and no alarm.alarmset op is recorded.
        assertEquals(add.getString(R.string.select_one_day_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(cube.ops().contains("alarm.alarmset"));
        ((ToggleButton) add.findViewById(R.id.toggle_button_6)).setChecked(true);

        // the ringtone row (alarm_clock) lists the cube's songs; the chosen one comes back
        add.findViewById(R.id.ringtone_group).performClick();
        RingtoneSelectionPage ringtones;
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            ringtones = next(RingtoneSelectionPage.class);
            awaitOp("local.songs_list");
        }
        ListView songs = (ListView) ringtones.findViewById(R.id.list_view);
        // the songs come in on the connection's thread; the list shown changes on the UI thread only
        CubeModel model = CubesManager.getInstance().getCubeBySn(cube.serial);
        // Polls every 20 ms, up to 500 times, until the model holds 3 songs. The adapter is then
        // still expected to hold one entry, the default, and the four rows appear only in the
        // shows() check below.
        for (int i = 0; i < 500 && model.getLocalSongList().size() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(1, songs.getAdapter().getCount());
        assertTrue(shows(ringtones, "Marimba(Default)", "Morning Light", "City Walk", "Slow River"));
        // Position 2 is City Walk, after the default and Morning Light; tapping it sets RESULT_OK
        // on the ringtone page.
        songs.performItemClick(songs.getChildAt(2), 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(ringtones).getResultCode());
        // back from an import page the songs are read again; the tapped one keeps its mark
        shadowOf(ringtones).clickMenuItem(R.id.import_from_pc);
        next(PCTransferPage.class);
        SourceUi.back(host);
        // A second local.songs_list op shows the songs were read again after coming back, and the
        // tapped row's check mark must survive that reload.
        assertTrue(Host.waitFor(() -> cube.ops().indexOf("local.songs_list") < cube.ops().lastIndexOf("local.songs_list"), 5000));
        Host.run(500);
        assertEquals(View.VISIBLE, songs.getChildAt(2).findViewById(R.id.check_image_view).getVisibility());
        // The ringtone page's result intent is handed to the add page by hand, and the add page
        // then shows the chosen title.
        shadowOf(add).receiveResult(ringtones.getIntent(), Activity.RESULT_OK, shadowOf(ringtones).getResultIntent());
        assertEquals("City Walk", ((TextView) add.findViewById(R.id.ringtone_text_view)).getText().toString());
        // This song's MD5 is what the new alarm must store as its key.
        String cityWalk = ((SongItem) songs.getItemAtPosition(2)).getMD5();

        shadowOf(add).clickMenuItem(R.id.set);
        // The new alarm is second in the set's array; toggle_button_6 gives repeat 32, shown as
        // Sat below.
        JSONObject added = lastAlarmSet(2).getJSONArray("alarms").getJSONObject(1);
        assertEquals(Arrays.asList(6, 45, 32, true, cityWalk),
                Arrays.asList(added.get("hour"), added.get("minute"), added.get("repeat"), added.get("enable"), added.get("key")));
        assertTrue(Host.waitFor(add::isFinishing, 5000));
        assertEquals(add.getString(R.string.alarm_added_toast), ShadowToast.getTextOfLatestToast());

        // back on the list, which reads the alarms again
        resume(list);
        // After resuming, the list reads the alarms again, so the new 06:45 Sat row appears after
        // the 07:30 one.
        assertTrue(shows(list, "07:30", "Mon", "06:45", "Sat"));

        // edit the new one: the form comes filled in
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Row 1 is the second alarm, 06:45, and its form opens with the time, day and ringtone
        // already filled in.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlarmAddPage edit = next(AlarmAddPage.class);
        TimePicker time = (TimePicker) edit.findViewById(R.id.timePicker);
        assertEquals(Arrays.asList(6, 45), Arrays.asList(time.getCurrentHour(), time.getCurrentMinute()));
        assertTrue(((ToggleButton) edit.findViewById(R.id.toggle_button_6)).isChecked());
        assertEquals("City Walk", ((TextView) edit.findViewById(R.id.ringtone_text_view)).getText().toString());
        time.setCurrentMinute(50);
        ((ToggleButton) edit.findViewById(R.id.toggle_button_7)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.set);
        // Adding toggle_button_7 makes repeat 32|64 = 96, and the count staying at 2 shows the
        // edit replaced the alarm instead of adding one.
        assertTrue(Host.waitFor(() -> cube.alarms().get(1).optInt("minute") == 50, 5000));
        assertEquals(32 | 64, cube.alarms().get(1).optInt("repeat"));
        assertEquals(2, cube.alarms().size());
    }

    /** Brings a page the app had left back to the front, as going back to it would. */
    private void resume(Activity page) {
        // Only the controller holding this page is restarted and resumed; a page not in
        // host.started is left as it is.
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() == page) {
                c.restart().resume();
            }
        }
    }
}
