package com.talsaro.sugrcube;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: burn-in from the function panel: the cube's total, start and stop with the running counter, the help text. */
public class BurnInTest extends AppTest {
    @Test
    public void startStopAndTotal() {
        HomePage home = home();
        home.findViewById(R.id.functionBtn).performClick();
        Host.run(300);
        DialogFragment panel = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        panel.getView().findViewById(R.id.burning_button).performClick();
        BurnInPage page = next(BurnInPage.class);
        awaitOp("burnin.totaltime");
        TextView counter = (TextView) page.findViewById(R.id.counter_text_view);
        // a new cube has no burn-in time yet
        assertTrue(Host.waitFor(() -> counter.getText().toString().equals(page.getString(R.string.burn_in_hint)), 5000));
        // the help text from the asset, in the sliding panel
        TextView help = (TextView) page.findViewById(R.id.content_text_view);
        assertTrue(help.getText().toString().startsWith("Why break in a speaker?"));
        assertTrue(Host.texts(page.findViewById(R.id.sliding_layout)).contains(help.getText().toString()));

        page.findViewById(R.id.swtich_image_button).performClick();
        awaitOp("burnin.start");
        assertTrue(Host.waitFor(() -> counter.getText().toString().equals("00:00:02"), 10000));
        page.findViewById(R.id.swtich_image_button).performClick();
        awaitOp("burnin.stop");
        Host.run(1500);
        String stopped = counter.getText().toString();
        Host.run(2500);
        assertEquals(stopped, counter.getText().toString());

        // the cube kept the run: a page opened again starts from its total
        BurnInPage again = host.start(BurnInPage.class, page.getIntent());
        TextView total = (TextView) again.findViewById(R.id.counter_text_view);
        assertTrue(Host.waitFor(() -> total.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d") && !total.getText().toString().equals("00:00:00"), 5000));
    }
}
