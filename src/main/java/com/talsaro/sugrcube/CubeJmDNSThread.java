/*
 * Browses the local network over multicast DNS for services of one fixed type and passes each
 * resolved one to a registered listener. Starting the thread runs run(), which binds a JmDNS
 * instance to the local IPv4 address given to the constructor and registers this object as the
 * service listener. stopMyself() shuts that instance down on a helper thread. The volatile stop
 * flag and instance field are shared between the discovery thread and whoever calls stopMyself(),
 * so a stop requested before run() finishes creating the instance still takes effect. Resolved
 * services go through serviceResolved(), which picks one address, and then onDiscovery(), which
 * logs and forwards.
 */
package com.talsaro.sugrcube;

import android.util.Log;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Discovers cube services on the network
 */
public class CubeJmDNSThread extends Thread implements ServiceListener {

    /**
     * Multicast DNS service type being browsed; JmDNS reports only services of this type to this
     * listener.
     */
    private static final String SERVICE_TYPE = "_chipcloud._tcp.local.";
    private static final String TAG = CubeJmDNSThread.class.getSimpleName();

    private DiscoveryListener mListener;
    private volatile JmDNS mJmDNS;
    private volatile boolean isStopped = false;
    private int mLocalIp;

    /* The interface of device found */
    public interface DiscoveryListener {
        public void onDiscovery(String serviceName, InetAddress address, int port);
    }

    public CubeJmDNSThread(int localIp) {
        mLocalIp = localIp;
    }

    public void setDiscoveryListener(DiscoveryListener l) {
        mListener = l;
    }

    @Override
    public void run() {
        try {
            // BigInteger turns the int into its big-endian two's complement bytes. An exception
            // here or from JmDNS.create is only logged, so the thread ends without browsing.
            InetAddress addr = Inet4Address.getByAddress(BigInteger.valueOf(mLocalIp).toByteArray());
            mJmDNS = JmDNS.create(addr);
            mJmDNS.addServiceListener(SERVICE_TYPE, this);
            // a stop that came before the instance existed shuts it down now
            if (isStopped) {
                stopMyself();
            }
        } catch (UnknownHostException e) {
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    public void stopMyself() {
        // If run() has not created the instance yet, run() shuts it down once it has. Shutdown
        // runs on its own thread so the caller returns at once.
        isStopped = true;
        if (mJmDNS != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The field is read once into a local so a concurrent clear cannot null it
                        // between the check and the calls.
                        JmDNS jmDNS = mJmDNS;
                        if (jmDNS != null) {
                            jmDNS.unregisterAllServices();
                            jmDNS.close();
                        }
                        mJmDNS = null;
                    } catch (IOException e) {

                    }
                }
            }).start();
        }
    }

    private void onDiscovery(String serviceName, InetAddress address, int port) {
        DebugUtils.d(TAG, "onJmDNSDiscovery:" + serviceName + " " + address.toString() + ":" + port);
        if (mListener != null) {
            mListener.onDiscovery(serviceName, address, port);
        }
    }

    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {
    }

    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {
    }

    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
        ServiceInfo info = serviceEvent.getInfo();
        String name = info.getName();
        InetAddress ip = null;

        // The first IPv4 address wins, and the first IPv6 address is the fallback; a service with
        // neither gets no callback.
        if (info.getInet4Addresses().length > 0) {
            Inet4Address[] addresses = info.getInet4Addresses();
            if (addresses.length > 0) {
                ip = addresses[0];
            }
        } else {
            Inet6Address[] addresses = info.getInet6Addresses();
            if (addresses.length > 0) {
                ip = addresses[0];
            }
        }

        int port = info.getPort();

        if (ip != null) {
            onDiscovery(name, ip, port);
        }
    }
}
