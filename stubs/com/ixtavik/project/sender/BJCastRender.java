// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/** A receiver that answered discovery: its address, control port, name and mask (0x01: PIN). */
public class BJCastRender {
    private final String ip;
    private final int port;
    private final String deviceName;
    private final int mask;

    public BJCastRender(String ip, int port, String deviceName, int mask) {
        this.ip = ip;
        this.port = port;
        this.deviceName = deviceName;
        this.mask = mask;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getMask() {
        return mask;
    }
}
