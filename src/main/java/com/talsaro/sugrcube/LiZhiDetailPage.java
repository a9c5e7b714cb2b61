package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.greenrobot.event.EventBus;

/**
 * LiZhi browser: the tag list first, then a tag's stations and a station's episodes. Each page is
 * added over the last one with a back stack entry named after its title, so back returns to the
 * previous list as it was.
 */
public class LiZhiDetailPage extends BasePage implements LiZhiFragmentTransactionListener {

    public enum LIZHI_STATE {
        TAG_PAGE,
        STATION_PAGE,
        EPISODE_PAGE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lizhi_detail_page);
        getWindow().setBackgroundDrawable(null);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
        updateTitle();

        // After a recreation the fragment manager restores the pages itself.
        if (savedInstanceState == null) {
            onFragmentTransaction(LIZHI_STATE.TAG_PAGE, new Bundle());
        }

        // Only for BasePage.onEventMainThread(CubeSelectionEvent), which closes the page when the
        // cube changes. Paired with the unregister in onDestroy.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onFragmentTransaction(LIZHI_STATE state, Bundle bundle) {
        // The fragments do not put the cube's serial into the bundles they send, so it is added
        // here; without it they request nothing.
        bundle.putString(EXTRA_CUBE_SN, mCubeSn);

        Fragment fragment;
        if (state == LIZHI_STATE.STATION_PAGE) {
            fragment = new LiZhiStationListFragment();
        } else if (state == LIZHI_STATE.EPISODE_PAGE) {
            fragment = new LiZhiEpisodeListFragment();
        } else {
            fragment = new LiZhiTagFragment();
        }
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Looked up before the commit, so it is the page shown now. The first page has none and
        // gets no back stack entry, so back from it closes the activity.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.addToBackStack(bundle.getString(LiZhiBaseFragment.EXTRA_TITLE));
        }
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The title is the top back stack entry's name (the page's EXTRA_TITLE), or the page title on
     * the tag list and for a page without a title.
     */
    private void updateTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int n = fragmentManager.getBackStackEntryCount();
        String title = n > 0 ? fragmentManager.getBackStackEntryAt(n - 1).getName() : null;
        if (title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(R.string.lizhi_detail_page_title);
        }
    }
}
