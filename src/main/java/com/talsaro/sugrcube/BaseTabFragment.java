/*
 * Abstract fragment for tabs; each subclass returns its own page title.
 */
package com.talsaro.sugrcube;

import android.support.v4.app.Fragment;

public abstract class BaseTabFragment extends Fragment {
    public abstract String getPageTitle();
}
