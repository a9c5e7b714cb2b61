/*
 * Lists the ringtones of one cube, lets the user pick one and returns the chosen SongItem to the
 * calling activity under EXTRA_SELECTED. The list starts with a fixed default entry, followed by
 * the cube's cached local songs from CubesManager. Each onResume asks the cube for its local song
 * list and stores the reply in the CubeModel. A handler on the UI thread then rebuilds the list
 * from that model and marks the selected song again by its MD5. The menu opens the import pages
 * for the same cube.
 */
package com.talsaro.sugrcube;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RingtoneSelectionPage extends BasePage implements AdapterView.OnItemClickListener{
    private static final String TAG = RingtoneSelectionPage.class.getSimpleName();
    public static final String EXTRA_SELECTED = "EXTRA_SELECTED";
    private RingtoneListAdapter mAdapter;
    private ListView mListView;
    private List<SongItem> mItems;
    private MyHandler mHandler;
    /**
     * MD5 of the selected song, first taken from the launching intent and then from the last tap;
     * the selected row is marked again from it after every reload.
     */
    private String mMD5;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_selection_page);
        getWindow().setBackgroundDrawable(null);

        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.ringtone_selection_page_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //获取当前选择的歌曲
        mMD5 = getIntent().getStringExtra(EXTRA_SELECTED);
        //初始化ListView
        mListView = (ListView)findViewById(R.id.list_view);
        //初始化 List
        mItems = new ArrayList<>();

        //将默认铃声加入列表
        mItems.add(new SongItem(-1,"Marimba(Default)"));
        //获取当前 Cube 信息
        CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
        // When CubesManager has no cube for mCubeSn, only the default entry is shown; the refresh
        // request and loadSongList also skip that case.
        if(cubeModel != null){
            mItems.addAll(cubeModel.getLocalSongList());
        }
        //为 ListView 添加适配器
        mAdapter = new RingtoneListAdapter(this,mItems);
        mListView.setAdapter(mAdapter);
        //添加监听器
        mListView.setOnItemClickListener(this);

        // Created on the UI thread, so its messages are handled there. It exists before onResume
        // first sends the request whose reply posts to it.
        mHandler = new MyHandler(this);

        // Sticky registration also delivers the last sticky event posted before registering; it is
        // undone in onDestroy.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is fetched again each time the page returns to the
        // foreground, such as after an import page closes.
        sendCommandsGetSongsList();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //获取歌曲列表
    private void sendCommandsGetSongsList() {
        if(CubesManager.getInstance().getCubeBySn(mCubeSn) != null){
            CubesManager.getInstance().sGetSongList(mCubeSn, CubeModel.MusicFM.local, new ServiceConnection.CommandCallback() {
                @Override
                public void successCallback(JSONObject response) {
                    // Runs on the connection's reader thread, not the UI thread, so refilling the
                    // adapter's list and the view update are handed to mHandler.
                    ArrayList<SongItem> list = JsonManager.parseLocalSongList(response);
                    if(list != null){
                        // The model is written on the reader thread and read back in loadSongList
                        // on the UI thread. A null parse result leaves both the model and the list
                        // unchanged.
                        updateCubeModel(list);
                        mHandler.sendEmptyMessage(MyHandler.MSG_UPDATE_LISTVIEW);
                    }
                }

                @Override
                public void failureCallback(int errorCode) {

                }
            });
        }
    }

    private void updateCubeModel(ArrayList<SongItem> list){
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if(cube != null){
            cube.setLocalSongList(list);
        }
    }

    private void loadSongList(){
        CubeModel cube = CubesManager.getInstance().getCubeBySn(mCubeSn);
        if(cube != null){
            if(mItems != null){
                // Refills mItems in place rather than replacing it, and puts the default entry
                // back first so it stays at position 0.
                mItems.clear();
                mItems.add(new SongItem(-1,"Marimba(Default)"));
                mItems.addAll(cube.getLocalSongList());
            }
        }
    }

    private void updateListView(){
        if(mAdapter != null){
            // Re-applies the selection (passed in EXTRA_SELECTED, or the last tapped) after a reload.
            mAdapter.select(mMD5);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_song,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.import_from_phone:
                Intent intent = new Intent(this,SongImportPage.class);
                CubeModel cubeModel = CubesManager.getInstance().getCubeBySn(mCubeSn);
                // Importing from the phone needs the cube's serial number plus its upload IP and
                // port. If any of them is missing, nothing starts and returning true consumes the
                // event. If the cube is unknown, the item falls through to the superclass without
                // starting anything.
                if(cubeModel != null){
                    String sn = cubeModel.getCubeSerialNumber();
                    String ip = cubeModel.getIpAddr_upload();
                    String port = cubeModel.getIpAddrPort_upload();
                    if(sn != null && ip != null && port != null){
                        intent.putExtra("EXTRA_SN",sn);
                        intent.putExtra("EXTRA_IP",ip);
                        intent.putExtra("EXTRA_PORT",port);
                        startActivity(intent);
                    }else{
                        return true;
                    }
                }
                break;

            case R.id.import_from_pc:
                Intent intent2 = new Intent(this,PCTransferPage.class);
                intent2.putExtra("EXTRA_CUBE_SN",mCubeSn);
                startActivity(intent2);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ListView Click事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mItems != null){
            SongItem songItem = mItems.get(position);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECTED,songItem);
            // The result is set on every tap and replaces the previous one. The page stays open,
            // so the caller gets the last tapped song when the user goes back.
            setResult(RESULT_OK,intent);
            mMD5 = songItem.getMD5();
            mAdapter.select(mMD5);
            mAdapter.notifyDataSetChanged();
        }
    }

    private static class MyHandler extends Handler{
        public static final int MSG_UPDATE_LISTVIEW = 0;
        /**
         * A weak reference keeps a pending message from holding a destroyed page in memory; if the
         * page has been collected, the message is dropped.
         */
        private WeakReference<RingtoneSelectionPage> mRingtoneSelectionPage;

        MyHandler(RingtoneSelectionPage ringtoneSelectionPage){
            this.mRingtoneSelectionPage = new WeakReference<RingtoneSelectionPage>(ringtoneSelectionPage);
        }
        @Override
        public void handleMessage(Message msg) {
            RingtoneSelectionPage p = mRingtoneSelectionPage.get();
            if(p != null){
                switch (msg.what){
                    case MSG_UPDATE_LISTVIEW:
                        // The list is rebuilt from the model first, so the selection is applied
                        // and the view notified against the new items.
                        p.loadSongList();
                        p.updateListView();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
