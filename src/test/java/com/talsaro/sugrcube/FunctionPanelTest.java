/*
 * Tests the function panel's sleep timer against the cube: ticking the box sets a 30 minute
 * power-off, the dot bar changes it to 60, a panel opened again reads the timer back, and
 * unticking cancels it. The test drives the panel's checkbox and bar, then waits on the cube's
 * reported poweroff state and on the countdown text. openPanel counts muno.info requests before
 * each opening, so a reopened panel is known to have asked the cube afresh.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsaro.sugrcube.comboseekbar.ComboSeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the function panel's sleep timer: set, count down, read back, cancel. */
public class FunctionPanelTest extends AppTest {

    @Test
    public void sleepTimerSetCountsDownAndCancels() {
        HomePage home = home();
        View panel = openPanel(home);
        CheckBox sleep = (CheckBox) panel.findViewById(R.id.sleep_checkbox);
        TextView counter = (TextView) panel.findViewById(R.id.counter_text_view);
        ComboSeekBar dots = (ComboSeekBar) panel.findViewById(R.id.combo_seekbar);
        assertFalse(sleep.isChecked());
        String label = home.getString(R.string.power_off_countdown_text);
        assertEquals(label, counter.getText().toString());

        // ticking sets 30 minutes on the cube; the countdown ticks
        sleep.performClick();
        // 1800 s is 30 × 60, the 30 minutes the tick sets.
        assertTrue(Host.waitFor(() -> cube.info().optJSONObject("poweroff").optInt("timeout") == 1800, 5000));
        // The prefix label plus 29:5 matches only 29:59 to 29:50, so the countdown has started
        // from 30:00.
        assertTrue(Host.waitFor(() -> counter.getText().toString().startsWith(label + "29:5"), 5000));
        assertTrue(sleep.isChecked());

        // dragging the bar near the 60 min dot sets 60 minutes
        dots.setProgress(680);
        // setProgress alone does not report a finished drag, so the bar's listener is told the
        // finger lifted, as a real drag ends.
        shadowOf(dots).getOnSeekBarChangeListener().onStopTrackingTouch(dots);
        // 3600 s is 60 × 60.
        assertTrue(Host.waitFor(() -> cube.info().optJSONObject("poweroff").optInt("timeout") == 3600, 5000));
        assertTrue(Host.waitFor(() -> counter.getText().toString().startsWith(label + "59:5"), 5000));

        // a panel opened again reads the timer from muno.info
        panel.findViewById(R.id.holder_view).performClick();
        Host.run(300);
        View again = openPanel(home);
        CheckBox sleep2 = (CheckBox) again.findViewById(R.id.sleep_checkbox);
        TextView counter2 = (TextView) again.findViewById(R.id.counter_text_view);
        assertTrue(Host.waitFor(sleep2::isChecked, 5000));
        // The reopened panel puts the bar on dot id 3 from the timer it read, the dot dragged to
        // above.
        assertEquals(3, ((ComboSeekBar) again.findViewById(R.id.combo_seekbar)).getSelectedDot().id);
        assertTrue(Host.waitFor(() -> counter2.getText().toString().startsWith(label + "59:"), 5000));

        // unticking cancels on the cube; until it answers, a progress shows and the timer waits
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            sleep2.performClick();
            Host.run(200);
            // While the cancel is unanswered the checkbox is disabled and a ProgressDialog is
            // shown, so a second tap cannot be sent.
            assertFalse(sleep2.isEnabled());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(Host.waitFor(() -> cube.ops().contains("muno.cancel_poweroff_timeout"), 5000));
        // Once the cube answers, the checkbox comes back and the progress closes.
        assertTrue(Host.waitFor(() -> sleep2.isEnabled() && !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(Host.waitFor(() -> counter2.getText().toString().equals(label), 5000));
        assertFalse(sleep2.isChecked());
        JSONObject poweroff = cube.info().optJSONObject("poweroff");
        // After a cancel the cube reports a timeout of 0.
        assertEquals(0, poweroff.optInt("timeout"));
    }

    private View openPanel(HomePage home) {
        // The count taken before the click lets the wait require a new muno.info, not one from an
        // earlier opening.
        int infos = count("muno.info");
        home.findViewById(R.id.functionBtn).performClick();
        // the panel asks the cube for its timer
        assertTrue(Host.waitFor(() -> count("muno.info") > infos, 5000));
        Host.run(300);
        // The panel is the fragment tagged functionFragment; its view holds the checkbox, counter
        // and bar.
        return ((FunctionFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment")).getView();
    }

    /**
     * Counts how many times op appears in the cube's list of ops, repeats included.
     */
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
