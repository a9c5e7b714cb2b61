package com.talsaro.sugrcube;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import standin.StandInCube;
import standin.VendorServers;

/**
 * Base of the tests: each runs the app in Robolectric as the start does, with a stand-in cube (SN0001,
 * "Cube", at 127.0.0.2) and the vendor server stand-ins, on an emulated Wi-Fi that reaches the cube.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Host host = new Host();
    protected StandInCube cube;
    protected VendorServers servers;

    @Before
    public void begin() throws Exception {
        Host.clear();
        servers = new VendorServers();
        servers.start();
        cube = new StandInCube("127.0.0.2", "SN0001", "Cube");
        cube.start();
        Host.wifiOn();
    }

    @After
    public void end() throws Exception {
        cube.stop(); // first, so the search the app restarts on the drop finds no cube to connect again
        host.close();
        servers.stop();
    }

    /** Starts HomePage and waits until the app has connected to the stand-in cube and selected it. */
    protected HomePage home() {
        HomePage home = host.start(HomePage.class);
        if (!Host.waitFor(() -> CubesManager.getInstance().getCurrentCube() != null, 15000)) {
            throw new AssertionError("no cube selected");
        }
        Host.run(500);
        return home;
    }

    /** Runs until the app starts an activity of that class, starts it as the system would and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> cls) {
        Activity[] a = new Activity[1];
        if (!Host.waitFor(() -> (a[0] = host.follow()) != null, 15000) || !cls.isInstance(a[0])) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + a[0]);
        }
        return (T) a[0];
    }

    /** Runs until the stand-in cube got a request with that op. */
    protected void awaitOp(String op) {
        await(cube, op);
    }

    /** Runs until that stand-in cube got a request with that op; returns the last such request. */
    protected static JSONObject await(StandInCube c, String op) {
        if (!Host.waitFor(() -> c.ops().contains(op), 10000)) {
            throw new AssertionError(c.serial + " got no " + op + "; it got " + c.ops());
        }
        return last(c, op);
    }

    /** The last request with that op the stand-in cube got. */
    protected JSONObject last(String op) {
        return last(cube, op);
    }

    protected static JSONObject last(StandInCube c, String op) {
        JSONObject found = null;
        for (JSONObject r : c.requests) {
            if (op.equals(r.optString("op"))) {
                found = r;
            }
        }
        if (found == null) {
            throw new AssertionError(c.serial + " got no " + op + "; it got " + c.ops());
        }
        return found;
    }

    /** Switches HomePage's pager to the source page of that class and clicks the song list button, as the user would. */
    protected void openSongList(HomePage home, Class<?> page) {
        SourceUi.showSource(home, page);
        home.findViewById(R.id.songListBtn).performClick();
    }
}
