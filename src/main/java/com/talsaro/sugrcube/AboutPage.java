/*
 * Shows the about screen: a toolbar whose back arrow acts as the back key, a line with the app
 * name and version, and four rows handled by this activity as their single click listener. onClick
 * compares the clicked view by identity with the stored row views. It sends each row to its own
 * action: opening the feedback page, opening the help or about-us web pages through
 * goSimpleWebViewPage, or showing a system share chooser.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class AboutPage extends AppCompatActivity implements View.OnClickListener {
    
    private TextView mVersionTextView;
    private View mItemFeedback;
    private View mItemHelp;
    private View mItemAboutUs;
    private View mItemShare;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);

        // Drops the window background so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.about_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mItemFeedback = findViewById(R.id.item_feedback);
        mItemFeedback.setOnClickListener(this);
        mItemHelp = findViewById(R.id.item_help);
        mItemHelp.setOnClickListener(this);
        mItemAboutUs = findViewById(R.id.item_about_us);
        mItemAboutUs.setOnClickListener(this);
        mItemShare = findViewById(R.id.item_share);
        mItemShare.setOnClickListener(this);

        mVersionTextView = (TextView) findViewById(R.id.version_text_view);
        // The label is the app name, a space, "v" and the version name, so a version of 1.2 reads
        // "<name> v1.2".
        mVersionTextView.setText(getString(R.string.app_name) + " v" + AppContext.getInstance().getVersionName());
    }

	@SuppressWarnings("deprecation")
	private void showShareDialog() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// FLAG_ACTIVITY_NEW_DOCUMENT is deprecated on the platform, which is why this method
		// suppresses deprecation warnings.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
		// createChooser makes the user pick the target app each time, with the share_via string as
		// the chooser title.
		startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
	}

	private void goFeedbackPage() {
        Intent i = new Intent(this, FeedbackPage.class);
        startActivity(i);
	}
    
    private void goAboutUsPage() {
		String url = getString(R.string.about_us_url);
		String title = getString(R.string.about_us_page_title);
		goSimpleWebViewPage(url, title);
    }
	
    private void goHelpPage() {
		String url = getString(R.string.help_url);
		String title = getString(R.string.help_page_title);
		goSimpleWebViewPage(url, title);
    }
    
	/**
	 * Both web pages go through here, so the target page must read the URL and title under these
	 * same extra keys.
	 */
	private void goSimpleWebViewPage(String url, String title) {
		Intent i = new Intent(this, SimpleWebViewPage.class);
		i.putExtra("EXTRA_URL", url);
		i.putExtra("EXTRA_TITLE", title);
		startActivity(i);
	}

	@Override
    public void onClick(View v) {
        if (v == mItemFeedback) {
            goFeedbackPage();
        } else if (v == mItemHelp) {
            goHelpPage();
        } else if (v == mItemAboutUs) {
            goAboutUsPage();
        } else if (v == mItemShare) {
        	showShareDialog();
        }
    }
}
