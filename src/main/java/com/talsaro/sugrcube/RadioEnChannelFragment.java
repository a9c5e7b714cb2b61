/*
 * Lists the radio channels handed in through the fragment arguments and returns the tapped one to
 * the hosting activity. The activity gets RESULT_OK with the channel under BUNDLE_SELECTED_CHANNEL
 * and is then finished; RadioDetailAdvancedPage.onActivityResult reads that same key.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.util.ArrayList;

public class RadioEnChannelFragment extends BaseTabFragment
        implements AdapterView.OnItemClickListener{
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
    public static final String EXTRA_ITEM = "EXTRA_ITEM";
    private static final String TAG = RadioEnChannelFragment.class.getSimpleName();

    private String mCubeSn;
    private ArrayList<RadioChannelItem> mItems;
    private ListView mListView;
    private RadioEnChannelListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.radio_en_channel_fragment, container, false);
        mListView = (ListView)rootView.findViewById(R.id.songListView);
        // Arguments must be set, with the channel list stored as a Serializable under EXTRA_ITEM;
        // without that list, neither the adapter nor the click listener is attached.
        Bundle args = getArguments();
        mCubeSn = args.getString(RadioEnChannelFragment.EXTRA_CUBE_SN);
        mItems = (ArrayList<RadioChannelItem>)args.getSerializable(RadioEnChannelFragment.EXTRA_ITEM);
        if (mItems != null) {
            mAdapter = new RadioEnChannelListAdapter(getActivity(), mItems);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
        return rootView;
    }

    @Override
    public String getPageTitle() {
        return AppContext.getInstance().getString(R.string.radio_en_channel_fragment_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This is the same list the adapter shows, so position indexes mItems directly.
        final RadioChannelItem radioChannelItem = mItems.get(position);
        Intent intent = new Intent();
        intent.putExtra("BUNDLE_SELECTED_CHANNEL", radioChannelItem);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        DebugUtils.d(TAG, "");
    }
}
