/*
 * Base activity bound to one cube through a serial number from the intent. It finishes when the
 * number is missing, unless a subclass allows null. It also finishes when a CubeSelectionEvent
 * names a different cube, unless a subclass opts out or overrides onCubeContextChanged.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talsaro.sugrcube.event.CubeSelectionEvent;

public class BasePage extends AppCompatActivity {
    public static final String EXTRA_CUBE_SN = "EXTRA_CUBE_SN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCubeSn = getIntent().getStringExtra(EXTRA_CUBE_SN);
        if(isInvalid()){
            // finish does not stop subclass code that runs after super.onCreate, so a subclass may
            // still proceed with a null serial.
            finish();
        }
    }

    protected boolean isCubeSnCanBeNull() {
        return false;
    }

    protected boolean isQuitWhenCurrentCubeChanged() {
        return true;
    }

    protected String getCubeSn(){
        return mCubeSn;
    }

    protected void setCubeSn(String sn){
        mCubeSn = sn;
    }

    public void onEventMainThread(CubeSelectionEvent event) {
        if (isQuitWhenCurrentCubeChanged()) {
            // A null serial counts as a change for any selection event.
            if(mCubeSn == null || !mCubeSn.equals(event.getSerialNum())) {
                onCubeContextChanged();
            }
        }
    }

    protected void onCubeContextChanged() {
        finish();
    }

    private boolean isInvalid() {
        return !isCubeSnCanBeNull() && mCubeSn == null;
    }


    protected String mCubeSn;
}
