/*
 * Lets the user name a newly found cube and, when the cube supports it, choose between the "en"
 * and "cn" language codes, then sends the choice through CubesManager. The arguments carry the
 * serial, the current Settings and two flags. BUNDLE_SHOW_DEFAULTS switches on first-time mode,
 * which preselects the language from the device locale and uses the setup submit label.
 * BUNDLE_HAS_MENU adds a skip item. A valid submit or the skip item calls the host's onSkip, and
 * commands are sent without waiting for their results.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class CubeSetupSettingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CubeSetupSettingFragment.class.getSimpleName();

    public static final String BUNDLE_CUBE_SN = "BUNDLE_CUBE_SN";
    public static final String BUNDLE_CUBE_NAME = "BUNDLE_CUBE_NAME";
    public static final String BUNDLE_CUBE_SETTINGS = "BUNDLE_CUBE_SETTINGS";
    public static final String BUNDLE_SHOW_DEFAULTS = "BUNDLE_SHOW_DEFAULTS";
    public static final String BUNDLE_HAS_MENU = "BUNDLE_HAS_MENU";

    private String mCubeSN;
    /**
     * Current language choice: true for "cn", false for "en". It drives the toggle highlight and
     * the lang value sent on submit.
     */
    private boolean isCnLang = false;
    /**
     * The host activity as OnSkipListener, or null if the host does not implement it. When null,
     * onSetSettings still sends commands but never calls back.
     */
    private OnSkipListener mListener;

    private boolean mShowDefaults = false;

    /**
     * Settings from the arguments. checkParamsAndSetSettings reads it directly, so submit expects
     * it to have been supplied.
     */
    private CubeModel.Settings mSettings;

    private EditText mCubeNameEditText;

    private TextView mLangEnToggleTextView;
    private TextView mLangCnToggleTextView;

    private Button mSubmitBtn;

    private View mLangGroup;

    private boolean mHasMenu;

    /**
     * A language toggle changes the selection at once and sends sSayHello with the matching code,
     * before any submit. The submit button sends the edited values.
     */
    @Override
    public void onClick(View v) {
        if (v == mLangEnToggleTextView) {
            isCnLang = false;
            onLangChanged();

            sendSayHelloCommand(mCubeSN, "en");
        } else if (v == mLangCnToggleTextView) {
            isCnLang = true;
            onLangChanged();

            sendSayHelloCommand(mCubeSN, "cn");
        } else if (v == mSubmitBtn) {
            onSetSettings(false);
        }
    }

    /**
     * Reads the arguments once. Without arguments every field keeps its default, so mSettings
     * stays null and no settings are displayed.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCubeSN = getArguments().getString(BUNDLE_CUBE_SN);
            mSettings = (CubeModel.Settings)getArguments().getSerializable(BUNDLE_CUBE_SETTINGS);
            mShowDefaults = getArguments().getBoolean(BUNDLE_SHOW_DEFAULTS, false);
            mHasMenu = getArguments().getBoolean(BUNDLE_HAS_MENU, false);
        }
    }

    /**
     * A host that does not implement OnSkipListener is accepted here and leaves mListener null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnSkipListener) activity;
        } catch (ClassCastException e) {

        }
    }

    /**
     * BUNDLE_HAS_MENU drives setHasOptionsMenu, so the skip item appears only when the host asks
     * for it. The views are filled from mSettings only after all of them are looked up, because
     * showSettings writes into them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(mHasMenu);

        View rootView = inflater.inflate(R.layout.cube_setup_setting_fragment, container, false);

        mLangGroup = rootView.findViewById(R.id.cube_lang_group);

        mCubeNameEditText = (EditText) rootView.findViewById(R.id.cube_name_edit_text);

        mLangEnToggleTextView = (TextView) rootView.findViewById(R.id.lang_en_toggle_text_view);
        mLangEnToggleTextView.setOnClickListener(this);
        mLangCnToggleTextView = (TextView) rootView.findViewById(R.id.lang_cn_toggle_text_view);
        mLangCnToggleTextView.setOnClickListener(this);

        mSubmitBtn = (Button) rootView.findViewById(R.id.submit_btn);
        mSubmitBtn.setOnClickListener(this);
        if (mShowDefaults) {
            mSubmitBtn.setText(getResources().getString(R.string.cube_setting_submit_btn));
        } else {
            mSubmitBtn.setText(getResources().getString(R.string.button_save));
        }

        if (mSettings != null) {
            showSettings(mSettings);
        }

        return rootView;
    }

    /**
     * Fills in the name and, for cubes that support languages, the toggle. In first-time mode a
     * device language of "zh" selects cn and any other selects en, regardless of the cube's
     * current value. Otherwise the cube's own setting is shown. For cubes without language support
     * the toggle group is hidden.
     */
    private void showSettings(CubeModel.Settings settings) {
        showCubeName(settings.getName());
        if (settings.isLangSupported()) {
            if (mShowDefaults) {
                showCubeLang(Locale.getDefault().getLanguage().equals("zh"));
            } else {
                showCubeLang(settings.isCnLang());
            }
        } else {
            hideLangView();
        }
    }

    private void hideLangView() {
        if (mLangGroup != null) {
            // INVISIBLE, unlike GONE, keeps the group's space in the layout.
            mLangGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void showCubeLang(boolean isCnLang) {
        this.isCnLang = isCnLang;
        onLangChanged();
    }

    private void showCubeName(String name) {
        if (name != null) {
            if (mCubeNameEditText != null) {
                mCubeNameEditText.setText(name);
            }
        }
    }

    /**
     * Exactly one toggle is highlighted at any time, matching isCnLang.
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

    private void setChecked(TextView textView, boolean state) {
        if (state) {
            textView.setBackgroundResource(R.drawable.lang_selected);
            textView.setTextColor(getResources().getColor(R.color.lang_checked));
        } else {
            textView.setBackgroundResource(R.drawable.lang_unselected);
            textView.setTextColor(getResources().getColor(R.color.lang_unchecked));
        }
    }

    /**
     * Returns null only before the view exists.
     */
    private String getCubeNameFromUserInput() {
        return mCubeNameEditText != null ? mCubeNameEditText.getText().toString() : null;
    }

    /**
     * Sends a name-only command for cubes without language support, and full Settings with
     * language and name otherwise. With an empty name it returns false without sending, which
     * keeps the page open.
     */
    private boolean checkParamsAndSetSettings() {
        if (!mSettings.isLangSupported()) {
            String name = checkCubeName();
            if (name != null) {
                sendCommandChangeName(mCubeSN, name);
                return true;
            }
        } else {
            CubeModel.Settings settings = decodeSettings();
            if (settings != null) {
                sendCommandSetSettings(mCubeSN, settings);
                return true;
            }
        }

        return false;
    }

    /**
     * An empty or missing name shows a hint toast and yields null. Whitespace is not trimmed, so "
     * " is sent as it is.
     */
    private String checkCubeName() {
        String name = getCubeNameFromUserInput();

        if (name == null || name.length() == 0) {
            Toast toast = Toast.makeText(getActivity(), R.string.cube_empty_name_hint, Toast.LENGTH_SHORT);
            toast.show();
            name = null;
        }

        return name;
    }

    /**
     * Builds new Settings holding only lang and name. It returns null, after checkCubeName's
     * toast, when the name is empty.
     */
    private CubeModel.Settings decodeSettings() {
        CubeModel.Settings settings = new CubeModel.Settings();

        if (isCnLang) {
            settings.setLang("cn");
        } else {
            settings.setLang("en");
        }

        String name = checkCubeName();
        if (name == null) {
            settings = null;
        } else {
            settings.setName(name);
        }

        return settings;
    }

    /**
     * With skipFlag true nothing is sent. With false, commands go out only for valid input. In
     * both cases onSkip runs only on success and only when a listener exists.
     */
    private void onSetSettings(boolean skipFlag) {
        boolean result;
        if (skipFlag) {
            result = true;
        } else {
            result = checkParamsAndSetSettings();
        }

        if (result && mListener != null) {
            mListener.onSkip();
        }
    }

    private void sendCommandSetSettings(String sn, CubeModel.Settings settings) {
        CubesManager.getInstance().sSetCubeSettings(sn, settings, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject resp) {
            }

            @Override
            public void failureCallback(int errorCode) {
            }
        });
    }

    private void sendCommandChangeName(String sn, String name) {
        CubesManager.getInstance().sChangeName(sn, name, new ServiceConnection.CommandCallback() {
            @Override
            public void successCallback(JSONObject resp) {

            }

            @Override
            public void failureCallback(int errorCode) {

            }
        });
    }

    /**
     * Passes a null callback, so no result is reported back.
     */
    private void sendSayHelloCommand(String sn, String lang) {
        CubesManager.getInstance().sSayHello(sn, lang, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_cube_settings_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The skip item sends nothing and reports the item as handled. Other items fall through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.skip) {
            onSetSettings(true);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public interface OnSkipListener {
        void onSkip();
    }
}
