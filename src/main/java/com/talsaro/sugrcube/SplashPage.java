/*
 * Shows a splash layout for half a second, then opens either the home page or the trial video page
 * depending on a saved setting. It then closes itself, so Back does not return to it.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.talsaro.sugrcube.preferences.Setting;

public class SplashPage extends AppCompatActivity {

    private final int SPLASH_DISPLAY_LENGTH = 500;

    @Override
    public void onCreate(Bundle onSavedInstanceState){
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.splash);
        // The Handler is created on the main thread, so the runnable runs there 500 ms later, and
        // finish() follows whichever page was started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(Setting.isSkipToHomePage()) {
                    goHomePage();
                }else {
                    goTrialVideoPage();
                }
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
        // Called right away, so it runs during the splash delay rather than after it.
        CubeUnicastScanThread.init();
    }

    private void goHomePage(){
        Intent intent = new Intent(this, HomePage.class);
        startActivity(intent);
        // Zero animations make the switch to the home page instant.
        overridePendingTransition(0, 0);
    }

    private void goTrialVideoPage(){
        Intent intent = new Intent(this, TrialVideoPage.class);
        startActivity(intent);
    }
}
