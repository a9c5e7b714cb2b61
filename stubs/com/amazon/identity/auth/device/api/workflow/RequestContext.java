// Stand-in for the Login with Amazon SDK (not served on Maven Central): the per-screen context a
// sign-in runs in. The stand-in opens no Amazon page, so no result waits for the screen to
// resume and onResume has nothing to deliver.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Context;

public class RequestContext {

    private final Activity mActivity;

    private RequestContext(Activity activity) {
        mActivity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public Context getContext() {
        return mActivity;
    }

    public void onResume() {
    }
}
