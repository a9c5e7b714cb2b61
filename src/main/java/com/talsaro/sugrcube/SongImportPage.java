/*
 * Lets the user upload songs from the phone to one cube, whose serial number, IP and port come
 * from the starting intent. The page first makes sure READ_EXTERNAL_STORAGE is granted, asking
 * with or without a rationale dialog, and only then calls init. init sets up or updates the
 * SongImportManager for the cube, takes its folder list and file map, and shows the folder list
 * fragment. A folder click then stacks that folder's song list on top, where Back returns to the
 * folders.
 */
package com.talsaro.sugrcube;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongImportPage extends AppCompatActivity implements SongFolderListFragment.OnFolderClickedListener {

    /**
     * Intent extra keys for the cube's serial number, IP and port; the fragments receive the
     * serial number under the same key string.
     */
    public static final String EXTRA_SN        = "EXTRA_SN";
    public static final String EXTRA_IP        = "EXTRA_IP";
    public static final String EXTRA_PORT      = "EXTRA_PORT";

    private static final String TAG = SongImportPage.class.getSimpleName();
    /**
     * Both are replaced in init by the manager's own list and map. Until then they are empty, so
     * onFolderClicked finds no songs.
     */
    private ArrayList<SongFolderModel> folderList = new ArrayList<>();
    private Map<String, ArrayList<SongFileModel>> fileMap = new HashMap<>();

    private String mCubeSerialNum;
    private String mIp;
    private String mPort;

    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.songs_import_page);
        getWindow().setBackgroundDrawable(null);

        mHandler = new Handler();

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        toolBar.setNavigationOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            }
        );

        getSupportActionBar().setTitle(R.string.import_from_phone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCubeSerialNum = getIntent().getStringExtra(EXTRA_SN);
        mIp            = getIntent().getStringExtra(EXTRA_IP);
        mPort          = getIntent().getStringExtra(EXTRA_PORT);

        // When permission is missing, init runs later from onRequestPermissionsResult, or never if
        // the user refuses.
        if (requestPermissionIfNotGranted()) {
            init();
        }
    }

    private void init() {
        SongImportManager.init(
                AppContext.getInstance(),
                mCubeSerialNum,
                mIp,
                mPort);

        // The list and map are fetched before the restored-page check below, so onFolderClicked
        // still finds songs on a page made again.
        folderList = SongImportManager.getInstance(mCubeSerialNum).getFolderList();
        fileMap = SongImportManager.getInstance(mCubeSerialNum).getFileMap();

        // A page made again (after a rotation, say) has its fragments back already.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }

        SongFolderListFragment fragment = new SongFolderListFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_SN", mCubeSerialNum);
        args.putSerializable("EXTRA_FOLDERS", folderList);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts either the
     * rationale dialog or the system request and returns false, leaving init to the permission
     * callback.
     */
    private boolean requestPermissionIfNotGranted() {
        boolean granted = false;
        int permissionCheck =
            ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showRequestPermissionRationale();

            } else {
                requestPermission();
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Accepting goes on to the system request; declining closes the page.
     */
    private void showRequestPermissionRationale() {
        AlertDialog.Builder   builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.requestp_permission_rationale_dialog_title));
        builder.setMessage(getString(R.string.requestp_permission_rationale_dialog_message));
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });
        builder.setNegativeButton(R.string.dialog_negtive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty result array, which Android gives when the request is interrupted,
                // counts as refused and closes the page. On grant, init is posted to the
                // main-thread Handler to run 10 ms later rather than running inside this callback.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                init();
                            }
                        },
                        10
                    );
                } else {
                    finish();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onFolderClicked(SongFolderModel model) {
        ArrayList<SongFileModel> list = fileMap.get(model.getPath());
        if (list != null) {
            SongFileListFragment fragment = new SongFileListFragment();
            Bundle args = new Bundle();
            args.putString("EXTRA_SN", mCubeSerialNum);
            args.putSerializable("EXTRA_ITEMS", list);
            args.putSerializable("EXTRA_FOLDER", model);
            fragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.addToBackStack(null);
            // Looked up before commit, so this is still the fragment being shown, not the one just
            // added.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
            }
            fragmentTransaction.commit();
        }
    }
}
