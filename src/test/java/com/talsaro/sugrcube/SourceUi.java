package com.talsaro.sugrcube;

import android.app.Activity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;

import host.Host;

/** What a user does on the music source pages: swipe the home pager to a source, tap a list row, press back. */
final class SourceUi {
    private SourceUi() {
    }

    /** Swipes HomePage's pager to the page of that class; returns the page's view. */
    static View showSource(HomePage home, Class<?> page) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (page.isInstance(adapter.getItem(i))) {
                pager.setCurrentItem(i, false);
                Host.run(300);
                return adapter.getItem(i).getView();
            }
        }
        throw new AssertionError("no " + page.getSimpleName() + " in the pager");
    }

    /** Waits until a row showing that text is on screen and taps it. */
    static void tapRow(ListView list, String text) {
        View[] row = new View[1];
        if (!Host.waitFor(() -> (row[0] = rowWith(list, text)) != null, 10000)) {
            throw new AssertionError("no row \"" + text + "\" in " + Host.texts(list));
        }
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
    }

    static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Presses back on the top activity; when that closes it, the one below comes back and is returned. */
    static Activity back(Host host) {
        ActivityController<? extends Activity> top = host.started.get(host.started.size() - 1);
        top.get().onBackPressed();
        Host.run(300);
        if (!top.get().isFinishing()) {
            return top.get();
        }
        top.pause().stop().destroy();
        host.started.remove(top);
        ActivityController<? extends Activity> below = host.started.get(host.started.size() - 1);
        below.restart().resume();
        Host.run(300);
        return below.get();
    }

    /** Fills the login dialog shown now and presses its login button; returns the dialog. */
    static android.app.Dialog logIn(String user, String password) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no login dialog shown");
        }
        ((android.widget.EditText) d.findViewById(R.id.et_username)).setText(user);
        ((android.widget.EditText) d.findViewById(R.id.et_password)).setText(password);
        d.findViewById(R.id.dialog_login_bt).performClick();
        return d;
    }

    /** The resource a drawable was made from. */
    static int res(android.graphics.drawable.Drawable d) {
        return org.robolectric.Shadows.shadowOf(d).getCreatedFromResId();
    }


    /** Waits until the texts shown by the activity (and its dialog) include all of these. */
    static void awaitTexts(Activity a, String... texts) {
        if (!Host.waitFor(() -> Host.texts(a).containsAll(java.util.Arrays.asList(texts)), 10000)) {
            throw new AssertionError("expected " + java.util.Arrays.toString(texts) + " in " + Host.texts(a));
        }
    }
}
