package com.talsaro.sugrcube;

import android.app.Activity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    Host host = new Host();

    @Test
    public void splash() throws Exception {
        Host.wifiOn();
        host.start(SplashPage.class);
        Host.run(800);
        Activity a = host.follow();
        System.out.println("NEXT " + a + " " + Host.texts(a));
        Host.run(3000);
        System.out.println("TEXTS " + Host.texts(a));
    }

    @Test
    public void home() throws Exception {
        Host.wifiOn();
        Activity a = host.start(HomePage.class);
        Host.run(3000);
        System.out.println("HOME " + Host.texts(a));
    }

    @Test
    public void rx() throws Exception {
        System.out.println("RX " + rx.schedulers.Schedulers.computation());
    }

    @org.junit.Before
    public void begin() throws Exception { Host.clear(); }

    @After
    public void end() throws Exception {
        host.close();
    }
}
