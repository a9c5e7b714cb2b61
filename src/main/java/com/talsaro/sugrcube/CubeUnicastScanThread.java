/*
 * Scans a list of IPv4 hosts for cubes by opening TCP connections to port 8964 with Netty and
 * reading a length-prefixed JSON reply that carries a device serial number. At most one scan
 * thread is kept. startScan either starts a new one or extends the running one with a new time
 * budget and host list, which are taken up at the start of the next round. Each round connects to
 * every host, then blocks on a monitor until a shared atomic counter shows that every connection
 * has failed or closed. The elapsed time of the round is taken from the budget. Replies are
 * reported to the DiscoveryListener, and getHosts builds the host list of a /24 network from an
 * integer address.
 */
package com.talsaro.sugrcube;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CubeUnicastScanThread extends Thread {
    private static final String TAG = CubeUnicastScanThread.class.getSimpleName();
    /**
     * The single scan thread, read and replaced only inside the synchronized startScan.
     */
    private static CubeUnicastScanThread mThread;
    private List<String> hosts = new ArrayList<String>();
    private DiscoveryListener mListener;
    private final Object barrier = new Object();
    /** Set under barrier when every connection of the round has finished; the scan loop clears it. */
    private boolean isRoundDone = false;
    /**
     * Remaining scan budget in milliseconds. It is reduced after each round and replaced by
     * prolong.
     */
    private volatile long counter = 10 * 1000; //10s
    private volatile boolean isStopped = false;
    /**
     * Set when run returns. startScan then starts a fresh thread instead of prolonging this one.
     */
    private volatile boolean isDone = false;
    /**
     * Connections of the current round that have not yet finished. The connection that takes it to
     * zero wakes the scan loop.
     */
    private AtomicInteger socketCnt;
    /**
     * Hosts queued by prolong, guarded by mProlongHostsLock. They replace hosts at the start of
     * the next round.
     */
    private List<String> prolongHosts = new ArrayList<String>();
    private final ReentrantLock mProlongHostsLock = new ReentrantLock();

    /**
     * If a thread is still running, its budget is reset and its host list is queued, and the new
     * listener replaces the old one. Otherwise a new thread is started on the given hosts.
     */
    public static synchronized void startScan(List<String> hosts, long milliSeconds, DiscoveryListener listener) {

        if (mThread != null) {
            if (mThread.isDone()) {
                mThread = new CubeUnicastScanThread(hosts);
                mThread.setDiscoveryListener(listener);
                mThread.start();
            } else {
                mThread.prolong(milliSeconds, hosts);
                mThread.setDiscoveryListener(listener);
            }

        } else {
            mThread = new CubeUnicastScanThread(hosts);
            mThread.setDiscoveryListener(listener);
            mThread.start();
        }

    }

    public static void init() {
    }

    public CubeUnicastScanThread(List<String> hosts) {
        this.hosts.addAll(hosts);
        // Only an initial value; run sets the counter again at the start of each round.
        socketCnt = new AtomicInteger(hosts.size());
    }

    public void setDiscoveryListener(DiscoveryListener listener) {
        this.mListener = listener;
    }

    void onDiscovery(String sn, InetAddress inetAddress) {
        if (mListener != null) {
            // The port is fixed at 8964, the same port every host is connected on.
            mListener.onDiscovery(sn, inetAddress, 8964);
        }
    }

    public interface DiscoveryListener {
        public void onDiscovery(String sn, InetAddress inetAddress, int port);
    }

    public void prolong(long milliSeconds, List<String> hosts) {
        // Replaces the remaining budget rather than adding to it. A prolong of 10000 ms with 2000
        // ms left gives 10000, minus whatever the current round still takes.
        counter = milliSeconds;

        mProlongHostsLock.lock();
        try {
            prolongHosts.clear();
            prolongHosts.addAll(hosts);
        } finally {
            mProlongHostsLock.unlock();
        }
    }

    private boolean isDone() {
        return isDone;
    }

    @Override
    public void run() {
        // The event loop group is owned by this thread and is shut down once the loop ends.
        EventLoopGroup workerGroup = new NioEventLoopGroup();

        Bootstrap bootstrap = configureBootstrap(new Bootstrap(), workerGroup);

        while (!isStopped && (counter > 0)) {
            long begin = System.nanoTime();

            mProlongHostsLock.lock();
            try {
                // An empty queue keeps the previous round's host list, so every round without a
                // prolong rescans the same hosts.
                if (prolongHosts.size() > 0) {
                    hosts.clear();
                    hosts.addAll(prolongHosts);
                    prolongHosts.clear();
                }
                // One count per host of this round, armed before any of its connections starts.
                socketCnt.set(hosts.size());
            } finally {
                mProlongHostsLock.unlock();
            }

            Iterator<String> iter = hosts.iterator();
            while (iter.hasNext()) {
                String host = iter.next();

                // A new handler for each connection, because the handler keeps that connection's
                // buffer, timer flag and counting state. The bootstrap's handler is replaced
                // before every connect.
                final CustomChannelInboundHandler handler = new CustomChannelInboundHandler(this);
                ChannelFuture connectFuture = bootstrap
                        .handler(getChannelInitializer(handler))
                        .connect(host, 8964);

                // A connect that fails or is cancelled is counted here. A connection that was
                // established is counted in channelInactive instead.
                connectFuture.addListener(new GenericFutureListener<Future<Void>>() {
                    @Override
                    public void operationComplete(Future future) throws Exception {
                        if (future.isCancelled()) {
                            checkIfAllFinished();
                        } else if (!future.isSuccess()) {
                            checkIfAllFinished();
                        }

                    }
                });

            }

            // wait until every connection of this round has finished; a round that finished
            // before this point has already set isRoundDone
            synchronized (barrier) {
                try {
                    while (!isRoundDone) {
                        barrier.wait();
                    }
                } catch (InterruptedException e) {
                }
                // Cleared while the monitor is still held, so the next round waits for its own
                // completion.
                isRoundDone = false;
            }

            long end = System.nanoTime();
            // Nanoseconds are turned into milliseconds: a round of 3,500,000,000 ns removes 3500
            // from the counter, so 10000 becomes 6500.
            counter -= (end - begin) / (1000 * 1000);
        }
        workerGroup.shutdownGracefully();
        isDone = true;
        // The listener is dropped so no discovery is reported after the scan has ended.
        mListener = null;
    }

    private static Bootstrap configureBootstrap(Bootstrap b, EventLoopGroup workerGroup) {
        // Connects give up after 2 seconds. Together with the 3-second reply timer in
        // channelActive, this bounds how long a round waits for silent hosts.
        b.group(workerGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2000)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true);
        return b;
    }

    private static ChannelInitializer<SocketChannel> getChannelInitializer(final CustomChannelInboundHandler myChannelInboundHandler) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(myChannelInboundHandler);
            }
        };
    }

    /**
     * Runs on Netty threads. Because the decrement is atomic, only the caller that reaches zero
     * ends the round.
     */
    public void checkIfAllFinished() {
        if (socketCnt.decrementAndGet() == 0) {
            onAllDone();
        }
    }

    private void onAllDone() {
        synchronized (barrier) {
            isRoundDone = true;
            barrier.notify();
        }
    }

    public static List<String> getHosts(int ipAddr) {

        try {
            InetAddress address = InetAddress.getByAddress(extractBytes(ipAddr));
            if (address != null) {
                String hostAddress = address.getHostAddress();
                if (hostAddress != null) {
                    // Only addresses beginning with "192" are scanned; any other address gives
                    // null.
                    if (hostAddress.startsWith("192")) {
                        NetworkInterface nif = NetworkInterface.getByInetAddress(address);
                        if (nif != null) {
                            for (InterfaceAddress b : nif.getInterfaceAddresses()) {
                                InetAddress addr = b.getAddress();
                                if (addr instanceof Inet4Address) {
                                    StatisticsManager.getInstance().setIpv4(addr.getHostAddress());
                                    short prefix = b.getNetworkPrefixLength();
                                    String mask = getIpv4Mask(prefix);
                                    if (mask != null) {
                                        StatisticsManager.getInstance().setNetMask(mask);
                                    }
                                    // Only a 24-bit prefix yields a host list. Other prefixes fall
                                    // through to the next interface address and finally to null.
                                    if (prefix == 24) {
                                        int last = hostAddress.lastIndexOf('.');
                                        if (last != -1) {
                                            String prefixStr = hostAddress.substring(0, last + 1);
                                            List<String> hosts = new ArrayList<String>();
                                            // Runs from 1 to 254, leaving out the .0 and .255
                                            // addresses of the /24 network.
                                            for (int i = 1; i < 255; i++) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append(prefixStr).append(i);
                                                hosts.add(sb.toString());
                                            }
                                            return hosts;
                                        }
                                    }
                                } else if (addr instanceof Inet6Address) {
                                    StatisticsManager.getInstance().setIpv6(addr.getHostAddress());
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        // Reached when the address is not eligible, no interface matches, no IPv4 address has a
        // 24-bit prefix, or an IOException occurs.
        return null;
    }

    private static String getIpv4Mask(short prefix) {
        int mask = convertMask(prefix);
        try {
            InetAddress maskInet = InetAddress.getByAddress(extractBytes(mask));
            if (maskInet != null) {
                return maskInet.getHostAddress();
            }
        } catch (UnknownHostException e) {
        }
        return null;
    }

    /**
     * Sets the lowest prefix bits, because extractBytes emits the lowest byte first. Prefix 24
     * gives 0x00FFFFFF, which becomes the bytes FF FF FF 00, that is 255.255.255.0.
     */
    private static int convertMask(short prefix) {
        int mask = 0;
        if (prefix == 0) {
            mask = 0;
        } else {
            for (int i = 0; i < prefix; i++) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * Little-endian split: byte i holds bits 8*i to 8*i+7, so 0x0102A8C0 becomes C0 A8 02 01, that
     * is 192.168.2.1.
     */
    private static byte[] extractBytes(int integer) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            int shift = i * 8;
            int elem = integer >>> shift;
            byte b = (byte) elem;
            bytes[i] = b;
        }

        return bytes;
    }

    private static class CustomChannelInboundHandler extends
            SimpleChannelInboundHandler<Object> {

        private static final String TAG = CustomChannelInboundHandler.class.getSimpleName();
        private static final String UTF_8 = "UTF-8";
        /**
         * Set once a complete reply has been parsed, and read by the 3-second timer in
         * channelActive.
         */
        boolean discovered = false;
        private CubeUnicastScanThread scanThread;
        private ByteBuf buf;
        private long activeTime;

        protected CustomChannelInboundHandler(CubeUnicastScanThread scanThread) {
            this.scanThread = scanThread;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            super.handlerAdded(ctx);
            // Accumulates incoming bytes across reads until a whole frame is present. It is
            // released in handlerRemoved.
            buf = ctx.alloc().buffer(128);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            super.handlerRemoved(ctx);
            buf.release();
            buf = null;
        }

        @Override
        public void channelActive(final ChannelHandlerContext ctx) {
            activeTime = System.nanoTime();
            // close the connection if no valid reply arrives within 3 seconds
            EventLoop eventLoop = ctx.channel().eventLoop();
            // Connections that are still without a parsed reply after 3 seconds are closed, which
            // leads to channelInactive and counts them as finished.
            eventLoop.schedule(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (!isSpecificDataReceived()) {
                        Log.d(TAG, "timeout" + ctx.channel().remoteAddress());
                        ctx.close();
                    }
                    return null;
                }
            }, 3000L, TimeUnit.MILLISECONDS);
        }

        private boolean isSpecificDataReceived() {
            return discovered;
        }

        private void setSpecificDataReceived(boolean result) {
            this.discovered = result;
        }

        @Override
        public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            final ByteBuf m = (ByteBuf) msg;
            buf.writeBytes(m);
            int pos = 0;
            int len = buf.readableBytes();
            // A frame is one header byte, whose low nibble is the version, then a two-byte length,
            // then a UTF-8 JSON body. Only version 2 frames are parsed.
            if (len >= 4) {
                int cmdHead = (buf.getByte(pos++) & 0x0ff);
                int version = cmdHead & 0x0f;
                int mask = cmdHead & 0xf0;
                if ((version != 0x01) && (version == 0x02)) {
                    // two-byte big-endian body length follows the header byte
                    int l1 = buf.getByte(pos++) & 0x00ff;
                    int l2 = buf.getByte(pos++) & 0x00ff;
                    // The length bytes 0x00 0x10 give a 16-byte body, so the full frame needs 19
                    // readable bytes.
                    int bodyLen = l1 << 8 | l2;
                    byte[] body = new byte[bodyLen];
                    // With fewer bytes the data stays in buf, and a later read appends to it and
                    // tries again.
                    if (len >= bodyLen + 3) {
                        ByteBuf bb = buf.readBytes(bodyLen + 3);
                        byte[] array = bb.array();
                        System.arraycopy(array, 3, body, 0, bodyLen);
                        // Drops the consumed frame from buf. The frame's own copy is released on
                        // the next line.
                        buf.discardReadBytes();
                        bb.release();

                        String json = new String(body, UTF_8);
                        try {
                            JSONObject obj = new JSONObject(json);
                            String sn = obj.getString("dev_sn");
                            // Set before reporting, so the reply timer no longer closes the
                            // connection.
                            setSpecificDataReceived(true);
                            SocketAddress remoteAdd = ctx.channel().remoteAddress();
                            if (remoteAdd instanceof InetSocketAddress) {
                                InetAddress inetAddress = ((InetSocketAddress) remoteAdd).getAddress();
                                if (inetAddress != null) {
                                    StatisticsManager.getInstance().record(sn, StatisticsManager.Event.EVENT_CONNECTION, StatisticsManager.Event.DISCOVERY_INVALID, activeTime);
                                    StatisticsManager.getInstance().record(sn, StatisticsManager.Event.EVENT_RESPONSE, StatisticsManager.Event.DISCOVERY_INVALID);
                                    onDiscovery(sn, inetAddress);
                                }
                            }
                        } catch (JSONException e) {
                        }
                        // The connection is closed after any complete frame, whether or not its
                        // JSON held dev_sn.
                        ctx.close();
                    }
                }
            }
        }

        private void onDiscovery(String sn, InetAddress inetAddress) {
            if (scanThread != null) {
                scanThread.onDiscovery(sn, inetAddress);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {

        }

        @Override
        public void channelInactive(final ChannelHandlerContext ctx) {
            // Removing the handler triggers handlerRemoved, which releases buf. scanThread is
            // nulled so this connection is counted only once.
            ctx.pipeline().remove(this);
            if (scanThread != null) {
                scanThread.checkIfAllFinished();
                scanThread = null;
            }
        }

        @Override
        public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) {
            cause.printStackTrace();
            // Closing makes an active channel go inactive, so a connection that fails with an
            // error still counts toward the end of the round.
            ctx.close();
        }
    }
}
