/*
 * Runs a three-page swipe-through introduction that ends with buttons leading to the home screen
 * or the website. The activity builds one instance of each page fragment and keeps references to
 * the second and third. It hands the list to a state pager adapter that serves those same
 * instances by index. When the pager selects page 1 or 2, the listener calls that fragment's
 * playAnimation, which slides a view up from below and, on page two, also fades it in. The
 * animations read views bound in onCreateView, so a call made before the page's view exists
 * returns without effect.
 */
package com.talsaro.sugrcube;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShowcasePage extends AppCompatActivity {

    private ViewPager mViewPager;
    private FragmentAdapter mAdapter;
    private List<Fragment> mFragments;
    /**
     * Kept beside the list so the page listener can reach the page-two and page-three instances
     * directly; they are the same objects the adapter serves at positions 1 and 2.
     */
    private ShowcaseFragmentTwo mShowcaseFragmentTwo;
    private ShowcaseFragmentThree mShowcaseFragmentThree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showcase_page);

        // The window draws no background of its own beneath the layout.
        getWindow().setBackgroundDrawable(null);

        // Order in this list is the page order: index 0 is page one, 1 is page two and 2 is page
        // three, which matches the positions tested in onPageSelected.
        mFragments = new ArrayList<>();
        mFragments.add(new ShowcaseFragmentOne());
        mShowcaseFragmentTwo = new ShowcaseFragmentTwo();
        mFragments.add(mShowcaseFragmentTwo);
        mShowcaseFragmentThree = new ShowcaseFragmentThree();
        mFragments.add(mShowcaseFragmentThree);

        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mAdapter);
        // Only selection matters here; scroll progress and scroll state are ignored, and selecting
        // page one starts nothing.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each visit to page two or three replays its entrance, not just the first one,
                // because selection fires again every time the page comes back into view.
                if (position == 1) {
                    if (mShowcaseFragmentTwo != null) {
                        mShowcaseFragmentTwo.playAnimation();
                    }
                } else if (position == 2) {
                    if (mShowcaseFragmentThree != null) {
                        mShowcaseFragmentThree.playAnimation();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves pages straight from the given list, so getItem hands back the activity's existing
     * fragment instances rather than building new ones; the count is the list size, three here.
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

    /**
     * First page: it only sets its description text and has no entrance animation.
     */
    public static class ShowcaseFragmentOne extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.showcase_fragment_one, container, false);
            ((TextView) rootView.findViewById(R.id.desc_text_view)).setText(R.string.showcase_fragment_one_desc);
            return rootView;
        }
    }

    /**
     * Second page: the stream logo rises into place from below while fading in from transparent.
     */
    public static class ShowcaseFragmentTwo extends Fragment {

        private ImageView mCubeImageView;
        private ImageView mSupportedStreamImageView;
        /** The logo's bottom margin as laid out, where every rise ends. */
        private int mRestingBottomMargin;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.showcase_fragment_two, container, false);
            ((TextView) rootView.findViewById(R.id.desc_text_view)).setText(R.string.showcase_fragment_two_desc);
            mCubeImageView = (ImageView) rootView.findViewById(R.id.image_view);
            // Moves the cube image to the top of its parent's drawing order, so siblings that
            // overlap it are drawn beneath it.
            mCubeImageView.bringToFront();
            mSupportedStreamImageView = (ImageView) rootView.findViewById(R.id.supported_stream_image_view);
            // Read here, before any animation writes to the same params object, so it holds the
            // inflated layout value rather than a mid-run margin.
            mRestingBottomMargin = ((RelativeLayout.LayoutParams) mSupportedStreamImageView.getLayoutParams()).bottomMargin;
            return rootView;
        }

        public void playAnimation() {
            // 800 ms covers both the rise and the fade.
            playAnimationOfStreamsLogos(800);
        }

        private void playAnimationOfStreamsLogos(long duration) {
            // Before onCreateView the field is unbound, so a selection that arrives that early
            // does nothing.
            if (mSupportedStreamImageView == null) {
                return;
            }
            // These params are the live object attached to the view; the listener mutates them in
            // place, and requestLayout makes each new margin take effect.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSupportedStreamImageView.getLayoutParams();
            // The end value is the margin as laid out, so replaying while a run is in progress
            // still ends there. The margin is applied by the update listener below.
            ObjectAnimator risingAnimation = ObjectAnimator.ofInt(mSupportedStreamImageView, "bottomMargin",
                    -mSupportedStreamImageView.getHeight(), mRestingBottomMargin);
            // For a logo 120 px tall with a resting margin of 16, the margin runs from -120 to 16,
            // so the logo starts 136 px lower than at rest; if the view has not been laid out yet,
            // getHeight is 0 and the rise starts from margin 0.
            risingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.bottomMargin = (Integer) animation.getAnimatedValue();
                    mSupportedStreamImageView.requestLayout();
                }
            });
            // Decelerating, so most of the rise happens early and the logo eases into its resting
            // spot.
            risingAnimation.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(mSupportedStreamImageView, "alpha", 0f, 1f);
            fadeInAnim.setInterpolator(new DecelerateInterpolator());
            AnimatorSet combinedAnim = new AnimatorSet();
            // Both run side by side, and the duration set on the set applies to each of them.
            combinedAnim.playTogether(risingAnimation, fadeInAnim);
            combinedAnim.setDuration(duration);
            combinedAnim.start();
        }
    }

    /**
     * Third page: a button group slides up on each visit, and its two buttons either leave the
     * showcase for the home screen or open the website.
     */
    public static class ShowcaseFragmentThree extends Fragment implements View.OnClickListener {

        private View mBtnGroup;
        private Button mExploreBtn;
        private Button mMoreBtn;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.showcase_fragment_three, container, false);

            mMoreBtn = (Button) rootView.findViewById(R.id.more_button);
            mMoreBtn.setOnClickListener(this);
            mExploreBtn = (Button) rootView.findViewById(R.id.explore_button);
            mExploreBtn.setOnClickListener(this);
            mBtnGroup = rootView.findViewById(R.id.btn_group);

            ((TextView) rootView.findViewById(R.id.desc_text_view)).setText(R.string.showcase_fragment_three_desc);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        public void playAnimation() {
            // 500 ms with no interpolator set, so the animator's default accelerate-decelerate
            // easing applies.
            playAnimationOfBtnGroup(500);
        }

        private void playAnimationOfBtnGroup(long duration) {
            if (mBtnGroup == null) {
                return;
            }
            // The end value is whatever bottomMargin holds at the moment of the call; for a group
            // 96 px tall with a margin of 24, the margin runs from -96 to 24.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBtnGroup.getLayoutParams();
            mBtnGroup.getHeight();

            // The margin is applied by the update listener below, which slides the group up from below its parent
            ObjectAnimator risingAnimation = ObjectAnimator.ofInt(mBtnGroup, "bottomMargin",
                    -mBtnGroup.getHeight(), params.bottomMargin);

            risingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.bottomMargin = (Integer) animation.getAnimatedValue();
                    mBtnGroup.requestLayout();
                }
            });

            risingAnimation.setDuration(duration);
            risingAnimation.start();
        }

        @Override
        public void onClick(View v) {
            // Buttons are told apart by identity against the fields bound in onCreateView.
            if (v == mMoreBtn) {
                openSugrWebSite();
            } else if (v == mExploreBtn) {
                // Starts the home page first, then finishes this activity so going back does not
                // return to the showcase.
                goHomePage();
                getActivity().finish();
            }
        }

        private void goHomePage() {
            Intent intent = new Intent(getActivity(), HomePage.class);
            startActivity(intent);
            // Zero for both animation resources suppresses the transition into the newly started
            // activity.
            getActivity().overridePendingTransition(0, 0);
        }

        private void openSugrWebSite() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sugr_website_url)));
            // Launches only when some installed activity can handle the view intent; otherwise the
            // tap does nothing instead of throwing ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }

        private void _openSugrWebSite() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(getString(R.string.sugr_website_url));
            intent.setData(content_url);
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        }
    }
}
