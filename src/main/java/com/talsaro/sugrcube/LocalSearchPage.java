/*
 * Searches the songs stored locally on a cube by name and plays the one tapped. onCreate copies
 * the cube's local list once into mSongItems. Each non-blank change of the query refills
 * mMatchedSongItems, which is the list the adapter shows. PlayInfoEvents for the cube mark the
 * playing song. A tap first switches the cube to its local source when that is not already active.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsaro.sugrcube.event.PlayInfoEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 본토 검색 페이지 
 */
public class LocalSearchPage extends BasePage implements AdapterView.OnItemClickListener{
	
	private SearchView mSearchView;
	private ListView mListView;
	//负责显示搜索result
	private UniversalSongListAdapter mAdapter;
	//匹配到的songItems
	private List<SongItem> mMatchedSongItems;
	//cube当前本地所有song
	private List<SongItem> mSongItems;
	
	private PlayStatus mPlayStatus;
	
	/**
	 * The lists are created here so they exist before onCreate hands mMatchedSongItems to the
	 * adapter.
	 */
	public LocalSearchPage(){
		
		mSongItems = new ArrayList<SongItem>();
		mMatchedSongItems = new ArrayList<SongItem>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_search_page);			
		getWindow().setBackgroundDrawable(null);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);	
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onBackPressed();
	        }
	    });
		
		getSupportActionBar().setTitle("搜索");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A snapshot taken once; later changes to the cube's list are not seen here until the page
		// is created again.
		CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);	
		if (cube != null) {
			mSongItems.addAll(CubesManager.getInstance().getCubeBySn(mCubeSn).getLocalSongList());
		}	
		mAdapter = new UniversalSongListAdapter(this, mMatchedSongItems);
		
		mSearchView = (SearchView)findViewById(R.id.search_view);
		mListView = (ListView)findViewById(R.id.list_view);			
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		mSearchView.setIconifiedByDefault(true);		
		mSearchView.onActionViewExpanded(); // Sets auto focus for the SearchView
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {			
			
			@Override
			public boolean onQueryTextSubmit(String query) {				
				if (mSearchView != null) {
			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        
			        if (imm != null) {							
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
					}
			        
					mSearchView.clearFocus();
				}				
				// Returning true marks the submit as handled. Searching already happens on each
				// text change, so submit only hides the keyboard and clears focus.
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(final String queryText) {
				final String tempQueryText = queryText.trim();
				// Blank queries are skipped, so clearing the field leaves the last matches on
				// screen.
				if (tempQueryText.length() > 0) {				
					startSearch(tempQueryText);					
				}				
				return true;
			}
		});		
		
	    EventBus.getDefault().registerSticky(this);
	}	

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	//updatelistview
	public void onEventMainThread(PlayInfoEvent event) {
		if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
			mPlayStatus = event.getPlayStatus();		
			updateMatchedSongList(mPlayStatus);		
		}
	}

	/*update matched song list, to update song's playing status*/
	private void updateMatchedSongList(PlayStatus playStatus) {	
		// Marks are cleared when another source or an album is playing.
		if (playStatus.mType != PlayStatus.TYPE_LOCAL ||
				playStatus.mAlbumKey != null) {
			mAdapter.resetStat();
		} else {
			int id;
			try { 
				// A null mSongId also ends in the catch below, since Integer.parseInt throws
				// NumberFormatException for null.
				id = Integer.parseInt(playStatus.mSongId);
			} catch (NumberFormatException e) {
				return;
			}					
			mAdapter.setStat(id, playStatus.mPlayStat);
		}	
	}
		
	private synchronized void startSearch(String queryText) {
		// Matches are rebuilt from scratch in the list the adapter holds, so notifyDataSetChanged
		// is enough to show them.
		mMatchedSongItems.clear();
		Iterator<SongItem> iter = mSongItems.iterator();
		while(iter.hasNext()) {
			SongItem songItem = iter.next();
			// Matching is a case-insensitive substring test on the name. For example, the query
			// "rain" matches a song named "Purple Rain".
			if (songItem.getName().toLowerCase().contains(queryText.toLowerCase())) {
				mMatchedSongItems.add(songItem);
			}
		}		
		mAdapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes mMatchedSongItems because that is the list the adapter shows.
        SongItem songItem = mMatchedSongItems.get(position);
        onSongSelected(songItem);
	}


	private void onSongSelected(final SongItem songItem) {
		// Plays directly when local is the active source. Otherwise the cube is switched with
		// sType, and the song plays only after that succeeds.
		if (mPlayStatus != null && mPlayStatus.mType == PlayStatus.TYPE_LOCAL) {
			playSong(songItem.getSongId());
		} else {
			CubesManager.getInstance().sType(mCubeSn, CubeModel.MusicFM.local, false, new ServiceConnection.CommandCallback() {
				
				@Override
				public void successCallback(JSONObject object) {
					playSong(songItem.getSongId());
				}
				
				@Override
				public void failureCallback(int error) {
										
				}
			});
		}
	}
	
	private void playSong(int songId) {
		// Sent without a callback, so the outcome is not observed here.
		CubesManager.getInstance().sPlay(mCubeSn, songId, null);
	}

}
