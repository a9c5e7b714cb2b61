/*
 * Shows a dialog for renaming a device: a name field prefilled from the arguments, a fixed list of
 * suggested room names and an OK button. Tapping a suggestion copies its text into the field and
 * highlights that row through the list adapter. A text watcher keeps OK disabled while the field
 * is empty. OK sends the new name for the device's serial number to CubesManager and closes the
 * dialog.
 */
package com.talsaro.sugrcube;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public class RenameDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

    /**
     * EXTRA_RENAME_KEY must be present in the arguments, because its string is dereferenced in
     * onCreateView to place the cursor.
     */
    public static final String EXTRA_RENAME_KEY = "EXTRA_RENAME_KEY";
    public static final String EXTRA_DEVICE_SN = "EXTRA_DEVICE_SN";
    private TextView mTitle;
    private Button mOkButton;
    private EditText mEditText;
    private ListView mListView;
    private RenameDialogListAdapter mAdapter;
    private String placeholderStr;
    private String deviceSN;

    /**
     * String resource ids of the suggested names; list position i shows mItems[i].
     */
    private int[] mItems;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rename_dialog,null);

        mTitle = (TextView) view.findViewById(R.id.rename_dialog_text);
        mEditText = (EditText) view.findViewById(R.id.rename_dialog_edittext);
        mListView = (ListView) view.findViewById(R.id.rename_dialog_listview);
        mOkButton = (Button)view.findViewById(R.id.rename_dialog_okbutton);
        mOkButton.setOnClickListener(this);

        reloadListView();//加载自定义下拉列表
        Bundle bundle = getArguments();
        placeholderStr = bundle.getString(EXTRA_RENAME_KEY);
        deviceSN = bundle.getString(EXTRA_DEVICE_SN);
        mEditText.setHint(placeholderStr);
        // The field is prefilled with the current name and the cursor goes to its end. The watcher
        // is attached only afterwards, so this first text doesn't run it and OK keeps its default
        // enabled state.
        mEditText.setText(placeholderStr);
        mEditText.setSelection(placeholderStr.length());
        mEditText.addTextChangedListener(textWatcher);
        // Removes the dialog's title bar; requestFeature has to run before the window shows its
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field disables OK and greys its text. Any non-empty text, including text
            // set by tapping a suggestion, enables it again.
            if(s.toString().length()<=0){
                mOkButton.setEnabled(false);
                mOkButton.setTextColor(getResources().getColor(R.color.rename_item_back_normal));
            }else{
                mOkButton.setTextColor(getResources().getColor(R.color.rename_okbutton_text_normal));
                mOkButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    public void onClick(View view) {
        if(view == mOkButton){
            // Sends the field's current text as the new name. Both callbacks are empty, so the
            // outcome isn't reported, and the dialog is dismissed right after the send without
            // waiting for the reply.
            CubesManager.getInstance().sChangeName(deviceSN,mEditText.getText().toString(), new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject response) {
                }

                @Override
                public void failureCallback(int errorCode) {
                }
            });
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes the same array the adapter shows, so the field gets the row's text. setIndex
        // plus notifyDataSetChanged moves the highlight to this row.
        String string = getString(mItems[i]);
        mEditText.setText(string);
        mEditText.setSelection(string.length());
        mAdapter.setIndex(i);
        mAdapter.notifyDataSetChanged();
    }


    private void reloadListView() {
        mItems = new int[]{R.string.mycube,R.string.bathroom,R.string.bedroom,
                            R.string.diningroom,R.string.familyroom,R.string.kitchen,
                            R.string.livingroom,R.string.library,R.string.mediaroom,
                            R.string.office,R.string.playroom};

        mAdapter = new RenameDialogListAdapter(getActivity(), mItems);
        if (mAdapter != null)
            mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        if(getActivity() != null){
            // onCreateView runs on the UI thread, so runOnUiThread runs this refresh at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

}
