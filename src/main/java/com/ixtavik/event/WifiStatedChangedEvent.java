package com.ixtavik.event;

public class WifiStatedChangedEvent {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    private String ippath;

    public WifiStatedChangedEvent(boolean isconnected, String ippath){
        this.connected = isconnected;
        this.ippath = ippath;
    }

    public String getIppath() {
        return ippath;
    }
}
