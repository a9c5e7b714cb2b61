/*
 * Shows a screen with a button that opens the com.spotify.music app and a text link that opens a
 * bundled, localized help page in an in-app web view. onCreateView inflates the layout and
 * registers the fragment itself as click listener on both views, and onClick tells them apart by
 * reference to pick one of two private launchers.
 */
package com.talsaro.sugrcube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SpotifyFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SpotifyFragment.class.getSimpleName();

    private Button mSpotifyButton;

    private TextView mTutorialTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.spotify_fragment, container, false);

        mSpotifyButton = (Button) rootView.findViewById(R.id.spotify_button);
        mSpotifyButton.setOnClickListener(this);

        mTutorialTextView = (TextView) rootView.findViewById(R.id.tutorial_text_view);
        mTutorialTextView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Reference comparison works because both fields hold the exact views the listener was
        // attached to in onCreateView.
        if (v == mSpotifyButton) {
            openSpotifyApp();
        } else if (v == mTutorialTextView) {
            // The localized suffix selects which bundled asset loads, so a suffix of en would give
            // spotify_support_en.html.
            String postfix = getString(R.string.language_fix);
            String url = "file:///android_asset/spotify_support_" + postfix + ".html";
            goSimpleWebViewPage(url, getString(R.string.spotify_tutorial_page_title));
        }
    }

    private void goSimpleWebViewPage(String url, String title) {
        Intent i = new Intent(getActivity(), SimpleWebViewPage.class);
        // The URL and title reach the new activity as string extras under these keys.
        i.putExtra("EXTRA_URL", url);
        i.putExtra("EXTRA_TITLE", title);
        startActivity(i);
    }

    // Launches Spotify if installed, otherwise its store page, otherwise its website.
    private void openSpotifyApp() {
        Intent intent = AppContext.getInstance().getPackageManager().getLaunchIntentForPackage("com.spotify.music");

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        if (intent == null) {
            try {
                Uri uri = Uri.parse("market://details?id=com.spotify.music");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com"));
                startActivity(i);
            }
        } else {
            startActivity(intent);
        }
    }
}
