/*
 * Lists the songs stored locally on one cube and lets the user play, multi-select and delete them.
 * The list is fetched with sGetSongList, stored on the cube's CubeModel, and copied into
 * mSongItems, which is the list the adapter displays. Deletes and LocalSongListEvents also go
 * through the CubeModel and are copied back the same way. A long press enters multiple-choice
 * mode, with a bottom bar for select-all, delete and cancel. PlayInfoEvents for the cube mark the
 * playing song in the adapter, and the search menu item opens LocalSearchPage with the cube
 * serial.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaro.sugrcube.event.LocalSongListEvent;
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalFmSongListFragment extends BaseTabFragment {
	/**
	 * Argument key for the cube serial. It is also used as the extra key when opening
	 * LocalSearchPage.
	 */
	public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";
	
	private static final String TAG = LocalFmSongListFragment.class.getSimpleName();

	private String mCubeSn;
	private ListView mSongListView;
	private UniversalSongListAdapter mAdapter;
	/**
	 * This same list instance is handed to the adapter, so loadSongList refills it in place rather
	 * than reassigning it.
	 */
	private List<SongItem> mSongItems;	
	private ProgressBar mProgressBar;
	
	
	/**
	 * Last play status for this cube, kept so onSongSelected can tell whether local playback is
	 * already the active source. It is null until the first matching event.
	 */
	private PlayStatus mPlayStatus;
	
	private View mBottomBar;
	private Button mCancel;
	private Button mDelete;
	private ImageButton mCheckBox;
	private TextView mSelectAllText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, so the search item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getArguments() != null) {
			mCubeSn = getArguments().getString(EXTRA_CUBE_SN);
		}

		View view = inflater.inflate(R.layout.local_fm_song_list_fragment,
				container, false);
		
		initBottomBar(view);
		
		mSongListView = (ListView)view.findViewById(R.id.songListView);
	 
		mSongListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		 
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press only switches from normal to multiple-choice mode; in
				// multiple-choice mode it does nothing.
				if (mAdapter.getMode() == UniversalSongListAdapter.MODE_NORMAL) {
					toggleMode(UniversalSongListAdapter.MODE_MULTIPLE_CHOICE);
				}
				// Returning true consumes the long press, so the same touch does not also fire
				// onItemClick.
				return true;
			}
		});
		
		mSongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap plays the song in normal mode and toggles its check in multiple-choice
				// mode. The position indexes mSongItems because that is the adapter's list.
				if (mAdapter.getMode() == UniversalSongListAdapter.MODE_NORMAL) {
					onSongSelected(mSongItems.get(position));
				} else if (mAdapter.getMode() == UniversalSongListAdapter.MODE_MULTIPLE_CHOICE) {
					mAdapter.toggleSelection(position);
				}	
			}
		});
		
		View emptyListTxt = view.findViewById(R.id.empty_view);
	    mSongListView.setEmptyView(emptyListTxt);
		
		mSongItems = new ArrayList<SongItem>();
		// The adapter is created before registerSticky below, since a sticky PlayInfoEvent can be
		// delivered during registration and updateSongListView uses mAdapter.
		mAdapter = new UniversalSongListAdapter(getContext(), mSongItems);	

	
		//listen if all selected
		mAdapter.setOnAllSelectedListener(new UniversalSongListAdapter.OnAllSelectedListener() {
			
			@Override
			public void onAllSelected(boolean isSelectedAll) {
				// The select-all checkbox keeps no state of its own; its image only follows what
				// the adapter reports.
				if (isSelectedAll) {
					mCheckBox.setBackgroundResource(R.drawable.checkbox_marked);
				} else {
					mCheckBox.setBackgroundResource(R.drawable.checkbox_unselected);
				}				
			}
		});
		
		mSongListView.setAdapter(mAdapter);	
		
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		// The fetch starts before event registration, and its result arrives later through the
		// callback.
		sendCommandsGetSongsList();
		EventBus.getDefault().registerSticky(this);
		return view;
	}
	

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		getActivity().getMenuInflater().inflate(R.menu.menu_local_song_list_fragment, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret;
		
		if (menuItem.getItemId() == R.id.search) {	
			goLocalSearchPage();	
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(menuItem);
		}
		
		return ret;
	}
	
	private void goLocalSearchPage() {
	
		Intent intent = new Intent(getActivity(), LocalSearchPage.class);
		intent.putExtra(EXTRA_CUBE_SN, mCubeSn);
		getActivity().startActivity(intent);

	}
	
	
	public void onEventMainThread(PlayInfoEvent event) {
		if (mCubeSn != null && mCubeSn.equals(event.getSn())) {
			mPlayStatus = event.getPlayStatus();
			updateSongListView(mPlayStatus);			
		}
	}
	
	/*update listview, to update song's playing status*/
	private void updateSongListView(PlayStatus playStatus) {
		// A null status leaves the marks as they are.
		if (playStatus != null) {
			// Marks are cleared when the cube plays another source, has no song id, or plays from
			// an album key.
			if (playStatus.mType != PlayStatus.TYPE_LOCAL ||
					playStatus.mSongId == null || 
					playStatus.mAlbumKey != null) {
				mAdapter.resetStat();
			} else {
				int id;
				try {
				     // Song ids arrive as strings. For example, "17" marks song 17 with the
				     // current play state, while a non-numeric id returns without changing the
				     // marks.
				     id = Integer.parseInt(playStatus.mSongId);
				} catch (NumberFormatException e) {
				    return;
				}
				mAdapter.setStat(id, playStatus.mPlayStat);
			
			}
             
		}
	} 
	
	public void onEventMainThread(LocalSongListEvent event) {
		// The event carries no data, so the list is re-read from the CubeModel, where the fetch
		// and delete paths store their changes.
		loadSongList();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private boolean isEmptyList() {
		return (mSongItems == null || mSongItems.isEmpty());
	}
	
	/*toggle between normal (0) and marked (1) mode*/	
	private void toggleMode(int mode) {
		// Normal mode hides the bar after leaving selection, and multiple-choice mode shows it
		// first. Any other value is ignored.
		if (mode == UniversalSongListAdapter.MODE_NORMAL) {
			if (mAdapter != null) {
				mAdapter.setMode(UniversalSongListAdapter.MODE_NORMAL);								
			} 
		   	hideBottomBar();		   	
		} else if (mode == UniversalSongListAdapter.MODE_MULTIPLE_CHOICE) {
			showBottomBar();
			if (mAdapter != null) {
				mAdapter.setMode(UniversalSongListAdapter.MODE_MULTIPLE_CHOICE);
			} 
		}
		
	}
	
	private void initBottomBar(View view) {
		mBottomBar = view.findViewById(R.id.selection_bottom_bar);
	
		mCancel = (Button)view.findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {		    
	        @Override
	        public void onClick(View v) {		        	
	        	toggleMode(UniversalSongListAdapter.MODE_NORMAL);
	        }
	    });
		
		mDelete =  (Button)view.findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty selection only shows a toast. Otherwise the selected songs' ids go out
				// as one delete command, and the list only changes after the cube confirms.
				List<SongItem> markedItems = mAdapter.getAllSelectedItems();
				if (markedItems.size() == 0) {
					Toast.makeText(getContext(), "none selected", Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<Integer> idList = new ArrayList<Integer>();
					
					Iterator<SongItem> iter = markedItems.iterator();
					while (iter.hasNext()) {
						SongItem item = iter.next();
						idList.add(item.getSongId());	
					}
					sendCommandsDelete(idList);
				}							 					
			}
		});
		
	    mCheckBox = (ImageButton)view.findViewById(R.id.select_all_checkbox);
	    mCheckBox.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				mAdapter.toggleSelectionAll();		
			}
		});
	    mSelectAllText = (TextView)view.findViewById(R.id.select_all_text);
	    // textview 触发 checkbox
	    mSelectAllText.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				// Tapping the label goes through the checkbox's own listener, so both toggle
				// selection the same way.
				mCheckBox.performClick();
			}
		});
	    
		// The bar starts hidden, and toggleMode is the only place that shows it afterwards.
		hideBottomBar();
	}

	/*do comm tell cube load song list*/
	private void sendCommandsGetSongsList() {
		
		// Nothing is requested when the serial does not match a known cube. The spinner is shown
		// only for a first load into an empty list, not for a refresh.
		CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);		
		if (cube != null && isEmptyList()) {
			showProgressBar(true);
		}
		if (cube != null) {
			CubesManager.getInstance().sGetSongList(mCubeSn,
					CubeModel.MusicFM.local, new ServiceConnection.CommandCallback() {
						@Override
						public void successCallback(final JSONObject object) {
							final ArrayList<SongItem> list = JsonManager.parseLocalSongList(object);
							// A null activity means the fragment is detached by the time the reply
							// arrives, so no UI work is posted.
							if (getActivity() != null) {								
								if (list != null) {
									// The cube model is updated first. mSongItems, the adapter's list,
									// is refilled from it on the UI thread, with the adapter reset.
									updateCubeModel(list);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadSongList();
											updateListView(list);
										}
									});					
								}
								// The spinner is hidden even when parsing yields no list.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showProgressBar(false);
									}
								});
							}
						}

						@Override
						public void failureCallback(int error) {
							// On failure only the spinner is cleared, and the list keeps what it
							// had.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showProgressBar(false);
									}
								});
							}
						}
					});
		}
	}

	private void showProgressBar(boolean visible) {
		if (mProgressBar != null) {
			if (visible) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	private void updateListView(ArrayList<SongItem> list) {
		if (mAdapter != null) {
			mAdapter.reset(list);
		}
	}
	
	//delete some songs specified by id list
	private void sendCommandsDelete(final ArrayList<Integer> list) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
    
		if (cube != null) {
	        CubesManager.getInstance().sDelete(mCubeSn, list, new ServiceConnection.CommandCallback() {				
				@Override
				public void successCallback(JSONObject object) {				
					int res;
					try {
						// Only a result equal to RESULT_OK changes anything. A reply without an
						// integer result field throws JSONException and is ignored.
						res = object.getInt("result");						
						if (res == JsonManager.JsonResult.RESULT_OK) {
							// The cube model is updated first, on the callback thread. The UI
							// thread then copies it into mSongItems, refreshes, and leaves
							// multiple-choice mode.
							updateCubeModel(list);
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadSongList();
										if (mAdapter != null) {
											mAdapter.notifyDataSetChanged();
										}
										toggleMode(UniversalSongListAdapter.MODE_NORMAL);	
									}
								});
							}
						}
				
					} catch (JSONException e) {				
					}																						
				}
				
				@Override
				public void failureCallback(int error) {
					
				}
			});
			
	
		}

		
	}

	private void showBottomBar() {
		mBottomBar.setVisibility(View.VISIBLE);
	}

	private void hideBottomBar() {
		mBottomBar.setVisibility(View.GONE);
	}

	private void onSongSelected(final SongItem songItem) {
		// When there is no status yet, or another source is active, the cube is first switched to
		// local with sType. The song is played only after that succeeds, and a failed switch plays
		// nothing.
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
		CubesManager.getInstance().sPlay(mCubeSn, songId, new ServiceConnection.CommandCallback() {
			
			@Override
			public void successCallback(JSONObject object) {
				DebugUtils.d(TAG, "");
			}
			
			@Override
			public void failureCallback(int error) {
										
			}
		});
	}

	/**
	 * Replaces the cube's stored local list with the fetched one; nothing happens when the serial
	 * matches no cube.
	 */
	private void updateCubeModel(ArrayList<com.talsaro.sugrcube.SongItem> list) {
		CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
		if (cube != null) {
			cube.setLocalSongList(list);
		}
	}
	/**
	 * Removes the given ids from the cube's stored list. sendCommandsDelete reaches this overload
	 * because its ArrayList<Integer> argument does not fit ArrayList<SongItem>.
	 */
	private void updateCubeModel(List<Integer> list) {
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if (cube != null) {
            cube.removeLocalSongList(list);
        }
    }

	private void loadSongList() {
		CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
		if (cube != null && mSongItems != null) {
			// Clearing and refilling the shared list in place keeps the adapter pointing at
			// current data. Without a known cube, the list keeps its old contents.
			mSongItems.clear();
			mSongItems.addAll(cube.getLocalSongList());
		}
	}

	@Override
	public String getPageTitle() {
		// Title shown on this fragment's tab.
		return AppContext.getInstance().getString(R.string.local_fm_fragment_singles);
	}
}
