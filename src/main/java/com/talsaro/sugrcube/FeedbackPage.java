/*
 * Lets the user send free-text feedback with an optional email address. It first checks that the
 * text is not empty and that any email given matches an address pattern. On submit it reads the
 * serial number and firmware version of the selected cube, if there is one. PostFeedbackTask then
 * posts these as request parameters in the background, with a blocking progress dialog and a toast
 * reporting the outcome. When the log checkbox is ticked, pushLog also sends a log request for
 * mCubeSn through CubesManager. The serial number arrives through EventBus selection events, and
 * the page tells BasePage it may be null.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talsaro.sugrcube.event.CubeSelectionEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class FeedbackPage extends BasePage implements View.OnClickListener {

    private EditText mFeedbackEditText;
    private EditText mEmailEditText;
    private Button mSubmitButton;
    private CheckBox mPushLogCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_page);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.feedback_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFeedbackEditText = (EditText) findViewById(R.id.feedback_edit_view);
        mEmailEditText = (EditText) findViewById(R.id.email_edit_view);
        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(this);
        mPushLogCheckBox = (CheckBox) findViewById(R.id.push_log_checkbox);

        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Replaces mCubeSn with each selected cube's serial number; because onCreate registers as
     * sticky, the last selection posted before this page opened is delivered at once.
     */
    @Override
    public void onEventMainThread(CubeSelectionEvent event) {
        super.onEventMainThread(event);
        mCubeSn = event.getSerialNum();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean isCubeSnCanBeNull() {
        return true;
    }

    @Override
    protected boolean isQuitWhenCurrentCubeChanged() {
        return false;
    }

    /**
     * Sends the same email and feedback text along with the log request; both callbacks only log,
     * so the user sees no result for this request.
     */
    private void pushLog(String email, String content) {
        CubesManager.getInstance().sPushLog(mCubeSn, email, content,
                new ServiceConnection.CommandCallback()
                {

            @Override
            public void successCallback(JSONObject jsonObject)
            {
                Log.d("", "");
            }

            @Override
            public void failureCallback(int errorCode)
            {
                Log.d("", "");
            }
        });
    }

    private boolean isPushLogChecked() {
        return mPushLogCheckBox != null && mPushLogCheckBox.isChecked();
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitButton) {
            String feedback = mFeedbackEditText.getText().toString();
            String email = mEmailEditText.getText().toString();
            // Feedback is required but email is optional: "" passes, while "abc" fails the pattern
            // and shows the invalid-address toast; nothing is sent in either failing case.
            if (feedback.isEmpty()) {
                Toast.makeText(this, getString(R.string.feedback_none_hint), Toast.LENGTH_SHORT).show();
            } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.invalid_email_address), Toast.LENGTH_SHORT).show();
            } else {
                String sn = null;
                String firmwareVersion = null;
                // sn and firmwareVersion stay null when no cube is selected or CubesManager
                // returns no model for it, and doInBackground then leaves those keys out.
                if (mCubeSn != null) {
                    CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
                    if (cubeModel != null) {
                        sn = cubeModel.getCubeSerialNumber();
                        firmwareVersion = cubeModel.getFirmwareVersion();
                    }
                }
                // The argument order here must match the params[0] to params[3] reads in
                // doInBackground.
                new PostFeedbackTask(this).execute(feedback, email, sn, firmwareVersion);

                // The log push starts right after the post task and does not wait for its result.
                if (isPushLogChecked()) {
                    pushLog(email, feedback);
                }
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to FeedbackPage; it keeps the Activity explicitly
     * for the dialog and the toasts.
     */
    private static class PostFeedbackTask extends AsyncTask<String, Integer, Integer> {

        private static final String FEEDBACK_URL = "https://stat.feedback.example/api/";

        private static final String REQ_KEY_OP = "op";
        private static final String REQ_KEY_CONTENT = "content";
        private static final String REQ_KEY_EMAIL = "email";
        private static final String REQ_KEY_SN = "sn";
        private static final String REQ_KEY_FIRMWARE_VERSION = "firmware_version";

        private static final String REQ_VAL_OP = "feedback.add";

        private static final int RESULT_OK = 0;
        private static final int RESULT_FAILED = -1;

        private ProgressDialog mProgressDialog;
        private Activity mActivity;

        public PostFeedbackTask(Activity activity) {
            mActivity = activity;
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String feedback = params[0];
            String email = params[1];
            String sn = params[2];
            String firmwareVersion = params[3];
            try {
                HashMap<String, String> paramMap = new HashMap<>();
                // content and email are always sent, email possibly as an empty string, while sn
                // and firmware_version appear only when known.
                paramMap.put(REQ_KEY_OP, REQ_VAL_OP);
                paramMap.put(REQ_KEY_CONTENT, feedback);
                paramMap.put(REQ_KEY_EMAIL, email);

                if (sn != null) {
                    paramMap.put(REQ_KEY_SN, sn);
                }
                if (firmwareVersion != null) {
                    paramMap.put(REQ_KEY_FIRMWARE_VERSION, firmwareVersion);
                }

                String param = HttpManager.format(paramMap);
                HttpManager.PostResult r = HttpManager.postHttp(FEEDBACK_URL, new HashMap<String, String>(), param, 3000, 3000);
                // Only HTTP 200 counts as success; any other status, or an IOException while
                // sending, falls through to RESULT_FAILED.
                if (r.responseCode == HttpURLConnection.HTTP_OK) {
                    return RESULT_OK;
                }
            } catch (IOException ignored) {}
            return RESULT_FAILED;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The dialog is dismissed in both outcomes, and every failure is reported with the
            // same network error hint, whatever its cause.
            mProgressDialog.dismiss();
            if (integer == RESULT_OK) {
                Toast.makeText(mActivity, R.string.feedback_submit_ok_hint, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.network_error_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
