/*
 * Shows a cube's name, serial number and language choice, and sends the chosen settings back to
 * the cube. onCreate reads the serial, the serialized settings and two flags from the arguments.
 * onCreateView then builds the views and fills them through showSettings. Tapping a language
 * toggle updates isCnLang, restyles both toggles, asks the cube to say hello in that language, and
 * sends the settings. The options menu's skip item sends the settings the same way. The restore
 * button only forwards to the listener, which comes from the host activity or from setmListener.
 */
package com.talsaro.sugrcube;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class CubeOptionSettingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CubeSetupSettingFragment.class.getSimpleName();

    public static final String BUNDLE_CUBE_SN = "BUNDLE_CUBE_SN";
    public static final String BUNDLE_CUBE_SETTINGS = "BUNDLE_CUBE_SETTINGS";

    /**
     * default to false
     */
    public static final String BUNDLE_SHOW_DEFAULTS = "BUNDLE_SHOW_DEFAULTS";

    /**
     * default to false
     */
    public static final String BUNDLE_HAS_MENU = "BUNDLE_HAS_MENU";

    private String mCubeSN;

    private CubeModel.Settings mSettings;

    private String mCubeName;

    /**
     * Holds the language currently selected on screen. decodeSettings reads it to build the
     * language it sends.
     */
    private boolean isCnLang = false; // in cn language or not

    private View mLangGroup;
    private TextView mCubeNameTextView, mCubeSNTextView;

    private TextView mLangEnToggleTextView, mLangCnToggleTextView;

    private Button mRestorySettingButton;
    private boolean mShowDefaults = false;


    /**
     * Read from the arguments in onCreate and passed to setHasOptionsMenu in onCreateView, so the
     * menu appears only when the caller asked for it.
     */
    private boolean mHasMenu;


    @Override
    public void onClick(View v) {
        // The hello command goes out before the settings, so the cube speaks in the new language
        // while the new language setting is also sent.
        if (v == mLangEnToggleTextView) {
            isCnLang = false;
            onLangChanged();
            sendSayHelloCommand(mCubeSN,"en");
            onSetSettings();
        } else if (v == mLangCnToggleTextView) {
            isCnLang = true;
            onLangChanged();
            sendSayHelloCommand(mCubeSN,"cn");
            onSetSettings();
        } else if (v == mRestorySettingButton) {
            if (mListener != null) {
                mListener.onRestory();
            }
        }
    }

    private OnSkipListener mListener;

    /**
     * Replaces any listener set in onAttach. onAttach in turn overwrites an earlier value only
     * when the activity implements OnSkipListener.
     */
    public void setmListener(OnSkipListener mListener) {
        this.mListener = mListener;
    }


    public interface OnSkipListener {
        void onRestory();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCubeSN = getArguments().getString(BUNDLE_CUBE_SN);
            mSettings = (CubeModel.Settings) getArguments().getSerializable(BUNDLE_CUBE_SETTINGS);
            // The name is copied once here. Later sends use this copy, not whatever the settings
            // object holds at that time.
            mCubeName = mSettings.getName();
            // Both flags default to false when the key is absent.
            mShowDefaults = getArguments().getBoolean(BUNDLE_SHOW_DEFAULTS, false);
            mHasMenu = getArguments().getBoolean(BUNDLE_HAS_MENU, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSkipListener) activity;
        } catch (ClassCastException e) {
            // the listener is optional; it can also be set via setmListener
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the menu is built. With false, onCreateOptionsMenu is not called for
        // this fragment, so the skip item never appears.
        setHasOptionsMenu(mHasMenu);

        View rootView = inflater.inflate(R.layout.cube_setup_setting_fragment, container, false);

        mLangGroup = rootView.findViewById(R.id.cube_lang_group);

        mCubeNameTextView = (TextView) rootView.findViewById(R.id.cube_name_text_view);
        mCubeSNTextView = (TextView) rootView.findViewById(R.id.cube_sn_text_view);

        mLangEnToggleTextView = (TextView) rootView.findViewById(R.id.lang_en_toggle_text_view);
        mLangEnToggleTextView.setOnClickListener(this);

        mLangCnToggleTextView = (TextView) rootView.findViewById(R.id.lang_cn_toggle_text_view);
        mLangCnToggleTextView.setOnClickListener(this);

        mRestorySettingButton = (Button) rootView.findViewById(R.id.submit_btn);
        mRestorySettingButton.setOnClickListener(this);
        mRestorySettingButton.setText(getResources().getString(R.string.restore_factory_settings));

        // Without settings the views keep the layout's own text and styling, and the language
        // toggles are left unstyled.
        if (mSettings != null) {
            showSettings(mSettings);
        }

        return rootView;
    }

    private void showSettings(CubeModel.Settings settings) {
        showCubeName(settings.getName());
        showCubeSN(mCubeSN);

        if (settings.isLangSupported()) {
            // With show-defaults on, the device locale decides: language "zh" selects Chinese, and
            // any other value, such as "en" or "fr", selects English.
            if (mShowDefaults) {
                showCubeLang(Locale.getDefault().getLanguage().equals("zh"));
            } else {
                showCubeLang(settings.isCnLang());
            }
        } else {
            // INVISIBLE rather than GONE, so the language row still takes its space in the layout.
            hideLangView();
        }
    }

    private void hideLangView() {
        if (mLangGroup != null) {
            mLangGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void showCubeLang(boolean isCn) {
        isCnLang = isCn;
        onLangChanged();
    }

    private void showCubeName(String name) {
        if (name != null && mCubeNameTextView != null) {
            mCubeNameTextView.setText(name);
        }
    }


    private void showCubeSN(String sn) {
        if (sn != null && mCubeSNTextView != null) {
            mCubeSNTextView.setText(sn);
        }
    }

    /**
     * Keeps exactly one toggle styled as checked. Each branch sets both toggles, so a stale
     * checked style cannot remain.
     */
    private void onLangChanged() {
        if (isCnLang) {
            setChecked(mLangCnToggleTextView, true);
            setChecked(mLangEnToggleTextView, false);
        } else {
            setChecked(mLangEnToggleTextView, true);
            setChecked(mLangCnToggleTextView, false);
        }
    }

    /**
     * Reads resources, so it runs only while the fragment is attached.
     */
    private void setChecked(TextView textView, boolean checked) {
        if (checked) {
            textView.setBackgroundResource(R.drawable.lang_selected);
            textView.setTextColor(getResources().getColor(R.color.lang_checked));
        } else {
            textView.setBackgroundResource(R.drawable.lang_unselected);
            textView.setTextColor(getResources().getColor(R.color.lang_unchecked));
        }
    }

    /**
     * Returns true when a command was sent. Without language support only the name is sent. With
     * it, language and name go together. A null name, as without settings, sends nothing and
     * returns false.
     */
    private boolean checkParamsAndSetSettings() {
        if (mSettings == null || !mSettings.isLangSupported()) {
            if (mCubeName != null) {
                sendCommandChangeName(mCubeSN, mCubeName);
                return true;
            } else {
                return false;
            }
        } else {
            // Returns null only when no name is known. In that case nothing is sent, even though a
            // language was chosen.
            CubeModel.Settings settings = decodeSettings();
            if (settings != null) {
                sendCommandSetSettings(mCubeSN, settings);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds a fresh settings object holding only the language and name. For example, with
     * isCnLang true and name "Kitchen" it carries lang "cn" and name "Kitchen".
     */
    private CubeModel.Settings decodeSettings() {
        CubeModel.Settings settings = new CubeModel.Settings();

        if (isCnLang) {
            settings.setLang("cn");
        } else {
            settings.setLang("en");
        }

        if (mCubeName == null) {
            settings = null;
        }else {
            settings.setName(mCubeName);
        }
        return settings;
    }

    /**
     * Drops the returned flag, so callers cannot tell whether a command was sent.
     */
    private void onSetSettings() {
        checkParamsAndSetSettings();
    }

    /**
     * send setting command
     *
     * @param sn
     * @param settings
     */
    private void sendCommandSetSettings(String sn, CubeModel.Settings settings) {
        // Both callbacks are empty, so the screen does not change whether the cube accepts or
        // rejects the settings.
        CubesManager.getInstance().sSetCubeSettings(sn, settings, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
    }

    /**
     * send set name command
     *
     * @param sn
     * @param name
     */
    private void sendCommandChangeName(String sn, final String name) {
        CubesManager.getInstance().sChangeName(sn, name, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject jsonObject) {
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
    }

    /**
     * send cube to say hello
     *
     * @param sn
     * @param lang
     */
    private void sendSayHelloCommand(String sn, String lang) {
        // No callback is given, so nothing here reacts to the reply.
        CubesManager.getInstance().sSayHello(sn, lang, null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.menu_cube_settings_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Skip sends the current settings and consumes the event. Any other item goes to the
        // default handling.
        if (item.getItemId() == R.id.skip) {
            onSetSettings();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
