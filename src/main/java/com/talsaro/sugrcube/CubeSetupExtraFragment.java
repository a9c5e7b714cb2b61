/*
 * Shows a single next-step button and passes taps to the host activity. onAttach requires the host
 * to implement OnNextStepListener, so a tap always reaches that activity once the fragment is
 * attached.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CubeSetupExtraFragment extends Fragment implements View.OnClickListener {
    private OnNextStepListener mListener;

    private Button mNextStepButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails at attach time, with a message naming the activity,
        // rather than silently ignoring taps later.
        try {
            mListener = (OnNextStepListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNextStepListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mNextStepButton) {
            if (mListener != null) {
                mListener.onNextStep();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the fragment as taking part in the options menu, though it adds no items of its
        // own.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.cube_setup_extra_fragment, container, false);

        mNextStepButton = (Button) rootView.findViewById(R.id.next_step_button);
        mNextStepButton.setOnClickListener(this);

        return rootView;
    }

    public interface OnNextStepListener {
        void onNextStep();
    }
}
