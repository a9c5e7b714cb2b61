package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInCube;
import standin.VendorServers;

/**
 * The start: launches the app in Robolectric as a device would. It starts the stand-in cube and the vendor
 * server stand-ins, points the emulated Wi-Fi at the cube, starts SplashPage (or the activity named by
 * -Dstart.activity), follows each activity the app starts, runs the main looper for -Dstart.seconds, writes a
 * PNG of each screen reached under target/screens/ and prints the texts shown, then ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Host host = new Host();
    private VendorServers servers;
    private StandInCube cube;

    @Test
    public void run() throws Exception {
        Host.clear();
        servers = new VendorServers();
        servers.start();
        cube = new StandInCube("127.0.0.2", "SN0000001", "Cube");
        cube.start();
        Host.wifiOn();

        String name = System.getProperty("start.activity", "SplashPage");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 15);
        Activity shown = host.start(Class.forName("com.talsaro.sugrcube." + name).asSubclass(Activity.class));
        int screen = 0;
        while (System.currentTimeMillis() < end) {
            Host.run(500);
            Activity next = host.follow();
            if (next != null) {
                show(++screen, shown);
                shown = next;
            }
        }
        show(++screen, shown);
    }

    private static void show(int screen, Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        Host.draw(a.getWindow().getDecorView(), new File("target/screens/" + screen + "-" + name + ".png"));
        System.out.println("screen " + screen + ": " + name + " " + Host.texts(a));
    }

    @After
    public void end() throws Exception {
        host.close();
        if (cube != null) {
            cube.stop();
        }
        if (servers != null) {
            servers.stop();
        }
    }
}
