/*
 * Singleton that runs cube discovery over three channels at once: CubeBroadcastThread,
 * CubeJmDNSThread and a unicast scan of hosts derived from the device's address, and only while
 * Wi-Fi is connected. Every found cube, from any channel, is posted as a CubeDiscoveredEvent on
 * the EventBus and recorded with StatisticsManager under that channel. Only the broadcast thread
 * drives the sticky start and done events and the isDiscovering flag, and its callbacks act only
 * when they come from the current thread. Each startDiscovery stops the current threads and builds
 * new ones.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talsaro.sugrcube.event.CubeDiscoveredEvent;
import com.talsaro.sugrcube.event.CubeDiscoveryEvent;
import com.talsaro.sugrcube.tools.DebugUtils;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.util.List;

public class CubeDiscoveryManager {
    private static final String TAG = CubeDiscoveryManager.class.getSimpleName();
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static CubeDiscoveryManager singleton;
    /**
     * The current broadcast thread; its listener compares against this field, so callbacks from a
     * replaced thread are ignored.
     */
    private CubeBroadcastThread mCubeBroadcastThread;
    private CubeJmDNSThread mCubeJmDNSThread;
    /**
     * Set and cleared by the current broadcast thread's callbacks, which run on that thread, and
     * cleared by startDiscovery when Wi-Fi is off.
     */
    private boolean isDiscovering = false;

    private CubeDiscoveryManager() {
    }

    public static synchronized CubeDiscoveryManager getInstance() {
        if (singleton == null) {
            singleton = new CubeDiscoveryManager();
        }
        return singleton;
    }

    public void startDiscovery() {
        // Defaults to 30 s.
        startDiscovery(CubeBroadcastThread.DEFAULT_DISCOVERY_DURATION);
    }

    /**
     * Synchronized so concurrent starts cannot interleave stopping old threads with creating new
     * ones. A second call restarts discovery. Without Wi-Fi, it returns after stopping the old
     * threads, and a discovery they were running is reported finished.
     */
    public synchronized void startDiscovery(int durationInSec) {
        DebugUtils.d(TAG, "startDiscovery from:" + System.nanoTime() / (1000 * 1000));
        // Called before the Wi-Fi check, so it runs even when no discovery follows.
        StatisticsManager.getInstance().start();

        // stop old discovery first
        stopDiscovery();

        if (isWifiConnected() == false) {
            if (isDiscovering) {
                isDiscovering = false;
                // Needed because the replaced thread's own finished callback no longer matches
                // mCubeBroadcastThread and is ignored; without this post, subscribers would be
                // left holding a sticky start event.
                EventBus.getDefault().postSticky(new CubeDiscoveryEvent(CubeDiscoveryEvent.EVENT_SEARCH_DONE));
            }
            return;
        }

        WifiManager wifi = (WifiManager) AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);

        // broadcast
        if (mCubeBroadcastThread == null) {
            // stopDiscovery has just nulled the field, so a new broadcast thread is built on every
            // call, aimed at the broadcast address from the DHCP data.
            DhcpInfo dhcp = wifi.getDhcpInfo();
            InetAddress addr = CubeBroadcastThread.getBroadcastAddr(dhcp);
            mCubeBroadcastThread = new CubeBroadcastThread(addr, false, durationInSec);
            mCubeBroadcastThread.setDiscovererListener(new CubeBroadcastThread.DiscoveryListener() {
                @Override
                public void onDiscovery(String sn, InetAddress addr, int cubePort) {
                    broadcastNewDiscovery(sn, addr, cubePort);

                    StatisticsManager.getInstance().record(sn, StatisticsManager.Event.EVENT_DISCOVERY, StatisticsManager.Event.DISCOVERY_BROADCAST);
                }

                @Override
                public void onDiscoveryStarted(CubeBroadcastThread cubeBroadcastThread) {
                    // The field is assigned before start(), so the new thread passes this check.
                    if (cubeBroadcastThread == mCubeBroadcastThread) {
                        isDiscovering = true;
                        EventBus.getDefault().postSticky(new CubeDiscoveryEvent(CubeDiscoveryEvent.EVENT_SEARCH_START));
                    }
                }

                @Override
                public void onDiscoveryFinished(CubeBroadcastThread cubeBroadcastThread) {
                    // A thread replaced by a later startDiscovery fails this check, so its finish
                    // does not end the new search.
                    if (cubeBroadcastThread == mCubeBroadcastThread) {
                        isDiscovering = false;
                        EventBus.getDefault().postSticky(new CubeDiscoveryEvent(CubeDiscoveryEvent.EVENT_SEARCH_DONE));
                    }
                }
            });

            Thread.State state = mCubeBroadcastThread.getState();
            // A freshly built thread is NEW here, so start() is called exactly once on it.
            if (state == Thread.State.NEW) {
                mCubeBroadcastThread.start();
                StatisticsManager.getInstance().record(StatisticsManager.Event.EVENT_BROADCAST_BOOT);
            }
        }

        if (mCubeJmDNSThread == null) {
            WifiInfo info = wifi.getConnectionInfo();
            // The Wi-Fi IP int is passed to CubeJmDNSThread as it comes from WifiInfo.
            int ip = info.getIpAddress();
            mCubeJmDNSThread = new CubeJmDNSThread(ip);
            mCubeJmDNSThread.setDiscoveryListener(new CubeJmDNSThread.DiscoveryListener() {
                @Override
                public void onDiscovery(String sn, InetAddress addr, int cubePort) {
                    DebugUtils.d(TAG, "onDiscovery by jmdns:" + addr.toString());
                    broadcastNewDiscovery(sn, addr, cubePort);

                    StatisticsManager.getInstance().record(sn, StatisticsManager.Event.EVENT_DISCOVERY, StatisticsManager.Event.DISCOVERY_mDNS);
                }
            });

            Thread.State state = mCubeJmDNSThread.getState();
            if (state == Thread.State.NEW) {
                mCubeJmDNSThread.start();
                StatisticsManager.getInstance().record(StatisticsManager.Event.EVENT_mDNS_BOOT);
            }
        }

        // unicast
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // The host list is derived from the device's own DHCP address; a null or empty list skips
        // the unicast scan and its statistics record.
        List<String> hostList = CubeUnicastScanThread.getHosts(dhcp.ipAddress);
        if (hostList != null && hostList.size() > 0) {
            CubeUnicastScanThread.startScan(hostList, durationInSec, new CubeUnicastScanThread.DiscoveryListener() {
                @Override
                public void onDiscovery(String sn, InetAddress addr, int cubePort) {
                    DebugUtils.d(TAG, "onDiscovery by unicast: " + sn + " " + addr.toString());
                    broadcastNewDiscovery(sn, addr, cubePort);

                    StatisticsManager.getInstance().record(sn, StatisticsManager.Event.EVENT_DISCOVERY, StatisticsManager.Event.DISCOVERY_UNICAST);
                }
            });

            StatisticsManager.getInstance().record(StatisticsManager.Event.EVENT_UNICAST_BOOT);
        }

        DebugUtils.d(TAG, "startDiscovery to:" + System.nanoTime() / (1000 * 1000));
    }

    /**
     * Only signals the threads and drops the references; it does not wait, so old threads may
     * still call their listeners after it returns.
     */
    private void stopDiscovery() {
        if (mCubeBroadcastThread != null) {
            mCubeBroadcastThread.stopMyself();
            mCubeBroadcastThread = null;
        }
        if (mCubeJmDNSThread != null) {
            mCubeJmDNSThread.stopMyself();
            mCubeJmDNSThread = null;
        }
    }

    /**
     * Posted as a normal, non-sticky event, so only subscribers registered at that moment see it;
     * the same cube may be posted by several channels and in several rounds.
     */
    private void broadcastNewDiscovery(String sn, InetAddress addr, int cubePort) {
        EventBus.getDefault().post(new CubeDiscoveredEvent(sn, addr, cubePort));
    }

    private static boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Checks the Wi-Fi network's own state rather than the active network.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo.isConnected();
    }

    public boolean isDiscovering() {
        return isDiscovering;
    }
}
