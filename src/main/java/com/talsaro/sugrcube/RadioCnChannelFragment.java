/*
 * Tab that lists Chinese channels grouped by area, with sticky headers. onCreateView reads the
 * cube serial, the group order and the area map from its arguments, and only when both the group
 * list and the map are present does it attach a RadioCnChannelListAdapter and itself as the click
 * listener. Clicking a row sets that channel as the host activity's result under
 * BUNDLE_SELECTED_CHANNEL and finishes the activity.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RadioCnChannelFragment extends BaseTabFragment implements AdapterView.OnItemClickListener {
	public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
	public static final String EXTRA_GROUP = "EXTRA_GROUP";
	public static final String EXTRA_MAP = "EXTRA_MAP";
    
    private StickyListHeadersListView mListView;
    private RadioCnChannelListAdapter mAdapter;
    
    private String mCubeSn;
    private ArrayList<String> mGroup;
    private HashMap<String, ArrayList<RadioChannelItem>> mMap;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.radio_cn_channel_fragment, container, false);

        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.songListView);        
        
        Bundle b = getArguments();
        mCubeSn = b.getString(EXTRA_CUBE_SN);
        mGroup = (ArrayList<String>) b.getSerializable(EXTRA_GROUP);
        mMap = (HashMap<String, ArrayList<RadioChannelItem>>)b.getSerializable(EXTRA_MAP);
        
        // If either argument is missing, the list stays empty with no adapter and no click
        // listener, so onItemClick cannot run against a null mAdapter.
        if ( mGroup == null || mMap == null) {
        	return rootView;
        }
        
        mAdapter = new RadioCnChannelListAdapter(getActivity(), mGroup, mMap);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        
        return rootView;
    }
	
	@Override
    public String getPageTitle() {
		// The title is read through AppContext rather than the fragment's own context.
		return AppContext.getInstance().getString(R.string.radio_cn_channel_fragment_title);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The adapter maps the flat list position across the area groups to the matching channel.
    	RadioChannelItem radioChannelItem = (RadioChannelItem) mAdapter.getItem(position);
    	Intent intent = new Intent();    	
    	intent.putExtra( RadioChannelSelectionPage.BUNDLE_SELECTED_CHANNEL, radioChannelItem);
    	getActivity().setResult(Activity.RESULT_OK, intent);
    	getActivity().finish();
    }
}
