package com.talsaro.sugrcube;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsaro.sugrcube.preferences.Setting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 intro page (video, own a cube, discover → showcase) and J3 gesture tutorial. */
public class OnboardingTest extends AppTest {

    /** J2: the video plays; "own a cube" searches and, when the cube answers, opens the tutorial. */
    @Test
    public void ownACubeFindsTheCubeAndOpensTheTutorial() {
        TrialVideoPage intro = host.start(TrialVideoPage.class);
        VideoView video = (VideoView) intro.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.trial_video));

        intro.findViewById(R.id.own_a_cube_btn).performClick();
        next(TutorialPage.class);
        // the searching dialog showed while the search ran, and closed when the cube answered
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching instanceof ProgressDialog && !searching.isShowing());
        assertEquals(intro.getString(R.string.searching), shadowOf((ProgressDialog) searching).getMessage().toString());
        assertTrue(Setting.isSkipToHomePage());
        assertTrue(intro.isFinishing());
    }

    /** J2: with no cube answering, the search ends on the cube setup page in its first-run form. */
    @Test
    public void ownACubeWithoutCubeOpensSetup() {
        cube.stop();
        TrialVideoPage intro = host.start(TrialVideoPage.class);
        intro.findViewById(R.id.own_a_cube_btn).performClick();
        CubeSetupPage setup = next(CubeSetupPage.class);
        assertTrue(setup.getIntent().getBooleanExtra(CubeSetupPage.BUNDLE_SHOW_EXTRA, false));
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching instanceof ProgressDialog && !searching.isShowing());
    }

    /** J2: "discover" opens the showcase, whose three pages swipe and whose explore button goes home. */
    @Test
    public void discoverShowsTheShowcaseThenHome() {
        TrialVideoPage intro = host.start(TrialVideoPage.class);
        intro.findViewById(R.id.discover_text_view).performClick();
        ShowcasePage showcase = next(ShowcasePage.class);
        ViewPager pager = (ViewPager) showcase.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Host.texts(showcase).contains(showcase.getString(R.string.showcase_fragment_one_desc)));
        pager.setCurrentItem(1, true);
        pager.setCurrentItem(2, true);
        Host.run(1500);
        assertTrue(Host.texts(showcase).contains(showcase.getString(R.string.showcase_fragment_three_desc)));
        showcase.findViewById(R.id.explore_button).performClick();
        next(HomePage.class);
        assertTrue(showcase.isFinishing());
    }

    /** J3: the tutorial switches the cube to slumber; prev, touch and next on the cube turn the pages and end home. */
    @Test
    public void cubeGesturesTurnTheTutorialPages() throws Exception {
        host.start(TrialVideoPage.class).findViewById(R.id.own_a_cube_btn).performClick();
        TutorialPage tutorial = next(TutorialPage.class);
        awaitOp("radio.change_type");
        JSONObject change = cube.requests.get(cube.ops().indexOf("radio.change_type"));
        assertEquals("slumber", change.getString("type"));
        assertEquals("slumber", cube.audioInfo().getString("type"));

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        TextView desc = (TextView) tutorial.findViewById(R.id.desc_text_view);
        cube.touch("next"); // not this page's gesture
        Host.run(500);
        assertEquals(0, pager.getCurrentItem());
        cube.touch("prev");
        assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 1, 5000));
        assertEquals(tutorial.getString(R.string.tutorial_desc_play_pause), desc.getText().toString());
        cube.touch("touch");
        assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 2, 5000));
        assertEquals(tutorial.getString(R.string.tutorial_desc_next), desc.getText().toString());
        cube.touch("next");
        next(HomePage.class);
        assertTrue(tutorial.isFinishing());
    }

    /** J3: skip goes home. */
    @Test
    public void skipLeavesTheTutorial() {
        TutorialPage tutorial = host.start(TutorialPage.class);
        tutorial.findViewById(R.id.skip_text_view).performClick();
        next(HomePage.class);
        assertTrue(tutorial.isFinishing());
    }
}
