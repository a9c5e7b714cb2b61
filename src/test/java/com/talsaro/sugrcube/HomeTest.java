package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import host.Host;
import standin.StandInCube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 discover and connect, J5 the drawer, J6 renaming a cube. A phone's screen, tall enough for the drawer's list. */
@Config(qualifiers = "w411dp-h891dp")
public class HomeTest extends AppTest {

    /** J4: the toolbar shows the search, then the cube; the first burst is sent, the cube listed and its source shown. */
    @Test
    public void searchesConnectsAndShowsTheCube() {
        cube.stop();
        HomePage home = host.start(HomePage.class);
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals(home.getString(R.string.searching_cube)), 5000));
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());

        restart(cube);
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals("Cube"), 10000));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_icon).getVisibility());
        // the selection shows first: the app asks for events on its socket thread once the sync that follows it is back
        assertTrue(Host.waitFor(() -> cube.ops().containsAll(Arrays.asList("muno.request_sync", "muno.features", "muno.info",
                "pandora.stat", "douban.stat", "audiosync.info", "muno.request_event")), 5000));
        assertEquals("SN0001", CubesManager.getInstance().getCurrentCube().getCubeSerialNumber());

        home.findViewById(R.id.devices_head_layout).performClick();
        Host.run(300);
        assertEquals(Arrays.asList("Cube"), rows(home));
        // the cube plays its own songs: the library page comes to the front
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof LocalFmFragemt);
    }

    /**
     * J4: a discovery reply whose name length runs past its end is passed over and the search goes on to find the cube;
     * when the cube then drops with the Wi-Fi gone, the search ends and says so.
     */
    @Test
    public void searchOutlastsABadReplyAndEndsWithoutWifi() throws Exception {
        cube.stop();
        HomePage home = host.start(HomePage.class);
        assertTrue(Host.waitFor(() -> CubeDiscoveryManager.getInstance().isDiscovering(), 5000));
        Host.run(300);
        byte[] reply = {(byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE, 0x01, 0x10, 0, 0, 1, 0, 0, 0, -1, -1, -1, -1, '{', '}'};
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), StandInCube.DISCOVERY_PORT));
        }
        Host.run(300);
        restart(cube);
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals("Cube"), 10000));

        assertTrue(CubeDiscoveryManager.getInstance().isDiscovering());
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        cube.stop();
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals(home.getString(R.string.no_cube_found)), 10000));
        assertFalse(CubeDiscoveryManager.getInstance().isDiscovering());
    }

    /** J4: a reply frame for no command the app sent is passed over whole; the cube's next push still reaches the app. */
    @Test
    public void unaskedReplyKeepsTheStreamInStep() {
        home();
        cube.replyUnasked(2000, "{\"result\":0}");
        cube.setVolume(77);
        assertTrue(Host.waitFor(() -> CubesManager.getInstance().getCubeBySn("SN0001").getVolume() == 77, 5000));
    }

    /** J5: the drawer shows the selected cube's name, serial, Wi-Fi, firmware and battery, and follows the cube. */
    @Test
    public void drawerShowsTheCube() {
        cube.setSsid("Home Net");
        cube.setFirmwareVersion("2.4.1");
        cube.setBattery(55, false);
        HomePage home = home();
        home.findViewById(R.id.main_icon).performClick();
        Host.run(500);
        assertEquals("Cube", text(home, R.id.tv_cubename));
        assertEquals("SN0001", text(home, R.id.drawer_sn_text_view));
        assertEquals("Home Net", text(home, R.id.wifi_status_text));
        assertEquals("2.4.1", text(home, R.id.tv_cubefw));
        assertEquals(home.getString(R.string.cubeBattery), text(home, R.id.battery_status_text));
        assertEquals(R.drawable.device_battery_medium, icon(home, R.id.battery_status));

        cube.setBattery(71, true);
        assertTrue(Host.waitFor(() -> text(home, R.id.battery_status_text).equals(home.getString(R.string.batteryIsCharging)), 5000));
        assertEquals(R.drawable.device_battery_high, icon(home, R.id.battery_status));
        cube.setBattery(40, false);
        assertTrue(Host.waitFor(() -> icon(home, R.id.battery_status) == R.drawable.device_battery_low, 5000));
        assertEquals(home.getString(R.string.cubeBattery), text(home, R.id.battery_status_text));
    }

    /** J5: pulling the list searches again and finds a second cube; tapping it selects it. */
    @Test
    public void pullToSearchAgainAndSelectAnotherCube() throws Exception {
        HomePage home = home();
        assertTrue("first search ends", Host.waitFor(() -> !CubeDiscoveryManager.getInstance().isDiscovering(), 15000));
        StandInCube kitchen = new StandInCube("127.0.0.3", "SN0002", "Kitchen");
        kitchen.start();
        try {
            home.findViewById(R.id.main_icon).performClick();
            home.findViewById(R.id.devices_head_layout).performClick();
            Host.run(500);
            assertEquals(Arrays.asList("Cube"), rows(home));

            pullDown((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout));
            assertTrue(Host.waitFor(() -> rows(home).size() == 2, 10000));
            assertTrue(rows(home).contains("Kitchen"));

            ListView list = (ListView) home.findViewById(R.id.left_drawer);
            int row = rows(home).indexOf("Kitchen");
            list.performItemClick(list.getChildAt(row), row, row);
            assertTrue(Host.waitFor(() -> text(home, R.id.tv_cubename).equals("Kitchen"), 5000));
            assertEquals("SN0002", text(home, R.id.drawer_sn_text_view));
            assertEquals("Kitchen", text(home, R.id.main_title_tv));
            assertTrue(Host.waitFor(() -> kitchen.ops().contains("muno.request_sync"), 5000));
        } finally {
            kitchen.stop();
        }
    }

    /** J5: with no cube, the logo offers the "no cube found" dialog: set Wi-Fi opens setup, retry searches again. */
    @Test
    public void noCubeFoundDialog() throws Exception {
        cube.stop();
        HomePage home = host.start(HomePage.class);
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals(home.getString(R.string.searching_cube)), 5000));
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals(home.getString(R.string.no_cube_found)), 15000));

        home.findViewById(R.id.main_icon).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(home).contains(home.getString(R.string.disconnected_description)));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(CubeSetupPage.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        restart(cube);
        home.findViewById(R.id.main_icon).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> text(home, R.id.main_title_tv).equals("Cube"), 10000));
    }

    /** J6: the drawer's rename dialog (presets, OK off when empty) renames the cube, and the new name shows. */
    @Test
    public void renameTheCube() throws Exception {
        HomePage home = home();
        home.findViewById(R.id.main_icon).performClick();
        home.findViewById(R.id.drawer_rename_image_view).performClick();
        Host.run(300);
        RenameDialog rename = (RenameDialog) home.getSupportFragmentManager().findFragmentByTag("rename");
        View view = rename.getView();
        EditText edit = (EditText) view.findViewById(R.id.rename_dialog_edittext);
        Button ok = (Button) view.findViewById(R.id.rename_dialog_okbutton);
        ListView presets = (ListView) view.findViewById(R.id.rename_dialog_listview);
        assertEquals("Cube", edit.getText().toString());
        assertEquals(11, presets.getAdapter().getCount());

        edit.setText("");
        assertFalse(ok.isEnabled());
        int kitchen = presetIndex(presets, home.getString(R.string.kitchen));
        presets.performItemClick(presets.getAdapter().getView(kitchen, null, presets), kitchen, kitchen);
        assertEquals(home.getString(R.string.kitchen), edit.getText().toString());
        assertTrue(ok.isEnabled());
        edit.setText("Den");
        ok.performClick();
        Host.run(300);
        assertFalse(rename.isAdded());

        awaitOp("muno.rename");
        assertEquals("Den", cube.requests.get(cube.ops().indexOf("muno.rename")).getString("name"));
        assertTrue(Host.waitFor(() -> text(home, R.id.tv_cubename).equals("Den"), 5000));
        assertEquals("Den", text(home, R.id.main_title_tv));
        home.findViewById(R.id.devices_head_layout).performClick();
        Host.run(300);
        assertEquals(Arrays.asList("Den"), rows(home));
    }

    private static void restart(StandInCube c) {
        try {
            c.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The names in the drawer's cube list as shown. */
    private static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text_view)).getText().toString());
        }
        return names;
    }

    private static int presetIndex(ListView presets, String name) {
        for (int i = 0; i < presets.getAdapter().getCount(); i++) {
            if (presets.getAdapter().getItem(i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    /**
     * A finger pulling the list down from its top. The widget then animates its spinner and reports the pull
     * when that animation ends; Robolectric draws no frames, so the report is made here as the widget makes it.
     */
    private static void pullDown(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue("the pull was taken", v.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }
}
