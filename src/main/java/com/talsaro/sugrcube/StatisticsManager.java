/*
 * Collects timing events during a twenty-second window and then reports them. start() opens the
 * window and schedules one task on a single-thread scheduler. While the window is open, the record
 * methods keep only the first event for each device serial and event kind, plus the first boot
 * event of each discovery method. When the task runs, it turns the events into one Log per
 * discovered serial with millisecond durations, clears everything, closes the window and posts the
 * logs as JSON with device and network details.
 */
package com.talsaro.sugrcube;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talsaro.sugrcube.tools.DebugUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatisticsManager {
    private final static String TAG = StatisticsManager.class.getSimpleName();
    private static StatisticsManager singleton;

    private ScheduledExecutorService mScheduler;
    /**
     * Maps a serial to its discovery events keyed by mode, so a device found by several methods
     * has one event per method.
     */
    private Map<String,Map<Integer,Event>> mDiscoveryMap;
    /**
     * Maps a serial to its first connection event; mResponseMap does the same for responses.
     */
    private Map<String, Event> mConnectionMap;
    private Map<String, Event> mResponseMap;
    /**
     * Boot events carry no serial and mark when each discovery method started; only the first of
     * each is kept.
     */
    private Event mBroadcastBootEvent;
    private Event mJmDNSBootEvent;
    private Event mUnicastBootEvent;
    /**
     * Volatile so record calls on other threads see the window open or close without taking the
     * lock first.
     */
    private volatile boolean duringPeriod;
    private String mIpv4;
    private String mIpv6;
    private String mNetmask;

    /**
     * One row of the report; every duration is in milliseconds and stays 0 when an event needed to
     * compute it was not recorded.
     */
    public static class Log{
        String sn = "";
        int discoveryModes;
        long broadcastDuration;
        long mDNSDuration;
        long unicastDuration;
        long connDuration;
        long rpsDuration;
    }

    public static class Event{
        public final static int EVENT_DISCOVERY = 0;
        public final static int EVENT_CONNECTION = 1;
        public final static int EVENT_RESPONSE = 2;
        public final static int EVENT_mDNS_BOOT = 3;
        public final static int EVENT_BROADCAST_BOOT = 4;
        public final static int EVENT_UNICAST_BOOT = 5;

        /**
         * The mode values 1, 2 and 4 are bit flags, so all the modes a device was found by can be
         * OR-ed into one int.
         */
        public final static int DISCOVERY_INVALID = -1;
        public final static int DISCOVERY_UNICAST = 1;
        public final static int DISCOVERY_BROADCAST = 2;
        public final static int DISCOVERY_mDNS = 4;
        private String mSn;
        private long mTime;
        private int mEventType;
        private int mDiscoveryMode;

        private Event(String sn, long time, int eventType, int discoveryMode){
            this.mSn = sn;
            this.mTime = time;
            this.mEventType = eventType;
            this.mDiscoveryMode = discoveryMode;
        }

        /**
         * Leaves the serial null, which makes record(Event) treat it as a boot event, and leaves
         * the discovery mode at 0.
         */
        private Event(long time, int eventType){
            this.mTime = time;
            this.mEventType = eventType;
        }

        public String getSn() {
            return mSn;
        }

        public long getTime() {
            return mTime;
        }

        public int getEventType() {
            return mEventType;
        }
        public int getDiscoveryMode(){
            return mDiscoveryMode;
        }

        public static Event getEvent(String sn, long time, int eventType, int discoveryMode){
            return new Event(sn, time, eventType, discoveryMode);
        }

        public static Event getEvent(long time, int eventType){
            return new Event(time, eventType);
        }
    }

    private StatisticsManager(){
        mScheduler = Executors.newScheduledThreadPool(1);
        mDiscoveryMap = new HashMap<>();
        mConnectionMap = new HashMap<>();
        mResponseMap = new HashMap<>();
    }

    public static synchronized StatisticsManager getInstance(){
        if(singleton == null){
            singleton = new StatisticsManager();
        }
        return singleton;
    }

    /**
     * Calling start while a window is already open neither restarts nor extends it.
     */
    public synchronized void start(){
        if(!duringPeriod) {
            duringPeriod = true;
            scheduleTask();
        }
    }

    public void record(String sn, int eventType, int discoveryMode){
        if(duringPeriod) {
            synchronized (StatisticsManager.this) {
                record(Event.getEvent(sn, System.nanoTime(), eventType, discoveryMode));
            }
        }
    }

    /**
     * The timestamp is subtracted against System.nanoTime values of boot events, so it only gives
     * meaningful durations if it comes from the same clock.
     */
    public void record(String sn, int eventType, int discoveryMode, long timestamp){
        if(duringPeriod) {
            synchronized (StatisticsManager.this) {
                record(Event.getEvent(sn, timestamp, eventType, discoveryMode));
            }
        }
    }

    /**
     * Only the three boot types are stored this way; a serial-based type such as EVENT_CONNECTION
     * is dropped, since there is no serial.
     */
    public void record(int eventType){
        if(duringPeriod) {
            synchronized (StatisticsManager.this) {
                record(Event.getEvent(System.nanoTime(), eventType));
            }
        }
    }

    /**
     * Callers hold the lock. The first recorded event per key wins, and later duplicates, such as
     * repeated discoveries of one device by the same method, are ignored.
     */
    private void record(Event event){
        String sn = event.getSn();
        if(sn != null){
            if(event.getEventType() == Event.EVENT_DISCOVERY){
                if(!mDiscoveryMap.containsKey(sn)) {
                    mDiscoveryMap.put(sn, new HashMap<Integer, Event>());
                }
                Map<Integer, Event> map = mDiscoveryMap.get(sn);
                if(!map.containsKey(event.getDiscoveryMode())){
                    map.put(event.getDiscoveryMode(), event);
                }
            } else if(event.getEventType() == Event.EVENT_CONNECTION){
                if(!mConnectionMap.containsKey(sn)) {
                    mConnectionMap.put(sn, event);
                }
            } else if(event.getEventType() == Event.EVENT_RESPONSE){
                if(!mResponseMap.containsKey(sn)) {
                    mResponseMap.put(sn, event);
                }
            }
        } else{
            if(event.getEventType() == Event.EVENT_BROADCAST_BOOT){
                if(mBroadcastBootEvent == null){
                    mBroadcastBootEvent = event;
                }
            } else if(event.getEventType() == Event.EVENT_mDNS_BOOT){
                if(mJmDNSBootEvent == null){
                    mJmDNSBootEvent = event;
                }
            } else if(event.getEventType() == Event.EVENT_UNICAST_BOOT){
                if(mUnicastBootEvent == null) {
                    mUnicastBootEvent = event;
                }
            }
        }
    }

    /**
     * The delay is in milliseconds, so each window lasts 20 seconds.
     */
    private void scheduleTask(){
        int delay = 20000;
        mScheduler.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Snapshot and reset happen under the lock, then the window closes, so a later
                // start() begins from empty maps.
                List<Log> list = statisticAndReset();
                duringPeriod = false;
                // If no device was discovered in the window, nothing is sent.
                if(list != null && list.size() > 0){
                    AppContext app = AppContext.getInstance();
                    JSONObject mobileObj = JsonManager.encodeMobileInfo(app.getMobileBrand(), app.getMobileModel(), app.getOSVersion(), app.getScreenResolution());
                    JSONObject netObj = JsonManager.encodeMobileNetInfo(getIpv4(), getIpv6(), getNetmask());
                    String logStr = JsonManager.encodeSyslog(list, mobileObj, netObj);
                    DebugUtils.d(TAG, logStr);
                    HttpManager.post(logStr, new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            DebugUtils.d(TAG, "");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            DebugUtils.d(TAG, "");
                            // The body is read out on success and closed otherwise, so the
                            // connection is released in both cases.
                            if (response.isSuccessful()) {
                                response.body().string();
                            } else {
                                response.body().close();
                            }
                        }
                    });
                }
                return null;
            }
        },  delay, TimeUnit.MILLISECONDS);

    }

    /**
     * The three network getters return an empty string instead of null, so the encoder always
     * receives a string.
     */
    public String getNetmask() {
        return mNetmask != null ? mNetmask : "";
    }

    public void setNetMask(String netmask) {
        this.mNetmask = netmask;
    }


    public String getIpv4() {
        return mIpv4 != null ? mIpv4 : "";
    }

    public void setIpv4(String ipv4) {
        this.mIpv4 = ipv4;
    }

    public String getIpv6() {
        return mIpv6 != null ? mIpv6 : "";
    }

    public void setIpv6(String ipv6) {
        this.mIpv6 = ipv6;
    }

    /**
     * Holding the lock across both steps means no event can land between building the list and
     * clearing the maps.
     */
    private List<Log> statisticAndReset(){
        synchronized (StatisticsManager.this) {
            List<Log> list = statistic();
            reset();
            return list;
        }
    }

    private void reset(){
        mDiscoveryMap.clear();
        mConnectionMap.clear();
        mResponseMap.clear();
        mBroadcastBootEvent = null;
        mJmDNSBootEvent = null;
        mUnicastBootEvent = null;
    }

    /**
     * Only serials with a discovery event produce a Log, so connection or response events for a
     * device never discovered in the window are dropped.
     */
    private List<Log> statistic(){
        List<Log> list = new ArrayList<>();
        Iterator<Map.Entry<String,Map<Integer,Event>>> iter = mDiscoveryMap.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String,Map<Integer,Event>> entry = iter.next();
            String sn = entry.getKey();
            Log log = statistic(sn);
            if(log != null) {
                list.add(log);
            }
        }
        return list;
    }

    private Log statistic(String sn){
        Log log = null;
        Map<Integer, Event> map = mDiscoveryMap.get(sn);
        Event connEvent = mConnectionMap.get(sn);
        Event responseEvent = mResponseMap.get(sn);
        if(map != null) {
            log = new Log();
            int discoveryModes = 0;
            Event prev = null;
            Iterator< Map.Entry<Integer,Event>> iter = map.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<Integer,Event> entry = iter.next();
                // OR-ing the keys gives the set of modes; for example, unicast 1 and mDNS 4 give
                // 5.
                discoveryModes |= entry.getKey();
                Event event = entry.getValue();
                if(prev == null){
                    prev = event;
                } else{
                    if(prev.getTime() > event.getTime()){
                        prev = event;
                    }
                }
                // durations are measured in nanoseconds and reported in milliseconds
                if(event.getDiscoveryMode() == Event.DISCOVERY_BROADCAST && mBroadcastBootEvent != null){
                    // Example: a broadcast boot at 2,000,000,000 ns and a discovery at
                    // 2,350,000,000 ns give 350 ms, and integer division drops the leftover
                    // nanoseconds.
                    log.broadcastDuration = (event.getTime() - mBroadcastBootEvent.getTime()) / 1000000;
                } else if(event.getDiscoveryMode() == Event.DISCOVERY_mDNS && mJmDNSBootEvent != null){
                    log.mDNSDuration = (event.getTime() - mJmDNSBootEvent.getTime()) / 1000000;
                } else if(event.getDiscoveryMode() == Event.DISCOVERY_UNICAST && mUnicastBootEvent != null){
                    log.unicastDuration = (event.getTime() - mUnicastBootEvent.getTime()) / 1000000;
                }
            }
            log.sn = sn;
            log.discoveryModes = discoveryModes;
            // Connection time is measured from the unicast boot event and response time from the
            // connection, so a response without a connection adds nothing.
            if(connEvent != null){
                if(mUnicastBootEvent != null) {
                    log.connDuration = (connEvent.getTime() - mUnicastBootEvent.getTime()) / 1000000;
                }
                if(responseEvent != null){
                    log.rpsDuration = (responseEvent.getTime() - connEvent.getTime()) / 1000000;
                }
            }
        }
        return log;
    }
}
