// Stand-in for the Login with Amazon SDK (not served on Maven Central): the answer to authorize.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface AuthorizationListener {

    void onSuccess(Bundle response);

    void onError(AuthError ae);

    void onCancel(Bundle cause);
}
