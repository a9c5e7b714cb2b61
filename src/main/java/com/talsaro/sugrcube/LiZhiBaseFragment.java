/*
 * Support-library Fragment base that only defines the EXTRA_TITLE key.
 */
package com.talsaro.sugrcube;

import android.support.v4.app.Fragment;

public class LiZhiBaseFragment extends Fragment {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";


    public LiZhiBaseFragment() {

    }
}
