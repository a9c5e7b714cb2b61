/*
 * Shows which Wi-Fi network the phone is on, and an http address built from the current cube's
 * upload IP. onCreate builds the toolbar, looks up both text views and registers a receiver for
 * connectivity changes. Each broadcast reporting a connected Wi-Fi network writes the network's
 * extra info into the Wi-Fi label and refreshes the address. Any other reported state resets the
 * Wi-Fi label to its bare prefix. The page also registers with EventBus, and onDestroy undoes both
 * registrations.
 */
package com.talsaro.sugrcube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * PC传歌Page
 *
 */
public class PCTransferPage extends BasePage {

    /**
     * Kept as a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private MyBroadcastReceiver mMyBroadcastReceiver;
    private IntentFilter mIntentFilter;

    private TextView ssidTextView;
    private TextView addressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pc_transfer_page);
        // Clears the window background so it is not drawn beneath the layout.
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.pc_transfer_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ssidTextView = (TextView) findViewById(R.id.wifi_text_view);
        addressTextView = (TextView) findViewById(R.id.address_text_view);

        // 注册广播
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered only after both text views are assigned, because the receiver writes to them
        // through showSsid and showAddress.
        registerReceiver(mMyBroadcastReceiver, mIntentFilter);

        EventBus.getDefault().registerSticky(this);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The broadcast carries the network state as a parcelable extra, and a broadcast
                // without it is ignored.
                final NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != mNetworkInfo) {
                    // Only a connected Wi-Fi network counts. A connected mobile network, or Wi-Fi
                    // in any other state, takes the else branch and clears the network name, while
                    // the address text keeps whatever it last showed.
                    if (NetworkInfo.State.CONNECTED == mNetworkInfo.getState()
                            && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // The extra info is appended unchanged, with no trimming or reformatting.
                        String extraInfo = mNetworkInfo.getExtraInfo();
                        showSsid(extraInfo);
                        showAddress();
                    } else {
                        showSsid(null);
                    }
                }
            }
        }
    }

    /**
     * Appends the name straight after the localized prefix, with no separator added, and a null
     * name shows the prefix alone.
     */
    private void showSsid(String ssid) {
        if (ssidTextView != null) {
            if (ssid != null) {
                ssidTextView.setText(getString(R.string.pc_transfer_current_wifi) + ssid);
            } else {
                ssidTextView.setText(getString(R.string.pc_transfer_current_wifi));
            }
        }
    }

    private void showAddress() {
        if (addressTextView != null) {
            CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
            if (cubeModel != null) {
                String ip = cubeModel.getIpAddr_upload();
                if (ip != null) {
                    addressTextView.setText("http://" + ip);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered last, after super.onDestroy, and EventBus is unregistered
        // first.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        unregisterReceiver(mMyBroadcastReceiver);
    }
}
