/*
 * Confirmation screen shown after Alexa sign-in. onCreate sets up the toolbar and fills a title, a
 * description and four example-command lines from string resources. It then restyles the
 * description so that everything from its first "Alexa" onward is colored and underlined, and
 * tapping the description opens the Alexa app or its store page. The button returns to HomePage.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

//Alexa login cmd play success page
public class AlexaSignInSuccessPage extends AppCompatActivity{
    private TextView alexaTitleTextView;
    private TextView alexaDisTextView;
    private Button   alexaTryButton;
    private TextView alexaSignsuccessTextviewFir;
    private TextView alexaSignsuccessTextviewSec;
    private TextView alexaSignsuccessTextviewThi;
    private TextView alexaSignsuccessTextviewFour;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_signin_success_page);

        Toolbar mToolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }});
        getSupportActionBar().setTitle(R.string.alexa_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alexaTitleTextView = (TextView)findViewById(R.id.alexa_signsuccess_title_text_view);
        alexaDisTextView = (TextView)findViewById(R.id.alexa_signsuccess_function_text);
        alexaTryButton = (Button)findViewById(R.id.alexa_signsuccess_button);

        alexaTitleTextView.setText(R.string.alexa_success_title);
        alexaDisTextView.setText(R.string.alexa_success_discribe);

        alexaSignsuccessTextviewFir = (TextView)findViewById(R.id.alexa_signsuccess_textview_1);
        alexaSignsuccessTextviewSec = (TextView)findViewById(R.id.alexa_signsuccess_textview_2);
        alexaSignsuccessTextviewThi = (TextView)findViewById(R.id.alexa_signsuccess_textview_3);
        alexaSignsuccessTextviewFour = (TextView)findViewById(R.id.alexa_signsuccess_textview_4);

        alexaSignsuccessTextviewFir.setText(R.string.alexa_success_cmd_play);
        alexaSignsuccessTextviewSec.setText(R.string.alexa_success_cmd_check);
        alexaSignsuccessTextviewThi.setText(R.string.alexa_success_cmd_wake);
        alexaSignsuccessTextviewFour.setText(R.string.alexa_success_cmd_flash);

        // Must run after alexaDisTextView has received its text, because the span positions are
        // computed from that text.
        setAlexaAttributeTextView();

        alexaTryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlexaSignInSuccessPage.this, HomePage.class);
                // With CLEAR_TOP, if HomePage is already in the task, the activities above it,
                // including this page, are closed rather than a new HomePage being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }
    //set the text view textcolor
    private void setAlexaAttributeTextView() {
        // Position of the first "Alexa" in the text. For example, in "Download the Alexa app." the
        // index is 13, the length is 23 and the spans cover 13 up to 22, which is "Alexa app",
        // leaving the period plain.
        int alexaTxtIndex = this.alexaDisTextView.getText().toString().indexOf("Alexa");
        SpannableString alexaTxtStyle = new SpannableString(this.alexaDisTextView.getText());

        // The end is length - 1 and exclusive, so the last character keeps its normal style.
        alexaTxtStyle.setSpan(new ForegroundColorSpan(Color.parseColor("#0093c6")), alexaTxtIndex, (alexaTxtStyle.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        alexaTxtStyle.setSpan(new UnderlineSpan(), alexaTxtIndex, (alexaTxtStyle.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.alexaDisTextView.setText(alexaTxtStyle);
        // The whole text view is clickable, not only the styled part.
        this.alexaDisTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alexaDownloadBtnClick();
            }
        });
    }
    //launch the Alexa app if installed, otherwise open its store page
    private void alexaDownloadBtnClick() {
        String packageName = "com.amazon.dee.app";
        // Returns null when the package is not installed or has no launcher activity, which
        // selects the store branch.
        Intent appStoreIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if(appStoreIntent != null) {
            startActivity(appStoreIntent);
        } else {
            // ACTION_VIEW on the store URL lets the system choose the store app or a browser to
            // open it.
            appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(appStoreIntent);
        }
    }
}
