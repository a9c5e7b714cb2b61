/*
 * Runs a three-page tutorial for the cube gestures (previous, play/pause, next), with a
 * description line that follows the selected page. The page registers on the event bus in onCreate
 * and unregisters in onDestroy. A cube touch event moves the pager forward only when it matches
 * the gesture on the current page, so the user must do the gestures in order. A selection event
 * with a serial number sets the cube's music type to slumber. The skip text, the back key and the
 * last gesture all go through goHomePage, which the hasSkipped flag limits to one HomePage launch.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaro.sugrcube.event.CubeSelectionEvent;
import com.talsaro.sugrcube.event.CubeTouchEvent;
import com.talsaro.sugrcube.tools.DebugUtils;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TutorialPage extends BasePage implements View.OnClickListener {

	private static final String TAG = TutorialPage.class.getSimpleName();

	private TextView mSkipTextView;
	private TextView mDescTextView;

	private ViewPager mViewPager;
	private List<Fragment> mFragments;
	private FragmentAdapter mAdapter;
	
	private boolean isTypeEverChanged = false;
	//防止重复跳转到HomePage
	private boolean hasSkipped = false;

	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);

		setContentView(R.layout.tutorial_page);
		
		// Clears the window background, so only the layout draws behind the tutorial.
		getWindow().setBackgroundDrawable(null);

		mSkipTextView = (TextView) findViewById(R.id.skip_text_view);
		mSkipTextView.setOnClickListener(this);

		mDescTextView = (TextView) findViewById(R.id.desc_text_view);
		// ViewPager does not call onPageSelected for the page shown first, so the text for page 0
		// is set here.
		mDescTextView.setText(R.string.tutorial_desc_prev);

		// The order of these pages fixes the indexes 0, 1 and 2 that both onPageSelected and the
		// touch handler switch on.
		mFragments = new ArrayList<Fragment>();
		mFragments.add(makeTutorialFragment(R.drawable.tutorial_motion_previous));
		mFragments.add(makeTutorialFragment(R.drawable.tutorial_motion_pause));
		mFragments.add(makeTutorialFragment(R.drawable.tutorial_motion_next));

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				switch (index) {
				case 0:
					// 前一首
					mDescTextView.setText(R.string.tutorial_desc_prev);
					break;

				case 1:
					// 播放／暂停
					mDescTextView.setText(R.string.tutorial_desc_play_pause);
					break;

				case 2:
					//下一首
					mDescTextView.setText(R.string.tutorial_desc_next);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
		mViewPager.setAdapter(mAdapter);
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);
		
		// registerSticky also delivers the last sticky event of each subscribed type at once, so a
		// cube selection posted before this page opened still reaches onEventMainThread.
		EventBus.getDefault().registerSticky(this);
	}
	
	@Override
	public void onEventMainThread(CubeSelectionEvent event) {
		// An event without a serial number is ignored, and the type is changed only while
		// isTypeEverChanged is false.
		if (event.getSerialNum() != null) {
			if (!isTypeEverChanged) {
				changeSlumberType(event.getSerialNum());
			}
		}
	}

	//将音乐类型设为slumber
	private void changeSlumberType(String sn){
		// Both callbacks only log, so the tutorial goes on whether or not the command succeeds.
		CubesManager.getInstance().sType(sn, CubeModel.MusicFM.slumber, true, new ServiceConnection.CommandCallback() {
			
			@Override
			public void successCallback(JSONObject obj) {
				DebugUtils.d(TAG, "");
			}
			
			@Override
			public void failureCallback(int code){
				DebugUtils.d(TAG, "");
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
 
		super.onDestroy();
	}

	private void goHomePage() {
		if(!hasSkipped){
			hasSkipped = true;
			Intent i = new Intent(TutorialPage.this, HomePage.class);
			startActivity(i);
			overridePendingTransition(0, 0);			
		}

	}

	/**
	 * Trace of the order: on page 0 the previous gesture moves to page 1; on page 1 a touch moves
	 * to page 2; on page 2 the next gesture leaves for HomePage. Any other gesture on any page is
	 * ignored.
	 */
	public void onEventMainThread(CubeTouchEvent event) {
		switch (event.getType()) {
		case CubeTouchEvent.TYPE_TOUCH:
			// 播放／暂停
			if (mViewPager.getCurrentItem() == 1) {
				mViewPager.setCurrentItem(2, true);
			}
			break;

		case CubeTouchEvent.TYPE_PREV:
			// 前一首
			if (mViewPager.getCurrentItem() == 0) {
				mViewPager.setCurrentItem(1, true);
			}
			break;

		case CubeTouchEvent.TYPE_NEXT:
			// 下一首
			if (mViewPager.getCurrentItem() == 2) {
				goHomePage();
				// finish runs even when goHomePage has already launched once, so the tutorial
				// always closes here.
				finish();
			}
			break;
		}

	}

	/**
	 * The image id travels in the fragment arguments, so a fragment the system rebuilds from saved
	 * state still finds its image.
	 */
	private static TutorialFragment makeTutorialFragment(int imageResId) {
		TutorialFragment f = new TutorialFragment();
		Bundle b = new Bundle();
		b.putInt(TutorialFragment.BUNDLE_IMAGE_RES_ID, imageResId);
		f.setArguments(b);
		
		return f;
	}

	/**
	 * It is public and static so the fragment manager can recreate it through its no-argument
	 * constructor.
	 */
	public static class TutorialFragment extends Fragment {
		public static final String BUNDLE_IMAGE_RES_ID = "BUNDLE_IMAGE_RES_ID";
		
		private ImageView mImageView;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
			
			mImageView = (ImageView) rootView.findViewById(R.id.image_view);
			
			Bundle b = getArguments();
			// Without arguments, the image view keeps whatever the layout gives it.
			if (b != null) {
				int imageResId = b.getInt(BUNDLE_IMAGE_RES_ID);
				mImageView.setImageResource(imageResId);
			}
			
			return rootView;
		}
	}
	
	/**
	 * getItem hands back the fragments built in onCreate instead of creating new ones for each
	 * position.
	 */
	private static class FragmentAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> items;

		public FragmentAdapter(FragmentManager fm, List<Fragment> items) {
			super(fm);
			
			this.items = items;
		}

		@Override
		public Fragment getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSkipTextView) {
			goHomePage();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// HomePage is started before super closes this page, so going back leads home and not out
		// of the app.
		this.goHomePage();
		super.onBackPressed();
	}
	
	@Override
	protected boolean isQuitWhenCurrentCubeChanged() {
		return false;
	}
	
	@Override
	protected boolean isCubeSnCanBeNull() {
		return true;
	}
	
}
