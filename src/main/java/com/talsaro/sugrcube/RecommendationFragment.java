/*
 * Lists playback features, each with a tutorial link, in an order chosen by device language. A
 * Chinese locale gets five entries without Alexa; any other locale gets six, starting with Alexa.
 * A private adapter renders the rows and reports taps on the tutorial text through a listener. The
 * fragment then switches on the item type to open either a bundled asset page in
 * SpotifyWebViewPage or a remote page in SimpleWebViewPage with a localized file suffix.
 * RecommendationItem is an immutable triple of type, icon resource and label resource.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecommendationFragment extends Fragment {
	private static final String TAG = RecommendationFragment.class
			.getSimpleName();

	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recommendation_fragment,
				container, false);
		mListView = (ListView) rootView.findViewById(R.id.list_view);

		mItems = new ArrayList<RecommendationItem>();
		// getLanguage gives only the language code, so every "zh" locale takes the first branch
		// whatever its region or script.
		String language = Locale.getDefault().getLanguage();
		if(language.equals("zh")){
			// Rows appear in insertion order, so this sequence sets the on-screen order for
			// Chinese locales.
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_STEREO,
					R.drawable.functions_match_pressed,
					R.string.recommendation_stereo));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_QPLAY,
					R.drawable.recommendation_ic_qplay,
					R.string.recommendation_qplay));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_AIRPLAY,
					R.drawable.recommendation_ic_airplay,
					R.string.recommendation_airplay));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_DLNA,
					R.drawable.recommendation_ic_dlna,
					R.string.recommendation_dlna));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_SPOTIFY,
					R.drawable.recommendation_ic_spotify,
					R.string.recommendation_spotify));
		}else{
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_ALEXA,
					R.drawable.recommendation_ic_alexa,
					R.string.recommendation_alexa));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_SPOTIFY,
					R.drawable.recommendation_ic_spotify,
					R.string.recommendation_spotify));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_STEREO,
					R.drawable.functions_match_pressed,
					R.string.recommendation_stereo));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_AIRPLAY,
					R.drawable.recommendation_ic_airplay,
					R.string.recommendation_airplay));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_DLNA,
					R.drawable.recommendation_ic_dlna,
					R.string.recommendation_dlna));
			mItems.add(new RecommendationItem(
					RecommendationItem.TYPE_QPLAY,
					R.drawable.recommendation_ic_qplay,
					R.string.recommendation_qplay));
		}
		
		// mItems and mAdapter are fields declared further down; they stay null until this view is
		// created.
		mAdapter = new RecommendationListAdapter(getActivity(),mItems);
		mListView.setAdapter(mAdapter);
		
		// The listener may be set after setAdapter, because each row reads mListener when it is
		// tapped, not when it is bound.
		mAdapter.setListener(new RecommendationListAdapter.onTutorialClickListener() {
			@Override
			public void onClick(RecommendationItem item) {
				onTutorialClicked(item);
			}});

		return rootView;
	}

	private void goSimpleWebViewPage(String url, String title) {
		Intent i = new Intent(getActivity(), SimpleWebViewPage.class);
		// The address and title are passed as string extras under these keys.
		i.putExtra("EXTRA_URL", url);
		i.putExtra("EXTRA_TITLE", title);
		startActivity(i);
	}

	private void getSpotifyPage() {
		// The language_fix string selects which bundled asset page is loaded from the app's
		// assets.
		String postfix = getString(R.string.language_fix);
		String url = "file:///android_asset/spotify_support_" + postfix + ".html";
		Intent i = new Intent(getActivity(), SpotifyWebViewPage.class);
		i.putExtra("EXTRA_URL", url);
		i.putExtra("EXTRA_TITLE",
				getString(R.string.spotify_tutorial_page_title));
		startActivity(i);
	}

	private void goDLNAPage() {
		String url = "http://www.speaker-vendor.example/wp-content/DLNA/dlna_support_"
				+ getString(R.string.language_fix_cap) + ".html";
		goSimpleWebViewPage(url, getString(R.string.dlna_tutorial_page_title));
	}

	private void goAirplayPage() {
		String url = "http://www.speaker-vendor.example/wp-content/AirPlay/airplay_support_"
				+ getString(R.string.language_fix_cap) + ".html";
		goSimpleWebViewPage(url,
				getString(R.string.airplay_tutorial_page_title));
	}

	private void goQplayPage() {
		String url = "http://www.speaker-vendor.example/wp-content/QPlay/qplay_support_"
				+ getString(R.string.language_fix_cap) + ".html";
		goSimpleWebViewPage(url, getString(R.string.qplay_tutorial_page_title));
	}

	private void goStereoPage() {
		String url = "http://www.speaker-vendor.example/wp-content/track/track_support_"
				+ getString(R.string.language_fix_cap) + ".html";
		goSimpleWebViewPage(url,
				getString(R.string.stereo_tutorial_page_title));
	}

	private void goAlexaPage() {
		// Only one guide exists for this type, so no language suffix is added.
		String url = "http://www.speaker-vendor.example/wp-content/alexa_guide/alexa_guide_EN.html";
		goSimpleWebViewPage(url, getString(R.string.alexa_tutorial_page_title));
	}

	private void onTutorialClicked(RecommendationItem item) {
		// All six RecommendationItem types have a case; any other value does nothing.
		switch (item.getType()) {
		case RecommendationItem.TYPE_SPOTIFY:
			getSpotifyPage();
			break;
		case RecommendationItem.TYPE_DLNA:
			goDLNAPage();
			break;
		case RecommendationItem.TYPE_AIRPLAY:
			goAirplayPage();
			break;
		case RecommendationItem.TYPE_QPLAY:
			goQplayPage();
			break;
		case RecommendationItem.TYPE_STEREO:
			goStereoPage();
			break;
		case RecommendationItem.TYPE_ALEXA:
			goAlexaPage();
			break;
		}
	}

	private List<RecommendationItem> mItems;
	private RecommendationListAdapter mAdapter;

	/**
	 * A static nested class, so it holds no reference to the fragment; the Activity is used only
	 * to obtain the layout inflater.
	 */
	private static class RecommendationListAdapter extends BaseAdapter {
		private Activity mContext;
		private List<RecommendationItem> mItems;
		private onTutorialClickListener mListener;

		private static class ViewHolder {
			ImageView mIconImageView;
			TextView mNameTextView;
			TextView mTutorialTextView;
		}

		public interface onTutorialClickListener {
			public void onClick(RecommendationItem item);
		}

		public RecommendationListAdapter(Activity context,
				List<RecommendationItem> items) {
			mContext = context;
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The inflater is fetched on every call, but it is used only when convertView is null.
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.recommendation_list_item, parent, false);
				holder = new ViewHolder();
				holder.mIconImageView = (ImageView) convertView
						.findViewById(R.id.icon_image_view);
				holder.mNameTextView = (TextView) convertView
						.findViewById(R.id.name_text_view);
				holder.mTutorialTextView = (TextView) convertView
						.findViewById(R.id.tutorial_text_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final RecommendationItem item = (RecommendationItem) getItem(position);
			holder.mIconImageView.setImageResource(item.getIconResId());
			holder.mNameTextView.setText(item.getTextResId());
			// A new listener is attached on each bind and captures this position's final item, so
			// a recycled row reports its current item instead of an earlier one.
			holder.mTutorialTextView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onClick(item);
							}
						}

					});

			return convertView;
		}

		public void setListener(onTutorialClickListener l) {
			mListener = l;
		}
	}

	/**
	 * An immutable description of one row; each type constant must match a case in
	 * onTutorialClicked to open a page.
	 */
	private static class RecommendationItem {
		public static final int TYPE_SPOTIFY = 0;
		public static final int TYPE_DLNA = 1;
		public static final int TYPE_AIRPLAY = 2;
		public static final int TYPE_QPLAY = 3;
		public static final int TYPE_STEREO = 4;
		public static final int TYPE_ALEXA = 5;

		private final int mType;
		private final int mIconResId;
		private final int mTextResId;

		public RecommendationItem(int type, int iconResId, int textResId) {
			mType = type;
			mIconResId = iconResId;
			mTextResId = textResId;
		}

		public int getType() {
			return mType;
		}

		public int getIconResId() {
			return mIconResId;
		}

		public int getTextResId() {
			return mTextResId;
		}
	}
}
