package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsaro.sugrcube.CubeBroadcastThread;
import com.talsaro.sugrcube.CubeModel;
import com.talsaro.sugrcube.CubeDiscoveryManager;
import com.talsaro.sugrcube.CubesManager;
import com.talsaro.sugrcube.ServiceConnection;
import com.talsaro.sugrcube.SongImportManager;
import com.talsaro.sugrcube.StatisticsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run in Robolectric, shared by the start (Start) and the tests: points the emulated
 * Wi-Fi at the stand-in cube's loopback address, starts activities and follows the ones the app starts,
 * runs the main looper while the app's threads work, draws and reads the screens, and clears the app's
 * process-wide state between runs in one sandbox.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Wi-Fi "HomeNet" connected, DHCP address 127.0.0.2/32: the broadcast address is then the stand-in cube's.
     */
    public static void wifiOn() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 2 << 24;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"HomeNet\""); // the network's name, quoted as the system gives it
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // as the system does on connecting: a sticky broadcast, which receivers also get when they register
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent);
        started.add(c);
        c.setup();
        return c.get();
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    /** Starts the activity the app asked for last, if any, as the system would; returns it or null. */
    @SuppressWarnings("unchecked")
    public Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Activity top = top();
            if (top != null && !top.isFinishing()) {
                started.get(started.size() - 1).pause().stop();
            }
            return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    /** Runs the main looper for about ms of both clocks, so background threads and delayed posts both go on. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or ms passed; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Texts of the TextViews shown under the view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    public static List<String> texts(Activity a) {
        List<String> out = texts(a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.addAll(texts(d.getWindow().getDecorView()));
        }
        return out;
    }

    /** Draws the view as it is shown to a PNG file. */
    public static void draw(View v, File png) throws Exception {
        if (v.getWidth() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the activities started, the app's discovery and its cube connections. */
    public void close() throws Exception {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed, or a page that failed to start
            }
        }
        // A dropped connection restarts the search, which may connect again: stop both until neither is left,
        // waiting for their threads, so nothing of this run reaches the next one.
        for (int round = 0; round < 10; round++) {
            List<Thread> threads = new ArrayList<>();
            Object discovery = get(CubeDiscoveryManager.class, null, "singleton");
            if (discovery != null) {
                Object search = get(CubeDiscoveryManager.class, discovery, "mCubeBroadcastThread");
                if (search != null && ((Thread) search).isAlive()) {
                    threads.add((Thread) search);
                }
                Method stop = CubeDiscoveryManager.class.getDeclaredMethod("stopDiscovery");
                stop.setAccessible(true);
                stop.invoke(discovery);
            }
            Object cubes = get(CubesManager.class, null, "instance");
            if (cubes != null) {
                for (String map : new String[]{"mBeforeConnectCubeMap", "mConnectedCubeMap", "mRespondedCubeMap"}) {
                    for (Object conn : ((Map<?, ?>) get(CubesManager.class, cubes, map)).values()) {
                        ((ServiceConnection) conn).close();
                        if (((ServiceConnection) conn).isAlive()) {
                            threads.add((ServiceConnection) conn);
                        }
                    }
                }
            }
            if (threads.isEmpty()) {
                break;
            }
            for (Thread t : threads) {
                t.join(3000);
            }
        }
        // the statistics upload is due 20 s after the search began: it would reach a later run's servers
        Object statistics = get(StatisticsManager.class, null, "singleton");
        if (statistics != null) {
            ((ExecutorService) get(StatisticsManager.class, statistics, "mScheduler")).shutdownNow();
        }
    }

    /**
     * Clears the app's singletons and EventBus's default bus, which live on in the sandbox between runs (the
     * application's onTerminate even makes them anew): the next AppContext installs the bus again. Call it
     * before the application is created (test classes load it lazily, see package-info).
     */
    public static void clear() throws Exception {
        // a search a previous run's dropped connection started after its close: its hits would make the bus anew
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CubeBroadcastThread) {
                ((CubeBroadcastThread) t).stopMyself();
                t.join(3000);
            }
        }
        set(CubeDiscoveryManager.class, "singleton");
        set(CubesManager.class, "instance");
        set(StatisticsManager.class, "singleton");
        set(EventBus.class, "defaultInstance");
        ((Map<?, ?>) get(SongImportManager.class, null, "mManagerMap")).clear();
        ((List<?>) get(CubeModel.class, null, "serverRadioChannelList")).clear();
    }

    private static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
