/*
 * Tracks cubes found on the network, keeps one ServiceConnection per cube serial, and turns their
 * JSON messages into CubeModel updates and EventBus events. A CubeDiscoveredEvent opens a
 * connection whose listener moves it through three maps (before connect, connected, responded).
 * The first message a connection delivers is treated as a handshake that builds a CubeModel and
 * sends a burst of status queries; later messages go to onDeviceMessageReceived. The model list,
 * the selected cube and the maps are shared by those callbacks and the s* senders, which look up a
 * connected connection by serial and send one command each. register() must be called before
 * discovery events can arrive, and selection and discovery state are posted sticky so late
 * subscribers get the latest value.
 */
package com.talsaro.sugrcube;

import com.talsaro.sugrcube.CubeModel.AudioSyncInfo;
import com.talsaro.sugrcube.CubeModel.MusicFM;
import com.talsaro.sugrcube.CubeModel.Settings;
import com.talsaro.sugrcube.JsonManager.DoubanLoginStatus;
import com.talsaro.sugrcube.JsonManager.JsonResult;
import com.talsaro.sugrcube.event.AlbumEvent;
import com.talsaro.sugrcube.event.AlbumSongListEvent;
import com.talsaro.sugrcube.event.CubeConnectionEvent;
import com.talsaro.sugrcube.event.CubeDiscoveredEvent;
import com.talsaro.sugrcube.event.CubeDiscoveryEvent;
import com.talsaro.sugrcube.event.CubeInfoUpdatedEvent;
import com.talsaro.sugrcube.event.CubeListEvent;
import com.talsaro.sugrcube.event.CubeSelectionEvent;
import com.talsaro.sugrcube.event.CubeSetupEvent;
import com.talsaro.sugrcube.event.CubeTouchEvent;
import com.talsaro.sugrcube.event.CubeUpdatingEvent;
import com.talsaro.sugrcube.event.FirmwareDownloadingProgressEvent;
import com.talsaro.sugrcube.event.LocalSongListEvent;
import com.talsaro.sugrcube.event.NetStatEvent;
import com.talsaro.sugrcube.event.PlayInfoEvent;
import com.talsaro.sugrcube.event.RadioChannelChangedEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubesManager {

    /**
     * Endpoint for the form post made by sCheckFirmwareUpdate; no other method in this class reads
     * it.
     */
    private static final String FIRMWARE_URL = "http://stat.vendor.example/api";

    /**
     * Status codes for changeCubeConnState. The first three each select one of the maps below, and
     * DISCONNECTED removes a serial from all three at once. Any other value is rejected by the
     * default branch.
     */
    private static final int CUBE_CONN_STATE_BEFORE = 0;
    private static final int CUBE_CONN_STATE_CONNECTED = 1;
    private static final int CUBE_CONN_STATE_RESPONDED = 2;
    private static final int CUBE_CONN_STATE_DISCONNECTED = 3;


    private static String TAG = CubesManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; the private constructor keeps construction inside this class.
     */
    private static CubesManager instance = null;
    /**
     * Models of cubes whose first message carried a serial matching their connection.
     * Copy-on-write, so the many iterator loops below walk a snapshot while connection callbacks
     * add or remove cubes, and none of them can hit a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CubeModel> devicesArray = new CopyOnWriteArrayList<>();

    /**
     * Connections that discovery has started but that have not yet reported onConnected, keyed by
     * conn.getSnName(). A serial present here blocks a second connection attempt for the same
     * cube.
     */
    private Map<String, ServiceConnection> mBeforeConnectCubeMap = new ConcurrentHashMap<>();
    /**
     * Connections that reached onConnected. A connection stays here after it responds, because the
     * RESPONDED transition does not remove it, so getConnBySn, which reads only this map, finds
     * both connected and responding cubes.
     */
    private Map<String, ServiceConnection> mConnectedCubeMap = new ConcurrentHashMap<>();
    /**
     * Connections that have delivered at least one message. Its size alone decides whether the
     * discovery event says at least one cube or none.
     */
    private Map<String, ServiceConnection> mRespondedCubeMap = new ConcurrentHashMap<>();


    /**
     * Used only by register and unregister; every post in this class goes through
     * EventBus.getDefault() instead, which is the instance assigned here.
     */
    private EventBus mEventBus;
    /**
     * The selected cube, or null when none is selected. Stage two of onDeviceMessageReceived only
     * handles messages from this cube, or from any cube while it is null.
     */
    private CubeModel currentCube;

    /**
     * init() runs before mEventBus is assigned; that works because init and the methods it calls
     * post through EventBus.getDefault() rather than through the field.
     */
    private CubesManager()
    {
        init();

        mEventBus = EventBus.getDefault();
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance and
     * post the initial sticky events twice.
     */
    public static synchronized CubesManager getInstance()
    {
        if (instance == null)
            instance = new CubesManager();
        return instance;
    }

    public CubeModel getCurrentCube() {
        return currentCube;
    }

    /**
     * Posts a sticky "no selection" event and the current discovery state. On the first call all
     * maps are empty, so the discovery event is EVENT_NONE. Calling it again re-posts both events
     * but leaves currentCube, the model list and the maps untouched, so subscribers may then see
     * "no selection" while a cube is still selected.
     */
    public void init()
    {
        postCubeSelectionEvent(null);
        broadcastCubeDiscoveryEvent();
    }

    /**
     * Subscribes this object so onEvent(CubeDiscoveredEvent) starts receiving events; until this
     * is called, discovered cubes are never connected. unregister reverses it.
     */
    public void register() {
        if (mEventBus != null)
            mEventBus.register(this);
    }

    public void unregister() {
        if (mEventBus != null)
            mEventBus.unregister(this);
    }

    /**
     * Returns a new ArrayList copied from the current contents, so callers can sort or change it
     * without touching the manager's list, and later connects or disconnects do not show up in it.
     */
    public List<CubeModel> getDevicesArray()
    {
        ArrayList<CubeModel> list = new ArrayList<>();
        list.addAll(devicesArray);
        return list;
    }

    /**
     * Moves a connection between the lifecycle maps and returns false when the move is refused,
     * which callers use to detect the first message. Trace for serial A: discovery puts A in the
     * before map; onConnected moves it to connected; the first data adds it to responded and
     * returns true; a second data returns false because A is already responded. Synchronized on
     * this, together with onCubeDiscoveredEvent, so the contains checks and the puts cannot
     * interleave between threads.
     */
    private synchronized boolean changeCubeConnState(ServiceConnection conn, int status) {
        boolean ret = true;

        switch (status) {
            // Removes the serial from all three maps and returns true even when it was in none of
            // them.
            case CUBE_CONN_STATE_DISCONNECTED:
                mRespondedCubeMap.remove(conn.getSnName());
                mConnectedCubeMap.remove(conn.getSnName());
                mBeforeConnectCubeMap.remove(conn.getSnName());
                break;

            case CUBE_CONN_STATE_BEFORE:
                // A serial already at any stage is refused, so a rediscovery of a cube that is
                // connecting or connected does not register a second connection under the same
                // key.
                if (mBeforeConnectCubeMap.containsKey(conn.getSnName()) ||
                        mConnectedCubeMap.containsKey(conn.getSnName()) ||
                        mRespondedCubeMap.containsKey(conn.getSnName())) {
                    ret = false;
                    break;
                }
                mBeforeConnectCubeMap.put(conn.getSnName(), conn);
                break;

            case CUBE_CONN_STATE_CONNECTED:
                // Refused once the serial is connected or has responded. The serial is added to
                // the connected map before it leaves the before map, so
                // isCubeConnectionInLifeCircle stays true throughout the move.
                if (mConnectedCubeMap.containsKey(conn.getSnName()) ||
                        mRespondedCubeMap.containsKey(conn.getSnName())) {
                    ret = false;
                    break;
                }
                mConnectedCubeMap.put(conn.getSnName(), conn);
                mBeforeConnectCubeMap.remove(conn.getSnName());
                break;

            case CUBE_CONN_STATE_RESPONDED:
                // Succeeds only the first time for a serial; until a disconnect clears it, every
                // later call returns false. That is how onDataReceived tells the handshake message
                // from ordinary ones.
                if (mRespondedCubeMap.containsKey(conn.getSnName())) {
                    ret = false;
                    break;
                }
                mRespondedCubeMap.put(conn.getSnName(), conn);
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * True from the moment discovery registers a serial until the DISCONNECTED transition removes
     * it.
     */
    private boolean isCubeConnectionInLifeCircle(String name) {
        return mBeforeConnectCubeMap.containsKey(name) ||
                mConnectedCubeMap.containsKey(name) ||
                mRespondedCubeMap.containsKey(name);
    }

    /**
     * Drives the choice of sticky event in broadcastCubeDiscoveryEvent.
     */
    private boolean isAtLeastOneCubeResponding() {
        return mRespondedCubeMap.size() > 0;
    }

    /**
     * EventBus delivers CubeDiscoveredEvent here by the onEvent method name once register() has
     * run; it forwards to the synchronized handler below.
     */
    public void onEvent(CubeDiscoveredEvent event) {
        onCubeDiscoveredEvent(event);
    }

    /**
     * Opens a connection for a newly discovered cube unless its name is already in a lifecycle
     * map. Being synchronized on the same monitor as changeCubeConnState, two events for the same
     * name cannot both pass the check before the BEFORE entry is stored.
     */
    private synchronized void onCubeDiscoveredEvent(CubeDiscoveredEvent event) {
        if (isCubeConnectionInLifeCircle(event.name)) {    // this cube is already connecting or connected
            return;
        }

        // The maps are keyed by conn.getSnName(); onDeviceConnected later compares that value with
        // the dev_sn field of the first message and closes the connection when they differ.
        ServiceConnection connection = new ServiceConnection(event.name, event.addr, event.port);
        changeCubeConnState(connection, CUBE_CONN_STATE_BEFORE);

        // The listener is attached before start() so the connection's callbacks, which drive all
        // of the state changes, find it in place.
        connection.setConnectionListener(new ServiceConnection.ConnectionListener() {
            @Override
            public void onBeforeConnect(ServiceConnection conn) {

            }

            @Override
            public void onConnected(ServiceConnection conn) {
                changeCubeConnState(conn, CUBE_CONN_STATE_CONNECTED);
            }

            @Override
            public void onDataReceived(ServiceConnection conn, JSONObject data) {
                // The first message of a connection takes the handshake path: the responded map
                // has just grown, so the discovery event is re-posted before the model is built.
                // Every later message is routed to onDeviceMessageReceived.
                if (changeCubeConnState(conn, CUBE_CONN_STATE_RESPONDED)) {
                    broadcastCubeDiscoveryEvent();
                    CubesManager.this.onDeviceConnected(conn, data);
                }
                else {
                    CubesManager.this.onDeviceMessageReceived(conn, data);
                }
            }

            @Override
            public void onDisConnected(ServiceConnection conn) {
                // The order matters: currentCube is cleared first so that selectOneCubeIfPossible,
                // called inside onDeviceDisconnected, sees no selection and picks another cube;
                // the maps are cleared before the discovery event so it counts only live cubes;
                // discovery is restarted last so the same cube can be found again, which the
                // cleared maps now allow.
                DebugUtils.d(TAG, "onDisConnected" + conn.getSnName());
                changeCurrentCube(conn.getSnName());
                changeCubeConnState(conn, CUBE_CONN_STATE_DISCONNECTED);
                CubesManager.this.onDeviceDisconnected(conn);
                broadcastCubeDiscoveryEvent();
                restartDiscoverCube();
            }
        });
        connection.start();
    }

    /**
     * Clears the selection only when the selected cube has the disconnected serial, and returns
     * true in that case; any other selection is kept.
     */
    private boolean changeCurrentCube(String disconnectedCubeSn) {
        boolean hasCurrentCubeChanged = false;

        if (currentCube != null && currentCube.getCubeSerialNumber().equals(disconnectedCubeSn) == true) {
            currentCube = null;
            hasCurrentCubeChanged = true;
        }

        return hasCurrentCubeChanged;
    }

    /**
     * Sticky, so a subscriber registering later still receives whether any cube has responded.
     * EVENT_AT_LEAST_ONE_CUBE is chosen when the responded map is non-empty, EVENT_NONE otherwise.
     */
    private void broadcastCubeDiscoveryEvent() {
        if (isAtLeastOneCubeResponding()) {
            EventBus.getDefault().postSticky(new CubeDiscoveryEvent(CubeDiscoveryEvent.EVENT_AT_LEAST_ONE_CUBE));
        }
        else {
            EventBus.getDefault().postSticky(new CubeDiscoveryEvent(CubeDiscoveryEvent.EVENT_NONE));
        }
    }

    /**
     * Asks the discovery singleton to search again, so a cube that dropped off can produce a new
     * CubeDiscoveredEvent.
     */
    private void restartDiscoverCube() {
        CubeDiscoveryManager.getInstance().startDiscovery();
    }

    /**
     * Handles the first message of a connection, which must carry name and dev_sn. A missing key
     * raises JSONException, caught at the end, and then nothing else happens: no model, no events,
     * and the connection stays in the maps. The queries below are only sent; their callbacks fill
     * in the model later and drive the list and selection events.
     */
    public void onDeviceConnected(final ServiceConnection connection, JSONObject jsonObject)
    {
        try {
            final String name = jsonObject.getString("name");
            final String serialNumber = jsonObject.getString("dev_sn");

            // A serial mismatch closes the connection instead of creating a model; the close is
            // expected to lead to onDisConnected, which clears the maps for that serial.
            if(connection.getSnName().equals(serialNumber)) {
                final CubeModel cubeModel = new CubeModel(name, serialNumber);
                cubeModel.setServiceConnection(connection);

                // CubeConnectionEvent is posted as soon as the serial matches, before any of the
                // queued queries have answered.
                EventBus.getDefault().post(new CubeConnectionEvent(serialNumber));
                DebugUtils.d(TAG, "CubeConnectionEvent" + serialNumber);
                // Sent without a callback, so no reply to it is handled on this path.
                cubeModel.getServiceConnection().sendCommand(JsonManager.encodeRequestSync(), null);

                // The feature list stored here is what hasFeature checks later, for example the
                // firmware check in onCubeBasicInfoFetched and the alarm encoding in
                // sSetAlarmList. It is set only when the parse result is RESULT_OK.
                cubeModel.getServiceConnection().sendCommand(JsonManager.encodeFeatures(), new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        JsonResult r = JsonManager.parseFeaturesResult(jsonObject);
                        if (r.result == JsonResult.RESULT_OK && cubeModel != null) {
                            cubeModel.setFeatures((List<String>)r.obj1);
                        }
                    }

                    @Override
                    public void failureCallback(int errCode) {

                    }
                });

                // Each field of the info reply is read in its own try block, so a malformed field
                // is skipped without losing the ones after it. Fields that are absent leave the
                // model's existing value as it was.
                cubeModel.getServiceConnection().sendCommand(JsonManager.encodeCubeInfo(),
                        new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        String version = null;
                        if (jsonObject.has("firmware_version")) {
                            try {
                                version = jsonObject.getString("firmware_version");
                                cubeModel.setFirmwareVersion(version);
                            } catch (JSONException e) {
                            }
                        }

                        // The upload server address comes from the nested itunes_server object;
                        // both ipaddr and port are read as strings and must both be present for
                        // either to be stored.
                        if (jsonObject.has("itunes_server")) {
                            try {
                                JSONObject itunesServer = jsonObject.getJSONObject("itunes_server");
                                cubeModel.setIpAddr_upload(itunesServer.getString("ipaddr"), itunesServer.getString("port"));
                            }
                            catch (JSONException e) {
                            }
                        }

                        if (jsonObject.has("volume")) {
                            try {
                                cubeModel.setVolume(jsonObject.getInt("volume"));
                            }
                            catch (JSONException e) {
                            }
                        }

                        if (jsonObject.has("poweroff")) {

                            try {
                                JSONObject poweroff = jsonObject.getJSONObject("poweroff");
                                int countdown = poweroff.getInt("timeout");
                                countdown = poweroff.getInt("countdown");

                            }
                            catch (JSONException e) {
                            }
                        }

                        // A ready automatic update marks the model and posts an info-updated event
                        // straight away, ahead of the one posted after all fields are read.
                        if (jsonObject.has("update_stat")) {
                            try {
                                JSONObject obj = jsonObject.getJSONObject("update_stat");
                                String stat = obj.getString("stat");
                                if ("autoupdate_ready".equals(stat)) {
                                    cubeModel.setFirmwareReady(true);
                                    notifyNewFirmware(serialNumber);
                                }
                            }
                            catch (JSONException e) {

                            }
                        }

                        if (jsonObject.has("battery")) {
                            try {
                                int battery = jsonObject.getInt("battery");
                                cubeModel.setBattery(battery);
                            }
                            catch (JSONException e) {
                            }
                        }

                        if (jsonObject.has("charging")) {
                            try {
                                boolean charging = jsonObject.getBoolean("charging");
                                cubeModel.setCharging(charging);
                            }
                            catch (JSONException e) {
                            }
                        }

                        if (jsonObject.has("wifi")) {
                            try {
                                JSONObject wifiObj = jsonObject.getJSONObject("wifi");
                                String ssid = wifiObj.getString("ssid");
                                cubeModel.setWifiSsid(ssid);
                            }
                            catch (JSONException e) {
                            }
                        }

                        // Posted after every field has been applied, then the firmware check may
                        // start; that check reads the feature list as the features reply has left
                        // it by this point.
                        CubesManager.this.postCubeInfoUpdatedEvent(serialNumber);
                        CubesManager.this.onCubeBasicInfoFetched(cubeModel);
                    }

                    @Override
                    public void failureCallback(int errCode) {

                    }
                });

                // Sync pandora login status when device found
                cubeModel.getServiceConnection().sendCommand("{\"op\": \"pandora.stat\"}", new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        // Any non-null status string from the parser counts as logged in; null
                        // counts as logged out.
                        String status = JsonManager.parsePandoraLoginStatus(jsonObject);

                        cubeModel.setPandoraLoggedIn(status != null);
                    }

                    @Override
                    public void failureCallback(int errCode) {

                    }
                });

                // Sync douban login status when device found
                cubeModel.getServiceConnection().sendCommand("{\"op\": \"douban.stat\"}", new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        // Logged in means the parsed email is non-null; the avatar URL is stored
                        // whatever its value, including null.
                        DoubanLoginStatus dls = JsonManager.parseDoubanLoginStatus(jsonObject);

                        cubeModel.setDoubanLoggedIn(dls.email != null);
                        cubeModel.setDoubanAvatarUrl(dls.avatarUrl);
                    }

                    @Override
                    public void failureCallback(int errCode) {

                    }
                });

                // Get audio sync info
                cubeModel.getServiceConnection().sendCommand(JsonManager.encodeGetAudioSyncInfo(),
                        new ServiceConnection.CommandCallback() {
                    @Override
                    public void successCallback(JSONObject jsonObject) {
                        // Three outcomes: RESULT_OK stores the sync info and marks sync as
                        // supported; a failed result with a valid op marks the cube as not
                        // supporting sync; any other failure means the cube supports sync but is
                        // not in a group, so the info is cleared.
                        JsonResult r = JsonManager.parseAudioSyncInfo(jsonObject);

                        if (r.result == JsonResult.RESULT_OK) {
                            AudioSyncInfo info = (AudioSyncInfo)r.obj1;

                            cubeModel.setAudioSyncInfo(info);
                            cubeModel.setAudioSyncSupported(true);
                        }
                        else if (r.isValidOp()) {
                            // not supported
                            cubeModel.setAudioSyncSupported(false);
                        }
                        else {
                            // no sync
                            cubeModel.setAudioSyncInfo(null);
                            cubeModel.setAudioSyncSupported(true);
                        }

                        // The sync role decides which cube selectOneCubeIfPossible prefers, so
                        // selection is re-run once the role is known, and the list is told its
                        // contents changed.
                        CubesManager.this.selectOneCubeIfPossible();
                        CubesManager.this.postCubeListEvent(CubeListEvent.TYPE_CONTENT_CHANGED);
                    }

                    @Override
                    public void failureCallback(int errCode) {

                    }
                });


                // Add the cube only if it is not in the list yet
                boolean found = false;
                // Compares serials rather than model objects, because a reconnect creates a new
                // CubeModel for a serial that may still be listed.
                for(CubeModel cube: devicesArray)
                {
                    if(cube.getCubeSerialNumber()!=null && cube.getCubeSerialNumber().equals(cubeModel.getCubeSerialNumber()))
                    {
                        found = true;
                        break;
                    }
                }

                // Only a serial not yet listed is added, and only then do reselection, the
                // ITEMS_CHANGED list event and CubeSetupEvent follow; a reconnect of a listed
                // serial posts none of these.
                if(!found)
                {
                    devicesArray.add(cubeModel);

                    selectOneCubeIfPossible();

                    postCubeListEvent(CubeListEvent.TYPE_ITEMS_CHANGED);

                    DebugUtils.d(TAG, "CubeSetupEvent" + cubeModel.getCubeSerialNumber());
                    EventBus.getDefault().post(new CubeSetupEvent(cubeModel.getCubeSerialNumber()));
                }
            }
            else {
                DebugUtils.d(TAG, "--SN not matched!!!--");
                connection.close();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Removes the first listed model whose serial matches the dropped connection, then re-runs
     * selection and posts ITEMS_CHANGED. Both follow-up steps run even when no model matched.
     */
    public void onDeviceDisconnected(ServiceConnection connection)
    {
        CubeModel temp = null;

        Iterator<CubeModel> iter = devicesArray.iterator();
        while(iter.hasNext())
        {
            CubeModel cubeModel = iter.next();
            if(cubeModel.getCubeSerialNumber().equals(connection.getSnName()))
            {
                temp = cubeModel;
                break;
            }
        }

        if(temp!=null)
        {
            devicesArray.remove(temp);
        }

        selectOneCubeIfPossible();

        postCubeListEvent(CubeListEvent.TYPE_ITEMS_CHANGED);
    }

    /**
     * Linear search by serial that returns the first match or null; private counterpart of
     * getCubeBySn with the same logic.
     */
    private CubeModel getCubeModelBySn(String sn) {
        CubeModel temp = null;

        Iterator<CubeModel> iter = devicesArray.iterator();
        while(iter.hasNext())
        {
            CubeModel cubeModel = iter.next();
            if(cubeModel.getCubeSerialNumber().equals(sn))
            {
                temp = cubeModel;
                break;
            }
        }

        return temp;
    }

    /**
     * Handles every message after the handshake in two stages. Stage one processes typed events
     * from any cube: setup, rename, network quality and sync role. Stage two runs only for the
     * selected cube, or for any cube while none is selected, and covers play state, firmware
     * progress, device info, album and song changes, button actions and the radio list. Each stage
     * collects flags and posts at most one info-updated and one list event at its end.
     */
    public void onDeviceMessageReceived(ServiceConnection connection, JSONObject jsonObject)
    {
        //Type: event
        if(jsonObject.has("type"))
        {
            // Stage one; a message without a type key skips it entirely but can still reach stage
            // two.
            boolean isCubeInfoChanged = false;
            boolean isCubeListChanged = false;
            String serialNum = connection.getSnName();
            CubeModel cubeModel = getCubeModelBySn(serialNum);

            try {
                // A JSONException anywhere in this block ends stage one early, but flags set
                // before the failure are still acted on just below.
                if(jsonObject.getString("type").equals("event"))
                {
                    //Config stat
                    if(jsonObject.has("config.stat"))
                    {
                        DebugUtils.d(TAG, connection.getSnName() + "CubeSetupEvent------config.stat------");
                        EventBus.getDefault().post(new CubeSetupEvent(serialNum));
                    }

                    // The name is applied only when the cube is listed, yet both events are
                    // flagged either way.
                    if(jsonObject.has("rename"))
                    {
                        String newName = jsonObject.getString("rename");

                        if (cubeModel != null)
                            cubeModel.setCubeName(newName);

                        isCubeInfoChanged = isCubeListChanged = true;
                    }
                    // Net quality changed
                    if (jsonObject.has("audiosync.net_stat")) {
                        // loss, avg_ms and grade must all be integers; if one is missing the
                        // exception ends stage one before NetStatEvent is posted.
                        JSONObject netobj = jsonObject.getJSONObject("audiosync.net_stat");
                        int loss = netobj.getInt("loss");
                        int avg_ms = netobj.getInt("avg_ms");
                        int grade = netobj.getInt("grade");
                        DebugUtils.d(TAG, serialNum + " loss:" + loss + " avg_ms:" + avg_ms + " grade:" + grade);

                        EventBus.getDefault().post(new NetStatEvent(serialNum, loss, avg_ms, grade));
                    }

                    // Audiosync status changed
                    if (jsonObject.has("audiosync.status")) {
                        DebugUtils.d(TAG, serialNum + jsonObject.toString());
                        // The status value is the cube's sync role; "native" means it plays alone,
                        // so its stored sync info is cleared.
                        String role = jsonObject.getString("audiosync.status");

                        if ("native".equals(role)) {
                            // Stop audiosync
                            if (cubeModel != null)
                                cubeModel.setAudioSyncInfo(null);
                        }
                        else {
                            // Playing with server or client
                            try {
                                // Kept in its own try so a missing or malformed info block does
                                // not stop the list-changed flag below from being set; the model
                                // is updated only when parsing succeeds and the cube is listed.
                                JSONObject obj = jsonObject.getJSONObject("audiosync.info");
                                JsonResult r = JsonManager.parseAudioSyncInfo(obj);

                                if (r.result == JsonResult.RESULT_OK && cubeModel != null) {
                                    AudioSyncInfo info = (AudioSyncInfo)r.obj1;

                                    cubeModel.setAudioSyncInfo(info);
                                    cubeModel.setAudioSyncSupported(true);
                                }
                            }
                            catch (JSONException e) {
                            }
                        }
                        // Set for every sync status, native or not, so the list view refreshes the
                        // roles it shows.
                        isCubeListChanged = true;
                    }
                }
            } catch (JSONException e) {
            }

            if (isCubeInfoChanged) {
                postCubeInfoUpdatedEvent(serialNum);
            }
            if (isCubeListChanged) {
                postCubeListEvent(CubeListEvent.TYPE_CONTENT_CHANGED);
            }
        }

        //Sent by the current cube, or any cube if none is selected
        if (currentCube == null || currentCube.getCubeSerialNumber().equals(connection.getSnName())) {
            // A JSONException in stage two prints a stack trace and abandons the rest of the
            // message, including the final info and list events.
            try {
                String serialNum = connection.getSnName();
                if (serialNum != null) {
                    CubeModel cubeModel = getCubeModelBySn(serialNum);

                    // Messages from a serial that has no listed model, for example one whose
                    // handshake failed, are dropped in stage two.
                    if (cubeModel != null) {
                        boolean isCubeInfoChanged = false;
                        boolean isCubeListChanged = false;

                        if(jsonObject.has("type"))
                        {
                            // A sync message carries the full play state; it is posted sticky as
                            // TYPE_SYNC so a screen opened later can still show it.
                            if(jsonObject.getString("type").equals("sync"))
                            {
                                //Audio info
                                if(jsonObject.has("audio.info"))
                                {
                                    JSONObject jsAudioInfo = jsonObject.getJSONObject("audio.info");
                                    PlayStatus playStatus = PlayStatus.parse(jsAudioInfo);

                                    EventBus.getDefault().postSticky(new PlayInfoEvent(serialNum, PlayInfoEvent.TYPE_SYNC, playStatus));

                                    // Once a full sync has been received, the cube is asked to
                                    // start sending incremental events.
                                    sRequestEvent(serialNum, null);
                                }
                            }

                            if(jsonObject.getString("type").equals("event"))
                            {
                                //Muno update_stat message
                                if(jsonObject.has("muno.update_stat"))
                                {
                                    // Firmware update progress from the cube; only the downloading
                                    // and installing states produce events here.
                                    JSONObject jsUpdateStat = jsonObject.getJSONObject("muno.update_stat");

                                    if(jsUpdateStat.has("stat"))
                                    {
                                        String updateStat = jsUpdateStat.getString("stat");

                                        // The progress field is read as a string and parsed, so
                                        // "37" becomes 37 in the progress event; text that is not
                                        // a number throws NumberFormatException, which is
                                        // swallowed, and no event is posted.
                                        if(updateStat.equals("downloading"))
                                        {
                                            //Downloading
                                            if(jsUpdateStat.has("progress"))
                                            {
                                                try
                                                {
                                                    int progress = Integer.parseInt(jsUpdateStat.getString("progress"));
                                                    DebugUtils.d(TAG, "firmware downloading progress:" + Integer.parseInt(jsUpdateStat.getString("progress")));
                                                    EventBus.getDefault().post(new FirmwareDownloadingProgressEvent(serialNum, progress));
                                                }
                                                catch (java.lang.NumberFormatException e) {
                                                }
                                            }
                                        }

                                        if(updateStat.equals("installing"))
                                        {
                                            DebugUtils.d(TAG, "installing");
                                            // Posted once the cube reports it is installing, so
                                            // the UI can show that the cube is updating.
                                            EventBus.getDefault().post(new CubeUpdatingEvent(serialNum));
                                        }
                                    }
                                }

                                //Config stat
                                if(jsonObject.has("config.stat"))
                                {
                                }

                                //Audio info
                                if(jsonObject.has("audio.info"))
                                {
                                    // Same play-state parsing as the sync path, but tagged
                                    // TYPE_EVENT to mark an incremental change; sticky as well, so
                                    // it replaces the previous play state for late subscribers.
                                    JSONObject jsAudioInfo = jsonObject.getJSONObject("audio.info");
                                    PlayStatus playStatus = PlayStatus.parse(jsAudioInfo);
                                    EventBus.getDefault().postSticky(new PlayInfoEvent(serialNum, PlayInfoEvent.TYPE_EVENT, playStatus));
                                }

                                //Muno info
                                if(jsonObject.has("muno.info"))
                                {
                                    // wifi and volume are read without their own try, so a
                                    // malformed value there throws to the outer handler and ends
                                    // stage two; the later subfields each have their own try and
                                    // are skipped one by one.
                                    JSONObject jsMunoInfo = jsonObject.getJSONObject("muno.info");

                                    //Wifi information
                                    if(jsMunoInfo.has("wifi"))
                                    {
                                        JSONObject wifiObject = jsMunoInfo.getJSONObject("wifi");
                                        if(wifiObject.has("ssid"))
                                        {
                                            String ssid = wifiObject.getString("ssid");
                                            cubeModel.setWifiSsid(ssid);
                                        }
                                    }

                                    //Volume
                                    if(jsMunoInfo.has("volume"))
                                    {
                                        int vol = jsMunoInfo.getInt("volume");
                                        cubeModel.setVolume(vol);
                                    }

                                    if(jsMunoInfo.has("poweroff"))
                                    {
                                        try
                                        {
                                            JSONObject poweroff = jsMunoInfo.getJSONObject("poweroff");
                                            int countdown = poweroff.getInt("countdown");
                                            countdown = poweroff.getInt("timeout");
                                        }
                                        catch (JSONException e)
                                        {
                                        }
                                    }

                                    if(jsMunoInfo.has("battery"))
                                    {
                                        try
                                        {
                                            int battery = jsMunoInfo.getInt("battery");
                                            cubeModel.setBattery(battery);
                                        }
                                        catch (JSONException e)
                                        {
                                        }
                                    }

                                    if(jsMunoInfo.has("charging"))
                                    {
                                        try
                                        {
                                            boolean charging = jsMunoInfo.getBoolean("charging");
                                            cubeModel.setCharging(charging);
                                        }
                                        catch (JSONException e)
                                        {
                                        }
                                    }

                                    if(jsMunoInfo.has("update_stat"))
                                    {
                                        try
                                        {
                                            JSONObject obj = jsMunoInfo.getJSONObject("update_stat");
                                            if(obj.has("stat")) {
                                                String stat = obj.getString("stat");
                                                if ("autoupdate_ready".equals(stat)) {
                                                    cubeModel.setFirmwareReady(true);
                                                }
                                            }
                                        }
                                        catch (JSONException e)
                                        {

                                        }
                                    }

                                    // Flagged whenever the info block is present, whichever of its
                                    // subfields were actually applied.
                                    isCubeInfoChanged = true;
                                }

                                //Battery
                                if(jsonObject.has("battery"))
                                {
                                    // Top-level battery and charging fields are accepted as well
                                    // as the copies inside the info block; the flag is set even
                                    // when the value fails to parse.
                                    try
                                    {
                                        int battery = jsonObject.getInt("battery");
                                        cubeModel.setBattery(battery);
                                    }
                                    catch (JSONException e)
                                    {
                                    }
                                    isCubeInfoChanged = true;
                                }

                                //Charging
                                if(jsonObject.has("charging"))
                                {
                                    try
                                    {
                                        boolean charging = jsonObject.getBoolean("charging");
                                        cubeModel.setCharging(charging);
                                    }
                                    catch (JSONException e)
                                    {
                                    }
                                    isCubeInfoChanged = true;
                                }

                                // Unlike stage one, a JSONException here ends the whole stage, and
                                // the model is known to exist.
                                if (jsonObject.has("rename")) {
                                    String newName = jsonObject.getString("rename");
                                    cubeModel.setCubeName(newName);
                                    isCubeInfoChanged = isCubeListChanged = true;
                                }

                                //Actions
                                if(jsonObject.has("action"))
                                {
                                    // Album actions form one if/else chain, so only one of them
                                    // runs; local.add and the touch/next checks are separate ifs
                                    // tested on the same action string.
                                    String action = jsonObject.getString("action");

                                    if(action.equals("local.add"))
                                    {
                                        // A song that fails to parse (null) is neither added nor
                                        // announced.
                                        SongItem songItem = JsonManager.parseLocalSong(jsonObject.getJSONObject("song"));

                                        if(songItem!=null)
                                        {
                                            cubeModel.addLocalSong(songItem);

                                            EventBus.getDefault().post(new LocalSongListEvent());
                                        }
                                    }

                                    if(action.equals("album.add"))
                                    {
                                        if(jsonObject.has("album"))
                                        {
                                            JSONObject albumObj = jsonObject.getJSONObject("album");
                                            AlbumItem album = JsonManager.parseAlbum(albumObj);

                                            if(album!=null)
                                            {
                                                cubeModel.addAlbum(album);
                                                EventBus.getDefault().post(new AlbumEvent());

                                            }
                                        }
                                    } else if(action.equals("album.delete"))
                                    {
                                        // The album key is nested: album_key is an object whose
                                        // key field names the album to remove.
                                        if(jsonObject.has("album_key"))
                                        {
                                            JSONObject obj = jsonObject.getJSONObject("album_key");
                                            String key = obj.getString("key");
                                            cubeModel.removeAlbum(key);
                                            EventBus.getDefault().post(new AlbumEvent());
                                        }
                                    } else if (action.equals("album.rename")) {
                                        if(jsonObject.has("album"))
                                        {
                                            JSONObject albumObj = jsonObject.getJSONObject("album");
                                            String key = albumObj.getString("key");
                                            String name = albumObj.getString("name");
                                            cubeModel.renameAlbum(key, name);
                                            EventBus.getDefault().post(new AlbumEvent());
                                        }
                                    } else if (action.equals("album.add_songs")) {
                                        // Here album_key is a plain string, unlike album.delete;
                                        // the parsed song is passed on without a null check.
                                        String albumKey = jsonObject.getString("album_key");
                                        SongItem songItem = JsonManager.parseLocalSong(jsonObject.getJSONObject("song"));
                                        cubeModel.addAlbumSong(albumKey, songItem);
                                        EventBus.getDefault().post(new AlbumSongListEvent(albumKey));
                                    } else if (action.equals("album.delete_songs")) {
                                        String albumKey = jsonObject.getString("album_key");
                                        String songKey = jsonObject.getString("song_key");
                                        cubeModel.removeAlbumSong(albumKey, songKey);
                                        EventBus.getDefault().post(new AlbumSongListEvent(albumKey));
                                    }

                                    // touch and prev share an if/else; next is tested separately,
                                    // so exactly one of the three events matches any given action.
                                    if(action.equals("touch"))
                                    {
                                        EventBus.getDefault().post(new CubeTouchEvent(CubeTouchEvent.TYPE_TOUCH));
                                    }
                                    else if(action.equals("prev"))
                                    {
                                        EventBus.getDefault().post(new CubeTouchEvent(CubeTouchEvent.TYPE_PREV));
                                    }

                                    if(action.equals("next"))
                                    {
                                        EventBus.getDefault().post(new CubeTouchEvent(CubeTouchEvent.TYPE_NEXT));
                                    }
                                }

                                // The station list normally arrives as an array. When it is an
                                // object instead, getJSONArray throws and the fallback below
                                // treats an empty object as an empty list.
                                if (jsonObject.has("bbcradio.stations_list")) {
                                    try {
                                        JSONArray arr = jsonObject.getJSONArray("bbcradio.stations_list");
                                        List<RadioChannelItem> list = JsonManager.parseRadioChannelList(arr, true);

                                        // Update local radio list
                                        cubeModel.setRadioChannelList(list);

                                        EventBus.getDefault().post(new RadioChannelChangedEvent());
                                    }
                                    catch (JSONException e) {
                                        // Example: a value of {} serialises back to "{}", so the
                                        // cube's list is replaced with an empty one and a change
                                        // event is posted; any other object is ignored without an
                                        // event.
                                        try {
                                            // No items if response contains '{}'
                                            String emptyInd = jsonObject.getJSONObject("bbcradio.stations_list").toString();

                                            if ("{}".equals(emptyInd)) {
                                                cubeModel.setRadioChannelList(new ArrayList<RadioChannelItem>());
                                                EventBus.getDefault().post(new RadioChannelChangedEvent());
                                            }
                                        }
                                        catch (JSONException e1) {
                                        }
                                    }
                                }

                            }
                        }

                        // Posted once per message however many fields changed, so subscribers
                        // refresh once rather than per field.
                        if (isCubeInfoChanged) {
                            postCubeInfoUpdatedEvent(serialNum);
                        }
                        if (isCubeListChanged) {
                            postCubeListEvent(CubeListEvent.TYPE_CONTENT_CHANGED);
                        }
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not sticky, so only subscribers registered at that moment hear which cube changed.
     */
    private void postCubeInfoUpdatedEvent(String cubeSn) {
        EventBus.getDefault().post(new CubeInfoUpdatedEvent(cubeSn));
    }

    /**
     * Sticky, so the last list change stays available; the flag tells ITEMS_CHANGED (added or
     * removed) from CONTENT_CHANGED (fields of listed cubes).
     */
    private void postCubeListEvent(int flag) {
        EventBus.getDefault().postSticky(new CubeListEvent(flag));
    }

    /**
     * Sticky; a null serial means nothing is selected.
     */
    private void postCubeSelectionEvent(String cubeSn) {
        EventBus.getDefault().postSticky(new CubeSelectionEvent(cubeSn));
    }

    /**
     * Cubes that report the autoupdate feature announce new firmware themselves through
     * update_stat, so the server check is only started for cubes without that feature.
     */
    private void onCubeBasicInfoFetched(CubeModel cube) {
        if (cube != null && !cube.hasFeature("autoupdate")) {
            sCheckFirmwareUpdate(cube, null);
        }
    }

    /**
     * Selects the cube with the given serial, returning false when none is listed. A cube in a
     * sync group as a client is not selected itself; the call is repeated with the group id in
     * place of the serial.
     */
    public boolean selectCubeByUser(String cubeSn) {
        CubeModel selectedCube = null;
        String groupId = null;

        Iterator<CubeModel> iter = devicesArray.iterator();
        while(iter.hasNext()) {
            CubeModel cube = iter.next();
            if (cube.getCubeSerialNumber().equals(cubeSn)) {
                AudioSyncInfo asi = cube.getAudioSyncInfo();

                // Example: cube B is a client whose group id is "A"; the retry looks for a listed
                // cube whose serial equals "A" and selects it, returning false when none has that
                // serial.
                if (asi != null && asi.isClient()) {
                    // Select server cube if the selected one is client.
                    groupId = asi.groupId;
                }
                else {
                    selectedCube = cube;
                }
                break;
            }
        }

        boolean selected = false;

        if (groupId != null) {
            selected = selectCubeByUser(groupId);
        }
        else if (selectedCube != null) {
            selectCube(selectedCube);
            selected = true;
        }

        return selected;
    }

    /**
     * Chooses a cube automatically after list or role changes. With an empty list the selection is
     * cleared. With no selection, the first cube that is native (no sync info) or a sync server is
     * chosen, otherwise the first listed cube. A selected client is swapped for its group's server
     * when possible. A selected native or server cube is kept.
     */
    private void selectOneCubeIfPossible() {
        if (devicesArray.size() == 0) {
            selectCube(null);
        }
        else if (currentCube == null) {
            CubeModel cube = null;
            Iterator<CubeModel> iter = devicesArray.iterator();

            while(iter.hasNext()) {
                CubeModel c = iter.next();
                AudioSyncInfo info = c.getAudioSyncInfo();

                // Server or native can be selected
                if (info == null || info.isServer()) {
                    cube = c;
                    break;
                }
            }

            if (cube != null) {
                selectCube(cube);
            }
            else {
                // Every listed cube is a client here, so the first one in list order is taken.
                selectCube(devicesArray.get(0));
            }
        }
        else {
            AudioSyncInfo curInfo = currentCube.getAudioSyncInfo();

            // The client itself is never a candidate here unless its info also reports it as a
            // server.
            if (curInfo != null && curInfo.isClient()) {
                // Current cube is client, use its server cube if possible
                CubeModel server = null;
                CubeModel nativeCube = null;
                String groupId = curInfo.groupId;
                Iterator<CubeModel> iter = devicesArray.iterator();

                while(iter.hasNext()) {
                    CubeModel c = iter.next();
                    AudioSyncInfo info = c.getAudioSyncInfo();

                    // The server is matched by group id equality, and the loop stops at the first
                    // match.
                    if ( info != null && info.isServer()
                            && info.groupId != null && info.groupId.equals(groupId)) {
                        server = c;
                        break;
                    }
                    //Otherwise fall back to a native cube or another server

                    if (info == null || info.isServer()) {
                        nativeCube = c;
                    }
                }

                if (server != null) {
                    selectCube(server);
                }
                else if (nativeCube != null) {
                    selectCube(nativeCube);
                }
            }
        }
    }

    /**
     * Stores the selection, posts the sticky selection event, then requests a full sync from the
     * new cube; its reply passes the stage-two filter because the cube is now current.
     */
    private void selectCube(CubeModel cubeModel) {
        currentCube = cubeModel;

        String cubeSn = null;

        if (currentCube != null)
            cubeSn = currentCube.getCubeSerialNumber();

        postCubeSelectionEvent(cubeSn);

        if(currentCube!=null)
        {
            sRequestSync(currentCube.getCubeSerialNumber(), null);
        }
    }

    /**
     * Public lookup by serial; returns the first listed model with that serial or null.
     */
    public CubeModel getCubeBySn(String serialNum)
    {
        CubeModel cube;

        Iterator<CubeModel> iter = devicesArray.iterator();
        while(iter.hasNext())
        {
            cube = iter.next();
            if(cube.getCubeSerialNumber().equals(serialNum))
            {
                return cube;
            }
        }
        return null;
    }


    /**
     * True when no cube has completed the handshake.
     */
    public boolean isCubeListEmpty()
    {
        return devicesArray.isEmpty();
    }

    /**
     * Reads only the connected map, so senders reach cubes from onConnected until disconnect,
     * including those that have responded; a serial still in the before stage gives null.
     */
    private ServiceConnection getConnBySn(String serial) {
        if (serial != null) {
            return mConnectedCubeMap.get(serial);
        }
        else {
            return null;
        }
    }

    /**
     * Like most senders below, it does nothing when the serial has no connected connection, and
     * the callback is then never invoked.
     */
    public void sNext(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"audio.next\"}", cb);
        }
    }

    /**
     * All token fields go to JsonManager.encodeAlexaToken unchanged, and the encoded string is
     * sent as is.
     */
    public void sAlexaToken(String serial, String accessToken, int expiresIn, String refreshToken,
                            String tokenType, String clientId, String name, String email,
                            String userId, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeAlexaToken(accessToken, expiresIn, refreshToken,
                    tokenType, clientId, name, email, userId), cb);
        }
    }

    /**
     * Skips back on the cube; the reply goes to cb only.
     */
    public void sPrev(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"audio.prev\"}", cb);
        }
    }

    /**
     * Returns what sendCommand reports, or false when there is no connection, so callers can tell
     * a request that was never sent.
     */
    public boolean sGetMunoInfo(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand("{\"op\":\"muno.info\"}", cb);
        }

        return false;
    }

    /**
     * url and md5 are placed between quotes without escaping, so they must not contain quote or
     * backslash characters for the command to stay valid JSON.
     */
    public void sUpdate(String serial, String url, String md5, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"muno.do_update\", \"url\": \"" + url + "\", \"md5\": \"" + md5 + "\"}", cb);
        }
    }

    /**
     * Overload that lets JsonManager build the update command instead of passing a URL and
     * checksum.
     */
    public void sUpdate(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeUpdateFirmware(), cb);
        }
    }

    /**
     * Asks the cube to stop a firmware update that is in progress.
     */
    public void sCancelUpdate(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\":\"muno.cancel_update\"}", cb);
        }
    }

    /**
     * selectCube calls this whenever a cube becomes current; the cube answers with a message of
     * type sync, which stage two handles.
     */
    public void sRequestSync(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"muno.request_sync\"}", cb);
        }
    }

    /**
     * Sent after a sync carrying audio info has been received, so the cube moves on to incremental
     * event messages.
     */
    public void sRequestEvent(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"muno.request_event\"}", cb);
        }
    }

    /**
     * Toggles the repeat mode of local playback on the cube.
     */
    public void sLoop(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"local.toggle_repeat_mode\"}", cb);
        }
    }

    /**
     * The type comes from m.toString(), and autostart is sent as the quoted string "true" or
     * "false", not a JSON boolean.
     */
    public void sType(String serial, MusicFM m, boolean auto, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\":\"radio.change_type\", \"type\": \"" + m.toString() + "\" , \"autostart\":\"" + auto + "\"}", cb);
        }
    }

    /**
     * Toggles between play and pause on the cube.
     */
    public void sTogglePlay(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"audio.play_pause_toggle\"}", cb);
        }
    }

    /**
     * Pauses playback; a separate op from the toggle above.
     */
    public void sPause(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand("{\"op\": \"audio.pause\"}", cb);
        }
    }

    /**
     * Builds the songs array by hand, quoting each id. Example: [3, 7] gives "songs": [ { "id":
     * "3" },{ "id": "7" } ]; an empty list gives an empty array. The last element is written
     * without a trailing comma.
     */
    public void sDelete(String serial, ArrayList<Integer> list, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            // format as Json
            String strs = "";
            for(int i = 0; i < list.size(); i++) {
                if(i == list.size()-1) {
                    strs += "{ \"id\": \"" + list.get(i) + "\" }";
                }else {
                    strs += "{ \"id\": \"" + list.get(i) + "\" },";
                }

            }
            String commandString = "{\"op\": \"local.delete_songs\", \"songs\": [ " + strs + " ] }";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The numeric song id is sent as a quoted string.
     */
    public void sPlay(String serial, int songID, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"audio.play\", \"id\": \"" + songID + "\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Only four of the source types map to a list op; any other value sends nothing and cb is not
     * called.
     */
    public void sGetSongList(String serial, MusicFM rdo, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            switch(rdo) {
                case douban:
                    conn.sendCommand("{\"op\": \"douban.channels_list\"}", cb);
                    break;

                case local:
                    conn.sendCommand("{\"op\":\"local.songs_list\"}", cb);
                    break;

                case pandora:
                    conn.sendCommand("{\"op\":\"pandora.stations_list\"}", cb);
                    break;

                case slumber:
                    conn.sendCommand("{\"op\":\"slumber.songs_list\"}", cb);
                    break;
            } //switch
        }
    }

    //Pandora Thumbs Up
    public void sPandoraLike(String serial, String pandoraSongID, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.rate_like\", \"id\": \"" + pandoraSongID + "\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    //Pandora Thumbs Down
    public void sPandoraBan(String serial, String pandoraSongID, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.rate_ban\", \"id\": \"" + pandoraSongID + "\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The long id is sent as a quoted string.
     */
    public void sPlayPandora(String serial, long id, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.station_choose\", \"id\": \"" + id + "\" }";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Requests the genre list; the reply goes to cb.
     */
    public void sFetchPandoraGenresList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.genres_list\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The genre id is placed between quotes without escaping.
     */
    public void sChoosePandoraGenre(String serial, String id, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.genre_choose\", \"id\": \"" + id + "\" }";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * JSONObject.quote escapes and quotes the user name and password, so quotes or backslashes in
     * them keep the command valid JSON. The command starts empty and only the two handled types
     * fill it in.
     */
    public void sLogin(String serial, MusicFM fm, String un, String pswd, ServiceConnection.CommandCallback cb)
    {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "";
            switch(fm) {
                case douban:
                    commandString = "{\"op\":\"douban.login\", \"username\": " + JSONObject.quote(un) + ", \"password\": " + JSONObject.quote(pswd) + "}";
                    break;
                case pandora:
                    commandString = "{\"op\":\"pandora.login\", \"username\": " + JSONObject.quote(un) + ", \"password\": " + JSONObject.quote(pswd) + "}";
                    break;
            }

            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Bans the current track; no id is sent.
     */
    public void sBanDouban(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"douban.rate_ban\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * heart true sends the like op, false the unlike op, both with the song id quoted.
     */
    public void sHeartDouban(String serial, boolean heart, String songID, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "";

            if (heart) {
                commandString = "{\"op\": \"douban.rate_like\", \"id\": \"" + songID + "\"}";
            }
            else {
                commandString = "{\"op\": \"douban.rate_unlike\", \"id\": \"" + songID + "\"}";
            }

            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The id is inserted without quotes, so it must already be a JSON literal; "12" becomes "id":
     * 12.
     */
    public void sPlayDouban(String serial, String id, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"douban.channel_choose\", \"id\": " + id + " }";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Logs the cube out of that service account.
     */
    public void sDoubanLogout(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {

            String commandString = "{\"op\": \"douban.logout\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Both ids are placed between quotes without escaping.
     */
    public void sChooseLiZhiAudio(String serial, String radioId, String id, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\":\"lizhi.audio_choose\", \"radio_id\": \"" + radioId + "\", \"audio_id\": \"" + id + "\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Login-status query for a cube chosen by serial through the connected map.
     */
    public void fetchPandoraLoginStatus(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.stat\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Overload that goes through the selected cube's own connection instead of the connected map,
     * and does nothing when no cube is selected.
     */
    public void fetchPandoraLoginStatus(ServiceConnection.CommandCallback cb) {
        if (currentCube != null) {
            String commandString = "{\"op\": \"pandora.stat\"}";
            currentCube.getServiceConnection().sendCommand(commandString, cb);
        }
    }

    /**
     * Logs the cube out of that service account.
     */
    public void sPandoraLogout(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"pandora.logout\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The reply goes to cb; the cube may also push a stations list event, which stage two of
     * onDeviceMessageReceived stores on the model.
     */
    public void sGetRadioStationsList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"bbcradio.stations_list\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * The new name is escaped with JSONObject.quote; the model's name is updated when the cube
     * reports a rename event, not here.
     */
    public void sChangeName(String serial, String newName, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"muno.rename\", \"name\": " + JSONObject.quote(newName) + "}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Asks the cube to clear its user data.
     */
    public void sRestoreFactorySettings(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"muno.clear_user_data\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Asks the cube to reboot; its connection is then expected to drop and go through
     * onDisConnected.
     */
    public void sReboot(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"muno.reboot\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Sends the step as the string "+"; sVolumeDown sends "-", and sVolume sends a plain number
     * instead.
     */
    public void sVolumeUp(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"audio.volume\", \"value\": \"+\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    public void sVolumeDown(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"audio.volume\", \"value\": \"-\"}";
            conn.sendCommand(commandString, cb);
        }
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetEqList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand("{\"op\": \"audio.getbass\"}", cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetCurrentEq(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand("{\"op\": \"audio.getcurrbass\"}", cb);
        }

        return false;
    }

    /**
     * The mode string is placed between quotes without escaping.
     */
    public boolean sSetEq(String serial, String mode, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand("{\"op\": \"audio.setbass\", \"mode\": \"" + mode + "\"}", cb);
        }

        return false;
    }

    /**
     * Only posts an info-updated event; the firmware flags are set by its callers before calling
     * it.
     */
    private void notifyNewFirmware(String cubeSn) {
        postCubeInfoUpdatedEvent(cubeSn);
    }

    /**
     * Runs the server check on a new thread, so it does not block the caller and cb is invoked on
     * that thread. It stops early when the model, its firmware version or its serial is null. A
     * 200 reply is parsed as JSON: an empty object means up to date, any key means newer firmware
     * exists and triggers an info-updated event. A non-200 code or unparsable body calls neither
     * callback; an IOException calls failureCallback(-1).
     */
    public void sCheckFirmwareUpdate(final CubeModel cubeModel,
                                     final ServiceConnection.CommandCallback commandCallback) {
        Thread t = new Thread(new Runnable() {
            public void run() {

                if (cubeModel != null) {
                    final String version = cubeModel.getFirmwareVersion();
                    final String SN= cubeModel.getCubeSerialNumber();
                    if(version == null || SN == null)
                        return;
                    HashMap<String,String> map = new HashMap<>();
                    map.put("op", "firmware.check");
                    map.put("version", version);
                    map.put("dev_sn", SN);
                    // Beta firmware is excluded by sending "0".
                    map.put("include_beta", "0");
                    String postData = HttpManager.format(map);
                    String responseBody;
                    try {
                        // No extra headers are sent, and 3000 is passed for both timeout
                        // arguments.
                        HttpManager.PostResult pr = HttpManager.postHttp(FIRMWARE_URL, new HashMap<String, String>(), postData, 3000, 3000);
                        if(pr.responseCode == 200) {
                            responseBody = pr.body;
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);

                                if (cubeModel != null)
                                {
                                    // Example: a body of {} has length 0, so the cube counts as up
                                    // to date; a body with any field counts as outdated.
                                    cubeModel.setIsFirmwareUpToDate(jsonObject.length() == 0);

                                    if(!cubeModel.isFirmwareUpToDate())
                                    {
                                        notifyNewFirmware(SN);
                                    }
                                }
                                if (commandCallback != null) {
                                    commandCallback.successCallback(jsonObject);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    } catch (IOException e) {
                        if (commandCallback != null) {
                            commandCallback.failureCallback(-1);
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * The volume is sent as an unquoted JSON number, unlike the "+" and "-" strings of the step
     * methods.
     */
    public void sVolume(String serial, int volume, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            String commandString = "{\"op\": \"audio.volume\", \"value\": " + volume + "}";
            conn.sendCommand(commandString, cb);

        }
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetAlarmList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetAlarmList(), cb);
        }

        return false;
    }

    public boolean sSetAlarmList(String serial, List<Alarm> list, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);
        // the feature of the cube the alarms are for, whichever cube is selected
        CubeModel cube = getCubeModelBySn(serial);

        // Needs both a connected connection and a listed model for the same serial; whether that
        // cube reports the alarm_clock feature changes how the list is encoded.
        if (conn != null && cube != null) {
            return conn.sendCommand(JsonManager.encodeSetAlarmList(list, cube.hasFeature("alarm_clock")), cb);
        }

        return false;
    }

    /**
     * Asks JsonManager for the date sync command and sends it.
     */
    public boolean sAlarmDateSync(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeAlarmDateSync(), cb);
        }

        return false;
    }

    /**
     * Sends the power-off timeout in minutes to the cube given by serial.
     */
    public void sPowerOffTimeout(String serial, int minutes, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodePowerOffTimeout(minutes), cb);
        }
    }

    /**
     * Overload that goes through the selected cube's own connection and does nothing when no cube
     * is selected.
     */
    public void sPowerOffTimeout(int minutes, ServiceConnection.CommandCallback cb) {
        if (currentCube != null) {
            currentCube.getServiceConnection().sendCommand(JsonManager.encodePowerOffTimeout(minutes), cb);
        }
    }

    // Burn-in tests

    public boolean sBurnInTotalTime(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeBurnInTotalTime(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sBurnInStart(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeBurnInStart(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sBurnInStop(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeBurnInStop(), cb);
        }

        return false;
    }

    /**
     * email and comment are passed to JsonManager.encodePushLog as given.
     */
    public void sPushLog(String serial, String email, String comment, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodePushLog(email, comment), cb);
        }
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sCancelPowerOffTimeout(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeCancelPowerOffTimeout(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sSetPowerOffTimeout(String serial, int minutesToTimeout, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeSetPowerOffTimeout(minutesToTimeout), cb);
        }

        return false;
    }

    /**
     * Same request as the one sent at handshake, but its reply goes only to cb and does not update
     * the model.
     */
    public void sFeatures(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeFeatures(), cb);
        }
    }

    /**
     * Requests release notes; the reply goes to cb.
     */
    public void sFirmwareReleaseNotes(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeReleaseNotes(), cb);
        }
    }

    /**
     * The album list reply goes to cb; later changes arrive as album actions in stage two.
     */
    public void sGetAlbumList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeGetAlbumList(), cb);
        }
    }

    /**
     * The cube is expected to announce the new album with an album.add action, which stage two
     * adds to the model.
     */
    public void sAddAlbum(String serial, String name, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeAddAlbum(name), cb);
        }
    }

    /**
     * Deletes every album whose key is in the set with one command.
     */
    public void sDeleteAlbum(String serial, Set<String> keySet,
                                ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeDeleteAlbums(keySet), cb);
        }
    }

    /**
     * The model is renamed when the cube reports album.rename, not by this call.
     */
    public void sRenameAlbum(String serial, String code, String newName,
                             ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeRenameAlbum(code, newName), cb);
        }
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetAlbumInfo(String serial, String code, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetAlbumInfo(code), cb);
        }

        return false;
    }

    /**
     * Adds all song keys in the set to the album with one command.
     */
    public void sAddSongToAlbum(String serial, String albumKey, Set<String> songKeySet,
                                ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeAddSongToAlbum(albumKey, songKeySet), cb);
        }
    }

    /**
     * Removes all song keys in the set from the album with one command.
     */
    public void sRemoveSongFromAlbum(String serial, String albumKey, Set<String> songKeySet,
                                     ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodeRemoveSongFromAlbum(albumKey, songKeySet), cb);
        }
    }

    /**
     * Plays one song from the given album.
     */
    public void sPlayAlbumSong(String serial, String albumKey, String songKey,
                               ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            conn.sendCommand(JsonManager.encodePlayAlbumSong(albumKey, songKey), cb);
        }
    }

    /**
     * Same query as the handshake, but its reply goes only to cb.
     */
    public boolean sGetAudioSyncInfo(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetAudioSyncInfo(), cb);
        }
        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sStartAudioSync(String serial, AudioSyncInfo info,
                                   ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeStartAudioSync(info), cb);
        }
        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sStopAudioSync(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeStopAudioSync(), cb);
        }
        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sUpdateAudioSync(String serial, int volume,
                                    ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeUpdateAudioSync(volume), cb);
        }
        return false;
    }

    /**
     * Sends the whole channel list in one command.
     */
    public boolean sAddRadioChannels(String serial, List<RadioChannelItem> list,
                                     ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeAddRadioChannel(list), cb);
        }
        return false;
    }

    /**
     * Sends all ids in the set in one command.
     */
    public boolean sRemoveRadioChannels(String serial, Set<Integer> ids,
                                        ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeRemoveRadioChannel(ids), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sChooseRadioStation(String serial, RadioChannelItem item,
                                       ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeChooseRadioStation(item), cb);
        }

        return false;
    }

    /**
     * begin and count page the list and are passed to the encoder unchanged; the same paging
     * applies to the list queries below.
     */
    public boolean sGetLiZhiHotList(String serial, int begin, int count,
                                    ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetLiZhiHotList(begin, count), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetLiZhiPromoteList(String serial, int begin, int count,
                                        ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetLiZhiPromoteList(begin, count), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetLiZhiTagRadioList(String serial, int tagId, int begin, int count,
                                         ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetLiZhiTagRadioList(tagId, begin, count), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetLiZhiAudioList(String serial, String rid, int begin, int count,
                                      ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetLiZhiAudioList(rid, begin, count), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetLiZhiTagList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetLiZhiTagList(), cb);
        }

        return false;
    }

    /**
     * Uses encodeGetCubeInfo, unlike the handshake's encodeCubeInfo, and its reply goes only to
     * cb.
     */
    public boolean sGetCubeInfo(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetCubeInfo(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sSetCubeSettings(String serial, Settings settings,
                                    ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeSetCubeSettings(settings), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sSayHello(String serial, String lang, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeSayHello(lang), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sDebugCmdList(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeDebugCmdList(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sDebugCmd(String serial, int id, boolean state,
                             ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeDebugCmd(id, state), cb);
        }

        return false;
    }

    /**
     * On-demand network quality query; the cube also reports quality through the
     * audiosync.net_stat event in stage one.
     */
    public boolean sGetNetStat(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeNetStat(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sStartAlexa(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeStartAlexa(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sLogoutAlexa(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeLogoutAlexa(), cb);
        }

        return false;
    }

    /**
     * Returns the sendCommand result, or false without a connection.
     */
    public boolean sGetAlexaUserInfo(String serial, ServiceConnection.CommandCallback cb) {
        ServiceConnection conn = getConnBySn(serial);

        if (conn != null) {
            return conn.sendCommand(JsonManager.encodeGetAlexaUserInfo(), cb);
        }

        return false;
    }
}
