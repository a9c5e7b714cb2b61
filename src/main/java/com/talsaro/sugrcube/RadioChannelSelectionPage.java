/*
 * Activity that lets the user pick a radio channel and hands it back to the caller as a result.
 * onCreate loads the server channel list, splits it into English channels and Chinese channels
 * grouped by area, and builds two tab fragments whose order depends on the BUNDLE_LANG extra. A
 * ViewPager with a tab indicator then shows them. A pick comes either from a fragment's list click
 * or from the custom-station dialog, and it ends with setResult carrying BUNDLE_SELECTED_CHANNEL
 * followed by finish. The EventBus sticky registration made in onCreate is undone in onDestroy.
 */
package com.talsaro.sugrcube;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsaro.sugrcube.tools.DebugUtils;
import com.talsaro.sugrcube.tools.ToolHelper;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RadioChannelSelectionPage extends BasePage implements View.OnClickListener {
    private static final String TAG = RadioChannelSelectionPage.class.getSimpleName();

    /**
     * Result extra holding the chosen RadioChannelItem. RadioCnChannelFragment writes to the same
     * key.
     */
    public static final String BUNDLE_SELECTED_CHANNEL = "BUNDLE_SELECTED_CHANNEL";
    /**
     * An extra value of "cn" puts the Chinese tab first; any other value, or none, puts the
     * English tab first.
     */
    public static final String BUNDLE_LANG = "BUNDLE_LANG";

    private ViewPager mPager;
    private TextView mAddCustomTextView;

    private FragmentAdapter mAdapter;
    private List<BaseTabFragment> mItems;
    private String mLang;
    
    /**
     * loadData fills these three collections. cnTitleGroup keeps area names in first-seen order,
     * and cnMap holds the channels for each area; both go to the Chinese tab, and enChannelList
     * goes to the English tab.
     */
    private ArrayList<String> cnTitleGroup;
    private HashMap<String, ArrayList<RadioChannelItem>> cnMap;
    private ArrayList<RadioChannelItem> enChannelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radio_channel_selection_page);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.radio_channel_selection_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAddCustomTextView = (TextView) findViewById(R.id.custom_station_text_view);
        mAddCustomTextView.setOnClickListener(this);

        // Must run before the fragments are built, because the make methods copy these collections
        // into the argument bundles.
        loadData();
        
        mItems = new ArrayList<BaseTabFragment>();
        String language = getIntent().getStringExtra(BUNDLE_LANG);
        if ("cn".equals(language)) {
        	mItems.add(makeRadioCnChannelFragment( cnTitleGroup, cnMap) );
        	mItems.add(makeRadioEnChannelFragment( enChannelList ));
        } else {
        	mItems.add(makeRadioEnChannelFragment( enChannelList ));
        	mItems.add(makeRadioCnChannelFragment( cnTitleGroup, cnMap) );
        }
        
        
        // The order of mItems is the tab order, so index 0 is the tab shown first.
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mItems);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        // The sticky registration is matched by unregister in onDestroy.
        EventBus.getDefault().registerSticky(this);
    }
    
    /**
     * Packs the serial plus the group order and the area map as serializable arguments, which
     * RadioCnChannelFragment reads back in onCreateView under the same keys.
     */
    private RadioCnChannelFragment makeRadioCnChannelFragment( ArrayList<String> group, HashMap<String, ArrayList<RadioChannelItem>> map) {
    	RadioCnChannelFragment f = new RadioCnChannelFragment();
    	Bundle b = new Bundle();
    	b.putString( RadioCnChannelFragment.EXTRA_CUBE_SN, mCubeSn );
    	b.putSerializable( RadioCnChannelFragment.EXTRA_GROUP, group);
    	b.putSerializable( RadioCnChannelFragment.EXTRA_MAP, map);
    	f.setArguments(b);
    	return f;
    }
    
    private RadioEnChannelFragment makeRadioEnChannelFragment(ArrayList<RadioChannelItem> list_) {
    	RadioEnChannelFragment f = new RadioEnChannelFragment();
    	Bundle b = new Bundle();
    	// Reuses the Chinese fragment's serial key and stores the list under the literal key
    	// "EXTRA_ITEM".
    	b.putString( RadioCnChannelFragment.EXTRA_CUBE_SN, mCubeSn );
    	b.putSerializable( "EXTRA_ITEM", list_ );    	
    	f.setArguments(b);
    	return f;
    }

    private void loadData() {
    	List<RadioChannelItem> list = CubeModel.getServerRadioChannelList();
    	
    	cnTitleGroup = new ArrayList<String>();
    	cnMap = new HashMap<String, ArrayList<RadioChannelItem>>();
    	enChannelList = new ArrayList<RadioChannelItem>();
    	
    	// Only channels with lang "en" or "cn" are kept; any other value, including null, is
    	// dropped.
    	Iterator<RadioChannelItem> iter = list.iterator();
        
    	while( iter.hasNext() ) {
    		RadioChannelItem radioChannelItem = iter.next();
    		String lang = radioChannelItem.getLang();
    		if ("en".equals(lang)){
    			enChannelList.add(radioChannelItem);
    		} else if ("cn".equals(lang)){
    			String area;
    			if( radioChannelItem.isValidArea() ) {
    				area = radioChannelItem.getArea();
    			} else {
    				// A Chinese channel with no valid area goes under this fixed heading, so it
    				// still appears in the list.
    				area = "其他";
    			}
    			
    			if ( area != null ) {
    				// Creates each area's list lazily. The contains check adds every area name
    				// once, so channels in areas A, B, A give groups [A, B], with two channels
    				// under A.
    				if( cnMap.get(area) == null) {
    					cnMap.put(area, new ArrayList<RadioChannelItem>());
    				}
    				
    				cnMap.get(area).add(radioChannelItem);
    				if( cnTitleGroup.contains(area) == false ) {
    					cnTitleGroup.add(area);
    				}
    			}
    		}
    	}  	
    	DebugUtils.d(TAG, "");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showAddCustomStationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_custom_station);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.add_custom_staton_dialog, null);
        final EditText nameEditText = (EditText) view.findViewById(R.id.name_edit_view);
        final EditText addressEditText = (EditText) view.findViewById(R.id.address_edit_view);
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditText.getText().toString();
                String address = addressEditText.getText().toString();
                onCreateCustomStation(name, address);
            }
        });

        // The dialog is created before showing, but its positive button is only looked up in
        // onShow, because AlertDialog buttons exist only once the dialog is shown.
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button starts disabled. Both watchers compute the same check from both
                // fields, so an edit in either field updates it; for example, name "Jazz" with an
                // empty address leaves it disabled.
                positiveButton.setEnabled(false);
                nameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String name = s.toString();
                        String address = addressEditText.getText().toString();
                        positiveButton.setEnabled(name.length() > 0 && address.length() > 0 && ToolHelper.isValidRadioStationAddress(address));
                    }
                });
                addressEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String name = nameEditText.getText().toString();
                        String address = s.toString();
                        positiveButton.setEnabled(name.length() > 0 && address.length() > 0 && ToolHelper.isValidRadioStationAddress(address));
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Repeats the emptiness check before use. The resulting item has only a name and an address,
     * with the default id and no language or area, and it is returned as the result before the
     * page closes.
     */
    private void onCreateCustomStation(String name, String address) {
        if (name == null || name.length() == 0 || address == null || address.length() == 0) {
            return;
        }
        RadioChannelItem radioChannelItem = new RadioChannelItem(name, address);
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_SELECTED_CHANNEL, radioChannelItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The custom-station text view is the only view given this listener.
        if (v == mAddCustomTextView) {
            showAddCustomStationDialog();
        }
    }

    /**
     * Serves the prebuilt fragment instances: getItem returns the list's existing object rather
     * than creating a new one, and tab titles come from each fragment's getPageTitle.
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
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
