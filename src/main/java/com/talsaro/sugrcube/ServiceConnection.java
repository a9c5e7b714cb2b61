/*
 * Runs one TCP connection to a cube on its own thread: run() connects, reports progress to a
 * ConnectionListener, then reads framed packets until the socket fails. sendCommand, called from
 * other threads, writes a framed command tagged with a free sequence number and records a Session
 * for it. The reader matches each reply frame to its Session by that number, joins fragmented
 * payloads, parses the JSON and hands it to the command's callback. Frames with op 2 are pushes
 * passed to the listener's onDataReceived. A read or write IOException closes the socket and
 * reports onDisConnected.
 */
package com.talsaro.sugrcube;

import android.os.Build;
import android.os.StrictMode;

import com.talsaro.sugrcube.tools.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnection extends Thread {

    private static final String TAG = ServiceConnection.class.getSimpleName();
    private static final String UTF_8 = "UTF-8";

    public interface CommandCallback {
        void successCallback(JSONObject response);
        void failureCallback(int errorCode);
    }
    public interface ConnectionListener {
        void onBeforeConnect(ServiceConnection connection);
        void onConnected(ServiceConnection connection);
        void onDataReceived(ServiceConnection connection, JSONObject data);
        void onDisConnected(ServiceConnection connection);
    }

    /**
     * Set this before start() so that onBeforeConnect and onConnected reach it; it is read from
     * both the reader thread and senders' threads.
     */
    private ConnectionListener connectionListener;

    private String mName;
    private InetAddress mAddr;
    private int mPort;
    /**
     * Null until run() creates it, so sendCommand needs the thread to have started and connected
     * first.
     */
    private Socket socket;
    /**
     * Outstanding commands, keyed by sequence number. An entry stays here until its reply has been
     * parsed. Synchronized, as callers' threads add entries while the reader thread removes them.
     */
    private Map<Integer, Session> sessions;
    /**
     * Set when a write fails; the read loop checks it before each frame.
     */
    private boolean isSocketBroken = false;

    public ServiceConnection(String name, InetAddress addr, int port) {
        sessions = Collections.synchronizedMap(new HashMap<Integer, Session>());
        mName = name;
        mAddr = addr;
        mPort = port;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public String getSnName() {
        return mName;
    }

    @Override
    public void run() {
        try {
            if (this.connectionListener != null) {
                this.connectionListener.onBeforeConnect(this);
            }
            // TCP_NODELAY sends each small command frame at once instead of holding it back to
            // batch it.
            socket = new Socket();
            socket.setTcpNoDelay(true);
            if(mAddr instanceof Inet6Address){
                // bind the IPv6 address to the wlan0/eth0 interface
                NetworkInterface networkInterfaceTemp = null;
                Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                if(interfaceEnumeration != null){
                    while(interfaceEnumeration.hasMoreElements()){
                        NetworkInterface temp = interfaceEnumeration.nextElement();
                        if(temp.getDisplayName().equals("wlan0") || temp.getDisplayName().equals("eth0")){
                            networkInterfaceTemp = temp;
                            break;
                        }
                    }
                }
                Inet6Address srcAddr = (Inet6Address)mAddr;
                // Rebuilds the address with the found interface as its scope; if neither wlan0 nor
                // eth0 exists, the scope stays null.
                Inet6Address destAddr = Inet6Address.getByAddress(srcAddr.getHostName(),srcAddr.getAddress(),networkInterfaceTemp);
                SocketAddress sa = new InetSocketAddress(destAddr, mPort);
                // Waits at most 5000 ms to connect; a timeout throws an IOException, which ends in
                // onSocketBroken.
                socket.connect(sa, 5000);
            }else{
                SocketAddress sa = new InetSocketAddress(mAddr, mPort);
                socket.connect(sa, 5000);
            }


            DebugUtils.d(TAG,"socket connected" + socket.toString() + mName);
            if (this.connectionListener != null) {
                this.connectionListener.onConnected(this);
            }

            ReadPacketCallback callback = new ReadPacketCallback() {
                @Override
                public void onSessionPacketReceived(Session session, String json) {
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        if (session.commandCallback != null)
                            session.commandCallback.successCallback(data);
                        // The entry is removed only after the callback returns, which frees its
                        // sequence number. If the JSON doesn't parse, no callback runs and the
                        // entry stays, so that number stays taken.
                        sessions.remove(session.sequence);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onPushPacketReceived(String json) {
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        if (connectionListener != null) {
                            connectionListener.onDataReceived(ServiceConnection.this, data);
                        }
                    } catch (JSONException e) {

                    }
                }
            };
            // Blocks for the life of the connection. On the exception path the disconnect is
            // reported below; if isSocketBroken ends the loop, run simply returns.
            _readloop(socket.getInputStream(), callback);
        } catch (IOException e) {
            DebugUtils.d(TAG,"socket connect or read exception " + e.toString() + mName);
            onSocketBroken();
        }
    }

    public boolean sendCommand(String command, CommandCallback callback) {
        boolean success = true;
        // Relaxes StrictMode for the calling thread, so this network write is allowed even on the
        // UI thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        OutputStream outputStream;
        try {
            outputStream = socket.getOutputStream();
            int seq = -1;
            Session session = new Session();
            // Takes the lowest free sequence number in 0..2047, so at most 2048 commands can await
            // replies. When all are taken, the callback gets -1, nothing is written and false is
            // returned. The search and the put are one step, so two callers never take the same
            // number.
            synchronized (sessions) {
                for (int i = 0; i < 2048; i++) {
                    if (sessions.get(i) == null) {
                        seq = i;
                        break;
                    }
                }
                if (seq == -1) {
                    callback.failureCallback(-1);
                    return false;
                }

                session.sequence = seq;
                session.position = 0;
                // The length is the payload's byte count in the platform default charset, the same
                // encoding written below.
                session.length = command.getBytes().length;
                session.commandCallback = callback;
                sessions.put(seq, session);
            }

            // Frame layout: header 0x81 (low nibble op 1, high bit marking a final frame with a
            // length field), then a two-byte sequence, a two-byte length and the payload, all
            // big-endian. For example, sequence 300 with a 20-byte payload gives 81 01 2C 00 14
            // followed by the 20 bytes. write keeps only the low 8 bits of each int.
            outputStream.write(0x81);
            outputStream.write((session.sequence >> 8) & 0xff);
            outputStream.write(session.sequence & 0xff);
            outputStream.write(session.length >> 8);
            outputStream.write(session.length & 0xff);

            outputStream.write(command.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            DebugUtils.d(TAG,"socket send exception " + e.toString() + mName);
            // Stops the read loop and closes the socket, so the reader's blocked read fails as
            // well.
            isSocketBroken = true;
            onSocketBroken();
            success = false;
        }
        return success;
    }

    private void onSocketBroken() {
        closeSocket();
        if (connectionListener != null) {
            connectionListener.onDisConnected(ServiceConnection.this);
        }
    }

    /**
     * Synchronized because the reader thread and senders can both close the socket after an error.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void close() {
        closeSocket();
    }

    interface ReadPacketCallback {
        void onSessionPacketReceived(Session session, String json);
        void onPushPacketReceived(String json);
    }

    private static class Session {
        public int sequence;
        public int position;
        public int length;
        public CommandCallback commandCallback;
    }

    private byte[] mSessionTempBuffer;
    @Deprecated
    private class InputStreamWrapper {
        private InputStream is;

        public InputStreamWrapper(InputStream is) {
            this.is = is;
        }

        public int read() throws IOException {
            return is.read();
        }

        public int read(byte[] b) throws IOException {
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) is.read();
            }
            return b.length;
        }
    }

    @Deprecated
    void readloop(InputStreamWrapper is, BytesCollector collector) throws IOException {
        while (true) {
            int header = is.read();
            int op = header & 0x0f;
            int frame = header & 0xf0;
            if (header == -1) {
                throw new IOException("EoF");
            }

            if (op == 1) {
                int sequence = is.read() * 256 + is.read();
                Session session = sessions.get(sequence);
                if (session != null) {
                    int length = 1024;
                    if ((frame & 0xC0) != 0) {
                        length = is.read() * 256 + is.read();
                    }
                    byte[] bytes = new byte[length];
                    is.read(bytes);
                    collector.addBytes(bytes);
                    if ((frame & 0x80) != 0) {
                        collector.completedSession(session);
                    }
                }
            } else if (op == 2) {
                int length = is.read() * 256 + is.read();
                byte[] bytes = new byte[length];
                is.read(bytes);
                collector.completedMessage(new String(bytes, UTF_8));
            }
        }
    }

    /**
     * Reads frames until isSocketBroken is set or an IOException ends it, checking every byte read
     * for end of stream. The header's low nibble picks the frame type: 1 is a command reply and 2
     * is a push. Any other value consumes just the header, and the next byte is read as a new
     * header.
     */
    void _readloop(InputStream is, ReadPacketCallback callback) throws IOException {
        while (!isSocketBroken) {
            int header = is.read();
            throwIfEof(header);
            int op = header & 0x0f;
            int frame = header & 0xf0;
            if (op == 1) {
                // session
                int sequence;
                {
                    int highbit = is.read();
                    throwIfEof(highbit);
                    int lowbit  = is.read();
                    throwIfEof(lowbit);
                    // Big-endian: bytes 0x01 and 0x2C give sequence 300.
                    sequence = highbit << 8 | lowbit;
                }
                Session session = sessions.get(sequence);
                // The length and payload are read even when no session awaits this sequence, so
                // the next frame is read from its header.
                {
                    // A length field follows only when bit 0x80 or 0x40 of the header is set;
                    // otherwise the fragment is exactly 1024 bytes. So header 0x01 is a 1024-byte
                    // non-final fragment, 0x41 a sized non-final one and 0x81 a sized final one.
                    int length = 1024;
                    if ((frame & 0xC0) != 0) {
                        int highbit = is.read();
                        throwIfEof(highbit);
                        int lowbit  = is.read();
                        throwIfEof(lowbit);
                        length = highbit << 8 | lowbit;
                    } else{
                        DebugUtils.d(TAG," ");
                    }
                    byte[] data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        int b = is.read();
                        throwIfEof(b);
                        data[i] = (byte) b;
                    }
                    if (session == null) {
                        continue;
                    }
                    // Fragments are joined across frames in one buffer. For example, two 1024-byte
                    // fragments and then a final 100-byte one are decoded together as 2148 bytes.
                    if(null == mSessionTempBuffer){
                        mSessionTempBuffer = data;
                    } else {
                        int tLen = mSessionTempBuffer.length + data.length;
                        byte[] tData = new byte[tLen];
                        System.arraycopy(mSessionTempBuffer, 0, tData, 0, mSessionTempBuffer.length);
                        System.arraycopy(data, 0, tData, mSessionTempBuffer.length, data.length);
                        mSessionTempBuffer = tData;
                    }
                    // Bit 0x80 marks the last fragment. Only then is the whole buffer decoded as
                    // UTF-8 and passed on, and the buffer is cleared for the next reply.
                    if ((frame & 0x80) != 0 && null != mSessionTempBuffer) {
                        try {
                            String json = new String(mSessionTempBuffer, UTF_8);
                            if(callback != null){
                                callback.onSessionPacketReceived(session, json);
                            }
                        } catch (UnsupportedEncodingException ignore) {
                        }
                        mSessionTempBuffer = null;
                    }
                }
            } else if (op == 2) {
                // push
                int length;
                {
                    int highbit = is.read();
                    throwIfEof(highbit);
                    int lowbit  = is.read();
                    throwIfEof(lowbit);
                    length = highbit << 8 | lowbit;
                }
                byte[] data = new byte[length];
                for(int i=0; i<length; i++) {
                    int b = is.read();
                    throwIfEof(b);
                    data[i] = (byte) b;
                }
                try {
                    String json = new String(data, UTF_8);
                    if(callback != null){
                        callback.onPushPacketReceived(json);
                    }
                } catch (UnsupportedEncodingException ignore) {
                }
            }
        }
    }

    /**
     * is.read() returns -1 only at end of stream; turning that into an IOException sends run() to
     * onSocketBroken.
     */
    private static void throwIfEof(int b) throws IOException {
        if (b == -1) {
            throw new IOException("EoF");
        }
    }

    @Deprecated
    private static class BytesCollector {
        private byte[] bytes;
        private ReadPacketCallback callback;
        public BytesCollector(ReadPacketCallback callback) {
            this.callback = callback;
        }
        public void addBytes(byte[] newBytes) {
            if (bytes == null) {
                bytes = newBytes;
            } else {
                bytes = concat(bytes, newBytes);
            }
        }
        public void completedSession(Session session) {
            try {
                callback.onSessionPacketReceived(session, new String(bytes, UTF_8));
                bytes = null;
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        public void completedMessage(String message) {
            callback.onPushPacketReceived(message);
        }
        private static byte[] concat(byte[]... arrays) {
            int length = 0;
            for (byte[] array : arrays) {
                length += array.length;
            }
            byte[] result = new byte[length];
            int pos = 0;
            for (byte[] array : arrays) {
                System.arraycopy(array, 0, result, pos, array.length);
                pos += array.length;
            }
            return result;
        }
    }
}
