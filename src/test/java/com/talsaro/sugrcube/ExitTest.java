/*
 * Checks leaving the app and the quiet work done at start-up. The first test presses back twice:
 * the first press only shows a toast, and the second ends the process. A temporary security
 * manager turns that exit into an exception the test can catch. The second test grants the storage
 * permission the home page asks for and checks that no dialog or toast follows.
 */
package com.talsaro.sugrcube;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J11: back twice exits; the app self-update check and crash reporting start without a word. */
public class ExitTest extends AppTest {

    @Test
    @SuppressWarnings("removal")
    public void backTwiceExits() {
        HomePage home = home();
        // onKeyDown returns true, so the first press is handled here and not passed on.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // the second press finishes and ends the process: System.exit is turned into an exception here
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exits are stopped, and the previous manager
        // is restored in finally even if an assertion fails.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("no exit");
        } catch (SecurityException e) {
            // The message carries the exit status, which shows the process would end with 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(home.isFinishing());
    }

    @Test
    public void updateCheckAndCrashReportingStartQuietly() {
        HomePage home = home();
        // the update check waits for the storage permission, which the app asks for at start
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run(500);
        // Nothing visible follows the grant within half a second.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }
}
