/*
 * Base fragment that requires its host activity to implement OnCommonOperationListener and keeps
 * that activity as the listener for subclasses.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public interface OnCommonOperationListener {
        void onPlayOrPauseClicked(CubeModel.MusicFM mfm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCommonOperationListener = (OnCommonOperationListener)activity;
        }
        catch (ClassCastException e) {
            // Rethrown with the activity's text so that a wrong host fails at attach time instead
            // of later.
            throw new ClassCastException(activity.toString() + " must implement");
        }
    }

    /**
     * Null until onAttach has run.
     */
    protected OnCommonOperationListener mCommonOperationListener;
}
