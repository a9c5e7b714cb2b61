// Stand-in for the Login with Amazon SDK (not served on Maven Central): the answer to an API call
// such as getProfile.
package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface APIListener {

    void onSuccess(Bundle response);

    void onError(AuthError ae);
}
