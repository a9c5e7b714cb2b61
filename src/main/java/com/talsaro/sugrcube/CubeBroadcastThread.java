/*
 * Finds cubes on the local network by sending a fixed UDP request to a given address, such as the
 * subnet broadcast address, on DISCOVERY_PORT and parsing replies. run() loops in rounds of about
 * TIMEOUT_MS: each round sends one request, waits for one reply, reports a valid reply's dev_sn
 * through the listener, then sleeps away the rest of the round. The loop ends when mCnt runs out
 * or stopMyself sets isStop, and the listener hears when the run starts and, from finally, when it
 * ends. getBroadcastAddr derives the broadcast address from DHCP data.
 */
package com.talsaro.sugrcube;

import android.net.DhcpInfo;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class CubeBroadcastThread extends Thread {
    private static final String TAG = CubeBroadcastThread.class.getSimpleName();

    private static final int DISCOVERY_PORT = 33123;
    private static final int DEFAULT_CUBE_PORT = 8964;
    private static final int TIMEOUT_MS = 500;
    private static final byte[] BROADCAST_DATA =
            new byte[] {-34, -83, -66, -17, // 0xdeadbeef

                    16, 0};

    /**
     * In seconds; doubled into a round count because each round lasts about half a second.
     */
    public static final int DEFAULT_DISCOVERY_DURATION = 30;

    private DiscoveryListener mListener;
    private InetAddress mAddr;
    private boolean isQuitWhenCubeFound;

    /**
     * Volatile because stopMyself writes it from another thread while run reads it every round.
     */
    private volatile boolean isStop = false;
    /**
     * Round budget; run pre-decrements it, so a value of 60 allows 59 rounds.
     */
    private int mCnt;

    public CubeBroadcastThread(InetAddress addr, boolean quitWhenCubeFound) {
        mAddr = addr;
        isQuitWhenCubeFound = quitWhenCubeFound;
        // 60 rounds of about 500 ms, roughly 30 seconds.
        mCnt = 60;
    }

    public CubeBroadcastThread(InetAddress addr, boolean quitWhenCubeFound, int discoveryDurationInSec) {
        this(addr, quitWhenCubeFound);
        mCnt = discoveryDurationInSec * 2;
    }

    public void setDiscovererListener(DiscoveryListener listener) {
        mListener = listener;
    }

    public interface DiscoveryListener {
        void onDiscoveryStarted(CubeBroadcastThread cubeBroadcastThread);
        void onDiscovery(String sn, InetAddress addr, int cubePort);
        void onDiscoveryFinished(CubeBroadcastThread cubeBroadcastThread);
    }

    @Override
    public void run() {
        long compensation = 0;
        DatagramSocket socket = null;

        try {
            if (mListener != null) {
                mListener.onDiscoveryStarted(this);
            }

            // Created unbound so SO_REUSEADDR can be set before binding to DISCOVERY_PORT, letting
            // other sockets share the port.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            socket.setBroadcast(true);
            // The 500 ms receive timeout sets the length of a round when no reply comes.
            socket.setSoTimeout(TIMEOUT_MS);

            while (!isStop) {
                if (--mCnt <= 0) {
                    break;
                }

                sendRequest(socket);
                // The result is the part of the round not spent waiting; sleeping it keeps sends
                // about TIMEOUT_MS apart. Example: a reply after 120 ms leads to a 380 ms sleep.
                compensation = receiveResponse(socket);
                if (compensation > 0) {
                    try {
                        Thread.sleep(compensation);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "udp socekt expception:" + e.toString());
        } finally {
            // Runs on every exit path, including socket errors, so a started run is followed by a
            // finished call.
            if (mListener != null) {
                mListener.onDiscoveryFinished(this);
            }

            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Takes effect at the next loop check, so the thread can finish its current round; a reply
     * parsed after this is not reported.
     */
    public void stopMyself() {
        isStop = true;
    }

    private void onBroadcastResponse(InetAddress addr, String devSn) {
        Log.d(TAG, "onBroadcastDiscovery:" + devSn + " " + addr.toString());
        if (mListener != null) {
            // Replies carry no port, so every discovery reports DEFAULT_CUBE_PORT.
            mListener.onDiscovery(devSn, addr, DEFAULT_CUBE_PORT);
        }
    }

    private static DatagramPacket getBroadcastPacket(InetAddress host) {
        return new DatagramPacket(BROADCAST_DATA, BROADCAST_DATA.length, host, DISCOVERY_PORT);
    }

    private void sendRequest(DatagramSocket socket)
            throws IOException {
        DatagramPacket pkt = getBroadcastPacket(mAddr);
        socket.send(pkt);
    }

    public static InetAddress getBroadcastAddr(DhcpInfo dhcp) {
        try {
            if (dhcp == null) {
                return InetAddress.getByName("255.255.255.255");
            }

            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];

            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }

            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /**
     * Waits for one reply and returns the milliseconds left in the round: 0 on timeout, since the
     * wait already used the whole round, otherwise TIMEOUT_MS minus the receive time, whether or
     * not the reply parsed or held valid JSON.
     */
    private long receiveResponse(DatagramSocket socket) throws IOException {
        byte recvBuf[] = new byte[1024];
        long elapseInMill = 0;

        try {
            long t1 = System.nanoTime();
            DatagramPacket recvPkt = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(recvPkt);
            long t2 = System.nanoTime();

            // Nanoseconds to whole milliseconds, truncating: 120.9 ms counts as 120.
            elapseInMill = (t2 - t1) / (1000 * 1000);

            // Each header field is a 4-byte little-endian int, and each step checks that bytes
            // remain past the current offset before reading further.
            byte recvData[] = recvPkt.getData();
            int offset = 0;

            // parse magic
            if (4 < recvPkt.getLength()
                    && bytesToInt(recvData, offset) == 0xdeadbeef) {

                offset += 4;

                if (8 < recvPkt.getLength()
                        && bytesToInt(recvData, offset) == 4097) {

                    offset += 4;

                    // parse build no
                    if (12 < recvPkt.getLength()) {
                        int buildNo = bytesToInt(recvData, offset);

                        offset += 4;

                        // parse name
                        if (16 < recvPkt.getLength()) {
                            int len = bytesToInt(recvData, offset);
                            offset += 4;

                            // The name is a length-prefixed UTF-8 string; the bounds check rejects
                            // negative lengths and lengths running past the packet.
                            if (len >= 0 && len < recvPkt.getLength() - offset) {
                                String name = new String(recvData, offset, len, "UTF-8");
                                offset += len;

                                // parse dev_sn
                                if (offset + 4 < recvPkt.getLength()) {
                                    len = bytesToInt(recvData, offset);
                                    offset += 4;

                                    // The last field is a length-prefixed UTF-8 JSON text.
                                    if (len >= 0 && len <= recvPkt.getLength() - offset) {
                                        String data = new String(recvData, offset, len, "UTF-8");

                                        JSONObject jsonData = new JSONObject(data);

                                        if (jsonData.has("name")) {
                                        }

                                        // Only a dev_sn key produces a discovery; after stopMyself
                                        // the reply is dropped but the round still ends normally.
                                        if (jsonData.has("dev_sn")) {
                                            if (!isStop) {
                                                String sn = jsonData.getString("dev_sn");
                                                onBroadcastResponse(recvPkt.getAddress(), sn);
                                            }

                                            return TIMEOUT_MS - elapseInMill;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "SocketTimeoutException");

            return 0;
        } catch (JSONException e) {
            return TIMEOUT_MS - elapseInMill;
        }

        return TIMEOUT_MS - elapseInMill;
    }

    /**
     * Little-endian: b[off] is the low byte. Example: bytes 05 00 00 00 give 5, and 00 01 00 00
     * give 256.
     */
    private static int bytesToInt(byte[] b, int off) {
        return ((b[off + 3] & 0xFF) << 24) |
                ((b[off + 2] & 0xFF) << 16) |
                ((b[off + 1] & 0xFF) << 8) |
                ((b[off] & 0xFF));
    }
}
