/*
 * Builds the tab fragments once in onCreate, hands the same instances to a
 * FragmentStatePagerAdapter, and ties a TabPageIndicator to the pager so each tab shows its
 * fragment's title. The second tab is added only when the cube found for mCubeSn reports the
 * custom album feature; if no cube matches, only the singles tab appears. The activity subscribes
 * to the event bus with registerSticky at the end of onCreate and unregisters in onDestroy.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The cube's own song library in tabs: the singles list and, when the cube supports custom albums,
 * the playlists. Each tab gets the cube serial under EXTRA_CUBE_SN.
 */
public class LocalFmDetailPage extends BasePage {

    private ViewPager mPager;
    private List<BaseTabFragment> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.local_fm_detail_page);
        // With the window background cleared, what shows behind the content is the layout's own
        // background.
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.local_fm_detail_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mItems = new ArrayList<BaseTabFragment>();
        mItems.add(makeTab(new LocalFmSongListFragment()));
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null && cube.hasFeature(CubeModel.FEATURE_CUSTOM_ALBUM)) {
            mItems.add(makeTab(new LocalFmAlbumListFragment()));
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before setViewPager, since the indicator builds its tabs from
        // the pager's adapter.
        mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), mItems));
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        // The sticky CubeSelectionEvent closes the page when another cube is selected (BasePage).
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here balances registerSticky; without it the bus keeps the destroyed
        // activity as a subscriber.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sets the serial arguments before the fragment reaches the pager, since arguments can only be
     * set while the fragment is not yet active.
     */
    private BaseTabFragment makeTab(BaseTabFragment f) {
        Bundle b = new Bundle();
        b.putString(EXTRA_CUBE_SN, mCubeSn);
        f.setArguments(b);
        return f;
    }

    /**
     * Returns the prebuilt fragments in mItems order. Tab titles come from each fragment's
     * getPageTitle().
     */
    private static class FragmentAdapter extends FragmentStatePagerAdapter {

        private List<BaseTabFragment> items;

        public FragmentAdapter(FragmentManager fm, List<BaseTabFragment> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getPageTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of creating one, so a position maps to the
            // same fragment held in mItems.
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
