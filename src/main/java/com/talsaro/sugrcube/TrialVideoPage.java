/*
 * Plays a bundled video in a loop and offers two ways on: a link to a showcase page, and a button
 * that makes later launches skip to the home page and, when Wi-Fi is connected, starts a device
 * discovery. Discovery results arrive as bus events on the main thread. A search start shows a
 * blocking progress dialog, finding at least one device leads to the tutorial page, and a finished
 * search leads to the setup page; either result closes this page. A multicast lock is held from
 * creation to destruction so discovery can receive multicast packets.
 */
package com.talsaro.sugrcube;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsaro.sugrcube.event.CubeDiscoveryEvent;
import com.talsaro.sugrcube.preferences.Setting;

import de.greenrobot.event.EventBus;

public class TrialVideoPage extends AppCompatActivity implements View.OnClickListener{
    private ProgressDialog mProgressDialog;
    private VideoView mVideoView;
    private Button mOwnACubeBtn;
    private TextView mDiscoverCubeTextView;
    /**
     * Reference counted, so the single acquire in wifiInit is matched by the single release in
     * onDestroy.
     */
    private WifiManager.MulticastLock lock; // for receive packet

    @Override
    public void onCreate(Bundle onSavedInstanceState){
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.trial_video_page);
        getWindow().setBackgroundDrawable(null);
        mDiscoverCubeTextView = (TextView) findViewById(R.id.discover_text_view);
        mDiscoverCubeTextView.setOnClickListener(this);
        mOwnACubeBtn = (Button) findViewById(R.id.own_a_cube_btn);
        mOwnACubeBtn.setOnClickListener(this);
        // video view
        mVideoView = (VideoView)findViewById(R.id.video_view);
        // An android.resource URI built from the package name and the raw resource id, which
        // VideoView can play.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.trial_video;
        mVideoView.setVideoPath(uriPath);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting the player on completion loops the video.
                mp.start();
            }
        });
        // progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.searching));
        // Not cancelable, so only a discovery result event closes it.
        mProgressDialog.setCancelable(false);
        //wifi
        wifiInit();
        // Registration comes after the dialog is created, because a search start event shows that
        // dialog.
        EventBus.getDefault().register(this);
    }

    private void wifiInit(){
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        lock = wm.createMulticastLock("sugrcubeMLock");
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    /**
     * EventBus calls this on the main thread for each posted discovery event, following its
     * method-name convention.
     */
    public void onEventMainThread(CubeDiscoveryEvent event) {
        if (event.mEventCode == CubeDiscoveryEvent.EVENT_NONE) {
            if (CubeDiscoveryManager.getInstance().isDiscovering()) {
            }
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_AT_LEAST_ONE_CUBE) {
            // Unregistering first stops further discovery events from reaching a page that is
            // about to finish.
            EventBus.getDefault().unregister(this);
            mProgressDialog.dismiss();
            goTutorialPage();
            finish();
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_DONE) {
            EventBus.getDefault().unregister(this);
            mProgressDialog.dismiss();
            goCubeSetupPage();
            finish();
        } else if (event.mEventCode == CubeDiscoveryEvent.EVENT_SEARCH_START) {
            mProgressDialog.show();
        }
    }

    private void goHomePage(){
        Intent intent = new Intent(this, HomePage.class);
        startActivity(intent);
    }

    private void goCubeSetupPage(){
        Intent intent = new Intent(this, CubeSetupPage.class);
        intent.putExtra("BUNDLE_SHOW_EXTRA", true);
        startActivity(intent);
    }

    private void goTutorialPage(){
        Intent intent = new Intent(this, TutorialPage.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        mVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onResume also runs after onCreate, this starts the first playback too, and
        // onPause stops playback while the page is hidden.
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        if(lock != null) {
            lock.release();
        }
        EventBus.getDefault().unregister(this);
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v == mDiscoverCubeTextView){
            goShowcasePage();
            finish();
        }else if (v == mOwnACubeBtn){
            // The flag is saved before the Wi-Fi check, so even when the dialog shows instead of a
            // search, the splash page goes straight home next time.
            Setting.setSkipToHomePage(true);
            if(isWifiConnected()) {
                // Results come back through onEventMainThread, starting with the search start
                // event that shows the dialog.
                CubeDiscoveryManager.getInstance().startDiscovery(10);
            }else{
                showWifiNotEnabledDialog();
            }
        }
    }

    private boolean isWifiConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network's connected state is checked, so a phone on mobile data alone
        // gets the dialog.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    private void goShowcasePage(){
        Intent intent = new Intent(this, ShowcasePage.class);
        startActivity(intent);
    }

    private void showWifiNotEnabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TrialVideoPage.this);
        builder.setTitle(getString(R.string.wifi_not_enabled_title));
        builder.setMessage(getString(R.string.wifi_not_enabled_message));
        // The positive button opens the system Wi-Fi settings, while the negative one only closes
        // the dialog.
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrialVideoPage.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.dialog_negtive_button, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.show();
    }
}
