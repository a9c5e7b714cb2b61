package com.talsaro.sugrcube;

import com.talsaro.sugrcube.preferences.Setting;

import org.junit.Test;

/** J1: the launcher routes to the intro page on a first run and to HomePage once "own a cube" was chosen. */
public class StartTest extends AppTest {
    @Test
    public void firstRunShowsTheIntroVideo() {
        host.start(SplashPage.class);
        next(TrialVideoPage.class);
    }

    @Test
    public void ownerGoesHome() {
        Setting.setSkipToHomePage(true);
        host.start(SplashPage.class);
        next(HomePage.class);
    }
}
