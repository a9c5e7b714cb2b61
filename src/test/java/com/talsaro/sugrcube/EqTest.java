/*
 * Checks the EQ page: it lists the cube's presets, marks the current one, sends a picked preset
 * and turns EQ off. A second page started for the same cube serial shows that the current preset
 * is read back from the cube. Two helpers read the adapter's items and find which rows show the
 * check mark.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: EQ (function panel "filter" → EqPage): presets from the cube, the current one checked, pick one, turn EQ off. */
public class EqTest extends AppTest {
    @Test
    public void listsPicksAndTurnsOff() {
        HomePage home = home();
        home.findViewById(R.id.functionBtn).performClick();
        Host.run(200);
        DialogFragment panel = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        panel.getDialog().findViewById(R.id.filter_button).performClick();
        EqPage page = next(EqPage.class);
        ListView list = (ListView) page.findViewById(R.id.list_view);
        TextView off = (TextView) page.findViewById(R.id.off_text_view);
        // The page is ready once all five presets are listed and the current-bass request has gone
        // out. A new cube has no preset set, so nothing is checked and off is disabled.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 5 && cube.ops().contains("audio.getcurrbass"), 10000));
        Host.run(200);
        assertEquals("[classic, pop, rock, jazz, vocal]", names(list).toString());
        assertEquals("[]", checked(list).toString());
        assertFalse(off.isEnabled());

        int rock = names(list).indexOf("rock");
        // performItemClick needs a row view, which is built from the adapter as the list would
        // build it.
        list.performItemClick(list.getAdapter().getView(rock, null, list), rock, rock);
        awaitOp("audio.setbass");
        assertTrue(Host.waitFor(off::isEnabled, 5000));
        // The last request the cube received is the setbass request carrying the picked mode.
        assertEquals("rock", cube.requests.get(cube.requests.size() - 1).optString("mode"));
        assertEquals("[rock]", checked(list).toString());

        // opened again, the page reads the cube's current preset
        Intent again = new Intent(Host.app(), EqPage.class).putExtra(BasePage.EXTRA_CUBE_SN, "SN0001");
        EqPage second = host.start(EqPage.class, again);
        ListView list2 = (ListView) second.findViewById(R.id.list_view);
        TextView off2 = (TextView) second.findViewById(R.id.off_text_view);
        // The second page reads the current preset from the cube, so the test waits for both the
        // check mark and the enabled off button.
        assertTrue(Host.waitFor(() -> off2.isEnabled() && checked(list2).size() == 1, 10000));
        assertEquals("[rock]", checked(list2).toString());

        off2.performClick();
        assertTrue(Host.waitFor(() -> !off2.isEnabled(), 5000));
        // Turning EQ off sends mode "none" and clears the check mark.
        assertEquals("none", cube.requests.get(cube.requests.size() - 1).optString("mode"));
        assertEquals("[]", checked(list2).toString());
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add((String) list.getAdapter().getItem(i));
        }
        return out;
    }

    /** The presets whose row shows the check mark. */
    private static List<String> checked(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so the check mark reflects the adapter's
            // current state rather than a row already on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.check_image_view).getVisibility() == View.VISIBLE) {
                out.add(((TextView) row.findViewById(R.id.name_text_view)).getText().toString());
            }
        }
        return out;
    }
}
