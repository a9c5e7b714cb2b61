package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13: cube settings (drawer settings → CubeOptionPage): name, serial, voice language; restore factory settings. */
public class CubeOptionTest extends AppTest {
    @Test
    public void showsSettingsChangesLanguageAndRestores() throws Exception {
        home().findViewById(R.id.settings_layout).performClick();
        CubeOptionPage page = next(CubeOptionPage.class);
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.cube_name_text_view) != null, 10000));
        assertEquals("Cube", ((TextView) page.findViewById(R.id.cube_name_text_view)).getText().toString());
        assertEquals("SN0001", ((TextView) page.findViewById(R.id.cube_sn_text_view)).getText().toString());
        TextView en = (TextView) page.findViewById(R.id.lang_en_toggle_text_view);
        TextView cn = (TextView) page.findViewById(R.id.lang_cn_toggle_text_view);
        // The checked language is told apart only by its text color, so this resource color is the
        // reference for both toggles.
        int checked = page.getResources().getColor(R.color.lang_checked);
        assertEquals(checked, en.getCurrentTextColor());
        assertFalse(checked == cn.getCurrentTextColor());

        cn.performClick();
        awaitOp("muno.settings");
        // Switching the language sends a greeting in the new language as well as the settings
        // request, and the greeting carries "cn" too.
        assertEquals("cn", last("muno.say_hello").getString("lang"));
        JSONObject settings = last("muno.settings");
        assertEquals("Cube", settings.getString("name"));
        assertEquals("cn", settings.getString("lang"));
        assertEquals(checked, cn.getCurrentTextColor());

        // restore factory settings asks first: "no" sends nothing
        page.findViewById(R.id.submit_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button only dismisses the dialog, so after a short run the cube must still
        // have no clear_user_data request.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        assertFalse(cube.ops().contains("muno.clear_user_data"));

        page.findViewById(R.id.submit_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOp("muno.reboot");
        // Confirming sends clear_user_data and then reboot, and comparing their positions in the
        // cube's request log checks that order.
        assertTrue(cube.ops().indexOf("muno.clear_user_data") < cube.ops().indexOf("muno.reboot"));
    }

    /** CubeSettingsPage: the cube answers while the page is in the background; a refusal offers the retry link. */
    @Test
    public void settingsPageInTheBackgroundAndRefused() {
        home();
        Intent intent = new Intent(Host.app(), CubeSettingsPage.class).putExtra(BasePage.EXTRA_CUBE_SN, "SN0001");
        // Requests received before the page starts are counted, so the wait below only matches an
        // info request sent by this page.
        int asked = cube.requests.size();
        CubeSettingsPage page;
        ActivityController<?> c;
        synchronized (cube) { // the stand-in cube answers nothing while this holds it
            page = host.start(CubeSettingsPage.class, intent);
            c = host.started.get(host.started.size() - 1);
            assertTrue(Host.waitFor(() -> cube.ops().lastIndexOf("muno.info") >= asked, 5000));
            // The page goes to the background while its info request is still unanswered, so the
            // answer arrives after the activity is stopped and its state is saved.
            c.pause().saveInstanceState(new Bundle()).stop();
        }
        // Leaving the synchronized block lets the cube answer, and the name field must appear
        // while the page is still stopped.
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.cube_name_edit_text) != null, 5000));
        c.restart().resume();

        // From here on the cube rejects muno.info, so the retry click gets a refusal and the retry
        // link must show again.
        cube.unsupported.add("muno.info");
        synchronized (cube) {
            page.findViewById(R.id.retry_text_view).performClick();
            Host.run(200);
        }
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.retry_text_view).getVisibility() == View.VISIBLE, 5000));
    }

}
