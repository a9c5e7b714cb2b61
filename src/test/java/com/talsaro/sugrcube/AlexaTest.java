/*
 * Covers the Alexa side of the app with the cube and servers objects: signing in, the signed-in
 * account dialog, the playback card, and refusals. Sign-in is checked along its whole path, from
 * the code exchange at the token endpoint to the alexa.token request the cube receives. The
 * account dialog is reached through openAlexa, which waits for the button to be enabled and for
 * the dialog to appear after a new cube op. back() and request() read and change host.started and
 * cube.requests directly.
 */
package com.talsaro.sugrcube;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: Alexa on the cube: sign in, the signed-in dialog (help, Alexa app, sign out), the Alexa card. */
public class AlexaTest extends AppTest {

    @Test
    public void signInFromHome() throws Exception {
        HomePage home = home();
        home.findViewById(R.id.alexaBtn).performClick();
        // Tapping the button first asks the cube for alexa.userinfo; with no account set, the
        // sign-in page follows.
        awaitOp("alexa.userinfo");
        AlexaSignInPage signIn = next(AlexaSignInPage.class);

        signIn.findViewById(R.id.alexa_signin_button).performClick();
        AlexaSignInSuccessPage success = next(AlexaSignInSuccessPage.class);
        assertTrue(signIn.isFinishing());
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(success).contains(success.getString(R.string.alexa_success_title)));

        // the code from the sign-in service went to the token endpoint, and its tokens to the cube
        assertEquals("authorization_code", servers.tokenRequests.get(0).get("grant_type"));
        // The tokens sent to the cube must equal those the servers issued for the
        // authorization_code grant, with the profile email added.
        JSONObject token = request("alexa.token");
        assertEquals(servers.issuedTokens.get(0).getString("access_token"), token.getString("access_token"));
        assertEquals(servers.issuedTokens.get(0).getString("refresh_token"), token.getString("refresh_token"));
        assertEquals("owner@example.com", token.getJSONObject("profile").getString("email"));

        success.findViewById(R.id.alexa_signsuccess_button).performClick();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is tested as a single bit, so other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void signedInDialogHelpAppAndSignOut() throws Exception {
        cube.setAlexaAccount("listener@example.com");
        HomePage home = home();

        // A cube with an account set opens the account dialog, which shows that account's email.
        Fragment dialog = openAlexa(home);
        assertTrue(Host.texts(dialog.getView()).contains("listener@example.com"));
        dialog.getView().findViewById(R.id.user_help_btn).performClick();
        SimpleWebViewPage help = next(SimpleWebViewPage.class);
        assertEquals("http://www.vendor.example/wp-content/Alexa/alexa_tutorial_EN.html",
                help.getIntent().getStringExtra("EXTRA_URL"));
        assertEquals(help.getString(R.string.alexa_tutorial_page_title), help.getSupportActionBar().getTitle());
        // back() returns to home so the next dialog opens on it.
        back();

        // no Alexa app on this phone: the button offers its store page
        dialog = openAlexa(home);
        // With no Alexa app installed, the button reads download and opens a store page through a
        // VIEW intent.
        TextView app = (TextView) dialog.getView().findViewById(R.id.alexa_download_btn);
        assertEquals(home.getString(R.string.download), app.getText().toString());
        app.performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app", store.getDataString());

        // with the Alexa app installed, the button opens it
        ComponentName alexaApp = new ComponentName("com.amazon.dee.app", "com.amazon.dee.app.Launcher");
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        // The activity is registered with a MAIN/LAUNCHER filter so the package has a launcher
        // entry. In a dialog opened after that, the button reads open and starts that component.
        pm.addActivityIfNotPresent(alexaApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(alexaApp, launcher);
        dialog = openAlexa(home);
        app = (TextView) dialog.getView().findViewById(R.id.alexa_download_btn);
        assertEquals(home.getString(R.string.open), app.getText().toString());
        app.performClick();
        assertEquals(alexaApp, shadowOf(Host.app()).getNextStartedActivity().getComponent());

        Fragment account = openAlexa(home);
        // Signing out needs the confirm dialog's positive button. The app then sends alexa.logout,
        // a toast appears, and the account dialog is removed.
        account.getView().findViewById(R.id.sign_out_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOp("alexa.logout");
        assertTrue(Host.waitFor(() -> "Logout successful".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Host.waitFor(() -> !account.isAdded(), 5000));

        // signed out now: the Alexa button leads to the sign-in page
        home.findViewById(R.id.alexaBtn).performClick();
        next(AlexaSignInPage.class);
    }

    @Test
    public void alexaCardShowsTheCubesAlexaPlayback() {
        cube.setAlexaAccount("listener@example.com");
        HomePage home = home();
        // The card is the AlexaFragment among home's fragments; get() throws if there is none,
        // which fails the test.
        AlexaFragment card = (AlexaFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlexaFragment).findFirst().get();
        TextView title = (TextView) card.getView().findViewById(R.id.song_name);
        TextView artist = (TextView) card.getView().findViewById(R.id.singer_name);

        cube.askAlexa("Sunny, 24 degrees");
        // The text the cube reports becomes the card's title, and Alexa becomes its artist.
        assertTrue(Host.waitFor(() -> "Sunny, 24 degrees".equals(title.getText().toString()), 5000));
        assertEquals("Alexa", artist.getText().toString());
    }

    @Test
    public void alexaRefusals() {
        // an older cube without Alexa answers "invalid op": a toast, no sign-in page
        cube.unsupported.add("alexa");
        // With alexa unsupported, the userinfo op ends in the op_invalid toast, and host.follow()
        // reports no new page.
        HomePage home = home();
        home.findViewById(R.id.alexaBtn).performClick();
        awaitOp("alexa.userinfo");
        assertTrue(Host.waitFor(() -> home.getString(R.string.op_invalid).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(host.follow());

        // the token endpoint unreachable: sign-in fails, the cube gets no token
        cube.unsupported.remove("alexa");
        // The next tap waits up to 6000 ms for the button to be enabled again; the wait's result
        // is not asserted.
        Host.waitFor(() -> home.findViewById(R.id.alexaBtn).isEnabled(), 6000);
        home.findViewById(R.id.alexaBtn).performClick();
        AlexaSignInPage signIn = next(AlexaSignInPage.class);
        // The servers are stopped after the sign-in page opens, so only the token exchange fails:
        // Login failed is shown, the page stays open, and no alexa.token is sent.
        servers.stop();
        signIn.findViewById(R.id.alexa_signin_button).performClick();
        assertTrue(Host.waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(signIn.isFinishing());
        assertFalse(cube.ops().contains("alexa.token"));
    }

    /** Taps the Alexa button of a signed-in cube and returns the account dialog it opens. */
    private Fragment openAlexa(HomePage home) {
        // Counting ops before the tap lets the wait require a new cube request, so a dialog left
        // over from earlier cannot satisfy it on its own.
        int before = cube.ops().size();
        Host.waitFor(() -> home.findViewById(R.id.alexaBtn).isEnabled(), 6000);
        home.findViewById(R.id.alexaBtn).performClick();
        // A one-element array carries the fragment out of the lambda, which can capture only
        // effectively final locals.
        Fragment[] f = new Fragment[1];
        // All four conditions must hold within 10000 ms, or else an AssertionError ends the test.
        if (!Host.waitFor(() -> (f[0] = home.getSupportFragmentManager().findFragmentByTag("alexaLoginFragment")) != null
                && f[0].isAdded() && f[0].getView() != null && cube.ops().size() > before, 10000)) {
            throw new AssertionError("no Alexa account dialog");
        }
        return f[0];
    }

    /** Leaves the top page as the back key does, back to the page below. */
    private void back() {
        // The top controller is removed before it is destroyed, so the page below becomes the last
        // entry; at least two pages must have been started.
        ActivityController<?> top = host.started.remove(host.started.size() - 1);
        top.pause().stop().destroy();
        host.started.get(host.started.size() - 1).restart().resume();
    }

    /**
     * Returns the first request with this op, not the latest; if there is none, the test fails.
     */
    private JSONObject request(String op) {
        for (JSONObject r : cube.requests) {
            if (op.equals(r.optString("op"))) {
                return r;
            }
        }
        throw new AssertionError("the cube got no " + op);
    }
}
