/*
 * Scans the device's music library into per-directory song lists and uploads chosen songs one at a
 * time to a cube over HTTP, reporting progress through EventBus. Managers are kept per cube serial
 * number in a static map: init creates one, which runs loadSongModels once, and getInstance looks
 * it up. addTask and its folder and all variants put songs on a waiting queue, scheduleTask moves
 * them into a one-slot progressing queue, and excecuteOneTask sends each song as a multipart POST.
 * The OkHttp callback ends in onTaskFailed or onTaskSuccessful, which free the slot and start the
 * next song; state changes post FILE_CHANGED and, when a folder's counts change, FOLDER_CHANGED.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.event.UploadingEvent;
import com.talsaro.sugrcube.okhttp.extension.CountingFileRequestBody;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class SongImportManager {
    private static final String TAG = SongImportManager.class.getSimpleName();

    /**
     * This is the capacity of the progressing queue and the limit scheduleTask checks. With 1, a
     * second song starts only after the first upload's callback has freed the slot.
     */
    private static final int COCURRENT_TASK_NUMBER = 1;

    /**
     * Return codes of addTask: OK when the song was queued, WAITING or IN_PROGRESSING when it
     * already sits in that queue, and FULL when the waiting queue refuses it.
     */
    public static final int ADD_TASK_RESULT_OK = 0;
    public static final int ADD_TASK_RESULT_WAITING = 1;
    public static final int ADD_TASK_RESULT_IN_PROGRESSING = 2;
    public static final int ADD_TASK_RESULT_FULL = 3;
    public static final int ADD_TASK_RESULT_UPLOADED_BEFORE = 4;

    private static SongImportManager singleton;
    private Context mContext;
    /**
     * Songs grouped by their parent directory path. The same path keys mFolderMap, so one string
     * finds both a folder model and its song list.
     */
    private Map<String, ArrayList<SongFileModel>> fileMap = new HashMap<>();
    private Map<String, SongFolderModel> mFolderMap = new HashMap<>();
    /**
     * Folders in the order the media cursor first reached them; loadSongModels fills it once, when
     * the manager is built.
     */
    private ArrayList<SongFolderModel> mFolderList = new ArrayList<>();
    /**
     * Holds songs accepted by addTask that have not started yet. It is built without a capacity,
     * so LinkedBlockingQueue bounds it at Integer.MAX_VALUE.
     */
    private LinkedBlockingQueue<SongFileModel> mWaitingTaskQueue = new LinkedBlockingQueue<>();
    /**
     * Holds started songs, at most COCURRENT_TASK_NUMBER of them. A song stays here until its
     * callback reaches onTaskFailed or onTaskSuccessful, or until cancelAllTask drains the queue.
     */
    private LinkedBlockingQueue<SongFileModel> mProgressingTaskQueue = new LinkedBlockingQueue<>(COCURRENT_TASK_NUMBER);
    /**
     * Maps each started song to its live OkHttp call so a cancel can reach it; the entry is
     * removed when the task ends or is cancelled.
     */
    private Map<SongFileModel, Call> mCallMap = new HashMap<>();
    private String mCubeSerialNum;
    private String mIp;
    private String mPort;

    /**
     * One client is shared by the managers of all cubes.
     */
    private static OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * Holds one manager per cube serial number.
     */
    private static Map<String, SongImportManager> mManagerMap = new HashMap<>();

    /**
     * Creates the manager for a serial number on first use. Later calls for the same number keep
     * its song lists and queues, and only change the address that getUrl builds for uploads
     * started afterwards.
     */
    public static void init(Context context, String sn, String ip, String port) {
        if (mManagerMap.get(sn) == null) {
            SongImportManager manager = new SongImportManager(context, sn, ip, port);
            mManagerMap.put(sn, manager);
        } else {
            mManagerMap.get(sn).setIpAndPort(ip, port);
        }
    }

    /**
     * Returns null for a serial number that has not been passed to init.
     */
    public static SongImportManager getInstance(String sn) {
        return mManagerMap.get(sn);
    }

    @Deprecated
    private static synchronized SongImportManager getInstance(Context context) {
        if (singleton == null)
            singleton = new SongImportManager(context);
        return singleton;
    }

    @Deprecated
    private SongImportManager(Context context) {
        mContext = context;
        loadSongModels();
    }

    /**
     * Scans the music library at once, so a manager's song and folder lists reflect the library as
     * it was when the manager was first created.
     */
    private SongImportManager(Context context, String cubeSerialNum, String ip, String port) {
        mContext = context;
        mCubeSerialNum = cubeSerialNum;
        mIp = ip;
        mPort = port;

        loadSongModels();
    }

    public void setIpAndPort(String ip, String port) {
        mIp = ip;
        mPort = port;
    }

    /**
     * Posts a FILE_CHANGED event, then recounts only the given folder, which posts a
     * FOLDER_CHANGED event only if the folder's state changed.
     */
    private void notifyDataChanged(String folderPath) {
        EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FILE_CHANGED, mCubeSerialNum));
        // update single folder
        onFolderProgressChanged(folderPath);
    }

    /**
     * Posts FILE_CHANGED every time, then recounts the song's own folder, which adds
     * FOLDER_CHANGED only if that folder's counts or progressing flag changed.
     */
    private void notifyDataChanged(SongFileModel songFileModel) {
        EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FILE_CHANGED, mCubeSerialNum));
        // update single folder
        onFolderProgressChanged(songFileModel);
    }

    /**
     * Posts both events unconditionally, for changes that can touch every folder at once.
     */
    private void notifyDataChanged() {
        EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FILE_CHANGED, mCubeSerialNum));
        EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FOLDER_CHANGED, mCubeSerialNum));
    }

    /**
     * Reads every audio row of the external MediaStore and keeps the rows flagged as music that
     * pass SongFileFilter. It groups them by parent directory into fileMap, mFolderMap and
     * mFolderList, then stores each folder's song count. For example, a song at
     * /storage/Music/a.mp3 goes into the list keyed /storage/Music and into a folder model named
     * Music.
     */
    private void loadSongModels() {
        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().
                    query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

            Set<SongFolderModel> folderSet = new LinkedHashSet<>();

            SongFileFilter fileFilter = new SongFileFilter();

            // Walks the rows until isAfterLast. An empty cursor is already after the last row, so
            // no folders are made.
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                int isMusicIndex = cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
                // Rows without an IS_MUSIC column, or with 0 in it, are skipped.
                if (isMusicIndex != -1) {
                    int rawValue = cur.getInt(isMusicIndex);
                    boolean isMusic = rawValue != 0;

                    if (isMusic) {
                        int pathColIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                        String path = cur.getString(pathColIndex);
                        File file = new File(path);
                        if(fileFilter.accept(file)) {
                            String directoryPath = file.getParent();
                            // A file with no parent path has no folder to go in, so it is left
                            // out.
                            if (directoryPath != null) {
                                String directoryName = new File(directoryPath).getName();
                                int titleColIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                                String title = null;
                                if (titleColIndex != -1) {
                                    title = cur.getString(titleColIndex);
                                }
                                if (title == null) {
                                    title = file.getName();
                                }
                                int sizeColIndex = cur.getColumnIndex(MediaStore.Audio.Media.SIZE);
                                int size = cur.getInt(sizeColIndex);
                                int artistColIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                                String artist = cur.getString(artistColIndex);
                                int albumColIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                                String album = cur.getString(albumColIndex);
                                SongFileModel song =
                                    new SongFileModel.Builder(path, file.getName())
                                                     .artist(artist)
                                                     .album(album)
                                                     .size(size)
                                                     .directory(directoryPath)
                                                     .build();
                                // A directory gets its list with its first song; later songs in it
                                // are appended in cursor order.
                                if (fileMap.get(directoryPath) == null) {
                                    ArrayList<SongFileModel> list = new ArrayList<>();
                                    fileMap.put(directoryPath, list);
                                }
                                fileMap.get(directoryPath).add(song);
                                // The folder model is made once per directory, and the
                                // LinkedHashSet keeps the order in which directories first
                                // appeared.
                                if (!mFolderMap.containsKey(directoryPath)) {
                                    SongFolderModel songFolderModel = new SongFolderModel(directoryName, directoryPath);
                                    mFolderMap.put(directoryPath, songFolderModel);
                                    folderSet.add(songFolderModel);
                                }
                            }
                        }
                    }
                }
                cur.moveToNext();
            }
            mFolderList.addAll(folderSet);

            // set songs count
            Iterator<SongFolderModel> iter = mFolderList.iterator();
            // Counts are set only after the whole scan, so each folder gets the full number of its
            // songs.
            while(iter.hasNext()) {
                SongFolderModel songFolderModel = iter.next();
                if (fileMap.get(songFolderModel.getPath()) != null) {
                    int size = fileMap.get(songFolderModel.getPath()).size();
                    songFolderModel.setContainingFiles(size);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Returns the manager's own list rather than a copy, so holders of it see the same folder
     * objects whose state this manager updates.
     */
    public ArrayList<SongFolderModel> getFolderList() {
        return mFolderList;
    }

    public Map<String, ArrayList<SongFileModel>> getFileMap() {
        return fileMap;
    }

    /**
     * Synchronized together with the cancel methods and the task callbacks, because all of them
     * change the two queues. A song already waiting or progressing is left as it is and only
     * reported. Otherwise, including a failed or canceled song, it is queued as STATE_WAITING, its
     * folder is recounted, and scheduleTask may start it at once.
     */
    public synchronized int addTask(SongFileModel songFileModel) {
        if (songFileModel.getState() == SongFileModel.STATE_DONE) {
        }

        int result = 0;
        if (!mWaitingTaskQueue.contains(songFileModel)) {
            if (mProgressingTaskQueue.contains(songFileModel)) {
                result = ADD_TASK_RESULT_IN_PROGRESSING;
            } else {
                // offer fails only when the queue is at capacity, and that case gives
                // ADD_TASK_RESULT_FULL.
                boolean offered = mWaitingTaskQueue.offer(songFileModel);
                if (!offered) {
                    result = ADD_TASK_RESULT_FULL;
                } else {
                    songFileModel.setState(SongFileModel.STATE_WAITING);
                    // The waiting state is posted before scheduleTask runs, so listeners see it
                    // even when the song starts right away.
                    notifyDataChanged(songFileModel);
                    scheduleTask();
                    result = ADD_TASK_RESULT_OK;
                }
            }
        } else {
            result = ADD_TASK_RESULT_WAITING;
        }
        return result;
    }

    /**
     * Queues every song of the folder through addTask, each call taking the lock and posting its
     * own events. Songs already queued keep their place, and an unknown folder path does nothing.
     */
    public void addFolderTask(SongFolderModel model) {
        ArrayList<SongFileModel> array = fileMap.get(model.getPath());
        if (array != null) {
            Iterator<SongFileModel> iter = array.iterator();
            while (iter.hasNext()) {
                SongFileModel songFileModel = iter.next();
                addTask(songFileModel);
            }
        }
    }

    /**
     * Goes through the folders in mFolderList order, so songs reach the waiting queue folder by
     * folder, in scan order.
     */
    public void addAllTask() {
        Iterator<SongFolderModel> iter = mFolderList.iterator();
        while (iter.hasNext()) {
            SongFolderModel folderModel = iter.next();
            addFolderTask(folderModel);
        }
    }

    /**
     * Moves songs from the waiting queue into free progressing slots and starts each one. Callers
     * hold the manager lock, since addTask, onTaskFailed and onTaskSuccessful are synchronized.
     * When excecuteOneTask throws, it takes the song back out of the progressing queue, so the
     * loop goes on to the next waiting song instead of stopping.
     */
    private void scheduleTask() {
        while (!mWaitingTaskQueue.isEmpty() &&
               mProgressingTaskQueue.size() < COCURRENT_TASK_NUMBER) {

            final SongFileModel song = mWaitingTaskQueue.poll();
            if (song != null) {
                if (mProgressingTaskQueue.offer(song)) {
                    excecuteOneTask(song);
                }
            }
        }
    }

    /**
     * Returns true when the song was found waiting, or progressing with a live call. A waiting
     * song is removed and its folder notified here. For a progressing song only the call is
     * cancelled; the song stays in the progressing queue until the callback reaches onTaskFailed,
     * which frees the slot, starts the next song and posts the change.
     */
    public synchronized boolean cancelTask(SongFileModel songFileModel) {
        boolean canceled = false;
        boolean removed = mWaitingTaskQueue.remove(songFileModel);
        if (removed) {
            songFileModel.setState(SongFileModel.STATE_CANCELED);
            canceled = true;
            notifyDataChanged(songFileModel);
        } else {
            // onTaskFailed keeps STATE_CANCELED when OkHttp reports this cancelled call, so it is
            // not shown as failed.
            if (mProgressingTaskQueue.contains(songFileModel)) {
                Call call = mCallMap.get(songFileModel);
                if (call != null) {
                    // The state is set before cancel, so the callback's handlers and
                    // onTaskProgressChanged already see STATE_CANCELED when they run.
                    songFileModel.setState(SongFileModel.STATE_CANCELED);
                    canceled = true;
                    call.cancel();
                    mCallMap.remove(songFileModel);
                }
            }
        }
        return canceled;
    }

    /**
     * Cancels the folder's unfinished songs the same way cancelTask does, but posts one
     * notification for the whole folder at the end instead of one per song. Done songs are skipped
     * so they keep STATE_DONE.
     */
    public synchronized void cancelFolderTask(String folderPath) {
        ArrayList<SongFileModel> list = fileMap.get(folderPath);
        if (list != null) {
            Iterator<SongFileModel> iter = list.iterator();
            while (iter.hasNext()) {
                SongFileModel songFileModel = iter.next();
                if (songFileModel.getState() == SongFileModel.STATE_DONE) {
                    continue;
                }

                boolean removed = mWaitingTaskQueue.remove(songFileModel);
                if (removed) {
                    songFileModel.setState(SongFileModel.STATE_CANCELED);
                }
                if (mProgressingTaskQueue.contains(songFileModel)) {
                    Call call = mCallMap.get(songFileModel);
                    if (call != null) {
                        songFileModel.setState(SongFileModel.STATE_CANCELED);
                        call.cancel();
                        mCallMap.remove(songFileModel);
                    }
                }
            }
            notifyDataChanged(folderPath);
        }
    }

    /**
     * Empties both queues: progressing songs with a live call are cancelled, and waiting ones are
     * marked canceled. Because the progressing queue is drained here, a cancelled call's later
     * onTaskFailed has nothing to remove. Its scheduleTask then finds the waiting queue empty
     * unless songs were added since.
     */
    public synchronized void cancelAllTask() {
        while(!mProgressingTaskQueue.isEmpty()) {
            SongFileModel songFileModel = mProgressingTaskQueue.poll();
            if (songFileModel != null) {
                Call call = mCallMap.get(songFileModel);
                if (call != null) {
                    songFileModel.setState(SongFileModel.STATE_CANCELED);
                    call.cancel();
                    mCallMap.remove(songFileModel);
                }
            }
        }
        while(!mWaitingTaskQueue.isEmpty()) {
            SongFileModel songFileModel = mWaitingTaskQueue.poll();
            if (songFileModel != null) {
                songFileModel.setState(SongFileModel.STATE_CANCELED);
            }
        }
        // Recounts every folder without posting per-folder events; notifyDataChanged then posts
        // FILE_CHANGED and FOLDER_CHANGED once each.
        onFolderProgressChanged();
        notifyDataChanged();
    }

    /**
     * Built from the current mIp and mPort, so setIpAndPort affects only requests built
     * afterwards.
     */
    private String getUrl() {
        return "http://" + mIp + ":" + mPort + "/upload";
    }

    /**
     * Sends one song as a multipart form POST on OkHttp's queue and returns at once; the result
     * arrives in the callback. Returns true once the call is enqueued, and false when building or
     * enqueueing threw, in which case the song is already marked failed and out of the progressing
     * queue.
     */
    private boolean excecuteOneTask(final SongFileModel songFileModel) {
        boolean success = true;

        try {
            File file = new File(songFileModel.getPath());
            String fileName = file.getName();
            // The form field name and the filename in the part header are both the song file's own
            // name, for example name="a.mp3"; filename="a.mp3".
            String contentDisposition = "form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"";

            // Wraps the file so the upload reports bytes sent and the total through transferred,
            // which feeds onTaskProgressChanged.
            CountingFileRequestBody countingFileRequestBody =
                new CountingFileRequestBody(file, "application/octet-stream", new CountingFileRequestBody.ProgressListener() {
                    @Override
                    public void transferred(long num, long total) {
                        onTaskProgressChanged(songFileModel, num, total);
                    }
                });

            RequestBody requestBody =
                new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(
                        Headers.of("Content-Disposition", contentDisposition),
                        countingFileRequestBody)
                    .build();
            Request request = new Request.Builder()
                    .url(getUrl())
                    .post(requestBody)
                    .build();

            // Runs on an OkHttp thread. onTaskFailed and onTaskSuccessful are synchronized, so
            // they wait until the manager lock is free.
            Callback callback = new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    DebugUtils.d(TAG, "onFailure" + e.toString());
                    onTaskFailed(songFileModel);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    DebugUtils.d(TAG, "onResponse" + response.code());
                    if (response.isSuccessful()) {
                        response.body().close();
                    }

                    // Only status 200 counts as uploaded; any other code fails the song, 201 and
                    // 204 included.
                    if (response.code() == 200) {
                        onTaskSuccessful(songFileModel);
                    } else {
                        onTaskFailed(songFileModel);
                    }
                }
            };

            Call call = mOkHttpClient.newCall(request);
            // Recorded before the call runs, so its callback finds and removes it.
            mCallMap.put(songFileModel, call);
            call.enqueue(callback);

        } catch (Exception e) {
            // A request that cannot be built or enqueued fails the song at once, so it leaves the
            // progressing queue and the next waiting song can start.
            mCallMap.remove(songFileModel);
            songFileModel.setState(SongFileModel.STATE_FAILED);
            mProgressingTaskQueue.remove(songFileModel);
            notifyDataChanged(songFileModel);
            success = false;
        }

        return success;
    }

    /**
     * STATE_CANCELED is kept so that a user cancel is not shown as a failure.
     */
    private synchronized void onTaskFailed(SongFileModel songFileModel) {
        // The call is dropped from the map first, so a later cancel finds no call for this song.
        mCallMap.remove(songFileModel);
        if (songFileModel.getState() != SongFileModel.STATE_CANCELED) {
            songFileModel.setState(SongFileModel.STATE_FAILED);
        }
        // The song leaves the progressing queue before scheduleTask runs; otherwise scheduleTask
        // would see the slot taken and start nothing.
        mProgressingTaskQueue.remove(songFileModel);
        scheduleTask();
        notifyDataChanged(songFileModel);
    }

    /**
     * Ends an upload that got status 200: it marks the song done, frees its progressing slot
     * before scheduling the next waiting song, and then posts the change.
     */
    private synchronized void onTaskSuccessful(SongFileModel songFileModel) {
        mCallMap.remove(songFileModel);
        songFileModel.setState(SongFileModel.STATE_DONE);
        mProgressingTaskQueue.remove(songFileModel);
        scheduleTask();
        notifyDataChanged(songFileModel);
    }

    /**
     * Runs from the upload's progress listener, outside the manager lock. Multiplying by 100
     * before dividing keeps the integer result: 2500 of 10000 bytes gives 250000 / 10000 = 25,
     * whereas 2500 / 10000 would already be 0. A cancelled song ignores late progress, so its
     * shown progress stays where it was.
     */
    private void onTaskProgressChanged(SongFileModel songFileModel, long bytesWritten, long bytesTotal) {
        if (songFileModel.getState() != SongFileModel.STATE_CANCELED) {
            long percentage = 100 * bytesWritten / bytesTotal;
            int progress = (int) percentage;
            songFileModel.setProgress(progress);
            notifyDataChanged(songFileModel);
        }
    }

    /**
     * Recounts folders with the rules below and stores the counts through setState without posting
     * events; cancelAllTask posts them afterwards.
     */
    private void onFolderProgressChanged() {
        Iterator<SongFolderModel> fIter = mFolderList.iterator();
        while (fIter.hasNext()) {
            SongFolderModel songFolderModel = fIter.next();

            List<SongFileModel> list = fileMap.get(songFolderModel.getPath());
            if (list == null) {
                break;
            }

            boolean isProgressing = false;
            Iterator<SongFileModel> iter = list.iterator();

            int uploadedCount = 0;
            int fileCount = 0;
            while (iter.hasNext()) {
                SongFileModel model = iter.next();
                // Waiting, progressing, done and failed songs count toward fileCount, and waiting
                // or progressing ones mark the folder as progressing. Other states, canceled among
                // them, are left out. For example, songs done, done, failed, waiting and canceled
                // give uploaded 2, fileCount 4 and progressing true.
                switch (model.getState()) {
                    case SongFileModel.STATE_WAITING:
                        isProgressing = true;
                        fileCount ++;
                        break;
                    case SongFileModel.STATE_PROGRESSING:
                        isProgressing = true;
                        fileCount ++;
                        break;
                    case SongFileModel.STATE_DONE:
                        uploadedCount ++;
                        fileCount ++;
                        break;
                    case SongFileModel.STATE_FAILED:
                        fileCount ++;
                        break;
                    default:
                        break;
                }
            }

            songFolderModel.setState(uploadedCount, fileCount, isProgressing);
        }
    }

    /**
     * Recounts one folder with the same rules as above and posts a FOLDER_CHANGED event only when setState
     * reports a change.
     */
    private void onFolderProgressChanged(String directory) {
        SongFolderModel songFolderModel = mFolderMap.get(directory);
        if (songFolderModel == null) {
            return;
        }

        List<SongFileModel> list = fileMap.get(directory);
        if (list == null) {
            return;
        }
        boolean isProgressing = false;
        Iterator<SongFileModel> iter = list.iterator();

        int uploadedCount = 0;
        int fileCount = 0;
        while (iter.hasNext()) {
            SongFileModel model = iter.next();
            switch (model.getState()) {
                case SongFileModel.STATE_WAITING:
                    isProgressing = true;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_PROGRESSING:
                    isProgressing = true;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_DONE:
                    uploadedCount ++;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_FAILED:
                    fileCount ++;
                    break;
                default:
                    break;
            }
        }

        boolean changed = songFolderModel.setState(uploadedCount, fileCount, isProgressing);
        if (changed) {
            EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FOLDER_CHANGED, mCubeSerialNum));
        }
    }

    /**
     * Finds the folder through the song's directory, the same parent path that loadSongModels used
     * as the map key. A song with no directory, or from an unknown folder, changes nothing.
     */
    private void onFolderProgressChanged(SongFileModel songFileModel) {
        String directory = songFileModel.getDirectory();
        if (directory == null) {
            return;
        }
        SongFolderModel songFolderModel = mFolderMap.get(directory);
        if (songFolderModel == null) {
            return;
        }

        List<SongFileModel> list = fileMap.get(directory);
        if (list == null) {
            return;
        }
        boolean isProgressing = false;
        Iterator<SongFileModel> iter = list.iterator();

        int uploadedCount = 0;
        int fileCount = 0;
        while (iter.hasNext()) {
            SongFileModel model = iter.next();
            switch (model.getState()) {
                case SongFileModel.STATE_WAITING:
                    isProgressing = true;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_PROGRESSING:
                    isProgressing = true;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_DONE:
                    uploadedCount ++;
                    fileCount ++;
                    break;
                case SongFileModel.STATE_FAILED:
                    fileCount ++;
                    break;
                default:
                    break;
            }
        }

        boolean changed = songFolderModel.setState(uploadedCount, fileCount, isProgressing);
        if (changed) {
            EventBus.getDefault().post(new UploadingEvent(UploadingEvent.FOLDER_CHANGED, mCubeSerialNum));
        }
    }

    /**
     * Pending-upload totals: the number of songs not yet done and the sum of their sizes in bytes.
     */
    public static class Statistics {
        public long total;
        public long bytes;
    }

    /**
     * Adds up makeSatistics over every folder in fileMap. It never returns null and gives zeros
     * when no songs were found.
     */
    public Statistics makeStatisticsOfAll() {
        long total = 0;
        long bytes = 0;
        Iterator<Map.Entry<String, ArrayList<SongFileModel>>> entryIter = fileMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, ArrayList<SongFileModel>> entry = entryIter.next();
            ArrayList<SongFileModel> list = entry.getValue();
            if (list != null) {
                Statistics s = makeSatistics(list);
                if (s != null) {
                    total += s.total;
                    bytes += s.bytes;
                }
            }
        }

        Statistics s = new Statistics();
        s.total = total;
        s.bytes = bytes;
        return s;
    }

    /**
     * Returns null rather than zeros for a folder path that fileMap does not know.
     */
    public Statistics makeStatisticsOfOneFolder(String folderPath) {
        ArrayList<SongFileModel> list = fileMap.get(folderPath);
        return (list != null ? makeSatistics(list) : null);
    }

    /**
     * Counts every song whose state is not STATE_DONE. For example, pending sizes 2000 and 4000 and one
     * uploaded song give total 2 and bytes 6000.
     */
    private Statistics makeSatistics(List<SongFileModel> list) {
        long total = 0;
        long bytes = 0;

        Iterator<SongFileModel> iter = list.iterator();
        while (iter.hasNext()) {
            SongFileModel songFileModel = iter.next();
            if (songFileModel.getState() != SongFileModel.STATE_DONE) {
                total ++;
                bytes += songFileModel.getSize();
            }
        }

        Statistics s = new Statistics();
        s.total = total;
        s.bytes = bytes;
        return s;
    }
}
