/*
 * Shows one page of a feature introduction: the image and text come from resource ids in the
 * fragment's arguments bundle, and a button that leads into the app is shown only when the
 * bundle's flag asks for it. Callers fill the bundle under the three public keys before attaching
 * the fragment. Pressing the button ends the host activity and opens HomePage.
 */
package com.talsaro.sugrcube.newfeaturefragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaro.sugrcube.HomePage;
import com.talsaro.sugrcube.R;

public class NewFeatureFragment extends Fragment implements View.OnClickListener {
    public static final String BUNDLE_IMAGE_RES_ID = "BUNDLE_IMAGE_RES_ID";
    public static final String BUNDLE_TEXT_RES_ID = "BUNDLE_TEXT_RES_ID";
    public static final String BUNDLE_SHOW_BUTTON = "BUNDLE_SHOW_BUTTON";

    private TextView mTextView;
    private ImageView mImageView;
    private Button mButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.new_feature_fragment, container, false);

        mTextView = (TextView) rootView.findViewById(R.id.feature_text_view);
        mImageView = (ImageView) rootView.findViewById(R.id.image_view);
        mButton = (Button) rootView.findViewById(R.id.button);
        mButton.setText(getString(R.string.btn_enter_app));
        // The button starts hidden, so without an arguments bundle it stays hidden; INVISIBLE
        // keeps its space in the layout.
        mButton.setVisibility(View.INVISIBLE);
        mButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            //Image
            int imageResToDisplay = bundle.getInt(BUNDLE_IMAGE_RES_ID);
            mImageView.setImageResource(imageResToDisplay);

            //Text
            int textResToDisplay = bundle.getInt(BUNDLE_TEXT_RES_ID);
            mTextView.setText(textResToDisplay);

            //Button
            boolean showBtn = bundle.getBoolean(BUNDLE_SHOW_BUTTON);
            // A missing flag reads as false, which keeps the button hidden.
            if (showBtn) {
                mButton.setVisibility(View.VISIBLE);
            } else {
                mButton.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The fragment is registered only on mButton, and this check ignores clicks from any other
        // view.
        if (v == mButton) {
            goHomePage();
        }
    }

    private void goHomePage() {
        Intent intent = new Intent(getActivity(), HomePage.class);
        // Finishing the host first means pressing Back on the home page does not come back to
        // these pages; getActivity() is still valid here because the fragment stays attached until
        // the activity is destroyed.
        getActivity().finish();
        startActivity(intent);
    }
}
