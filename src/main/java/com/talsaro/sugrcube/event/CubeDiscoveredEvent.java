package com.talsaro.sugrcube.event;

import java.net.InetAddress;

/**
 * One discovery hit: the cube's serial number and the address and port it answers on.
 */
public class CubeDiscoveredEvent {

    public final String name;
    public final InetAddress addr;
    public final int port;

    public CubeDiscoveredEvent(String sn, InetAddress addr, int port) {
        this.name = sn;
        this.addr = addr;
        this.port = port;
    }
}
