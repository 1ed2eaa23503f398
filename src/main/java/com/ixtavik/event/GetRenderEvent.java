/*
 * Event describing a discovered receiver: its address, control port, device name and whether it
 * needs a password. The constructor sets every field once, and the class only reads them
 * afterward.
 */
package com.ixtavik.event;

public class GetRenderEvent {
    private String ip;
    private int port;
    private String name;
    private Boolean needpass;
    public GetRenderEvent(String ip, int port, String name, Boolean needpass){
        this.ip = ip;
        this.name = name;
        this.needpass = needpass;
        this.port = port;
    }

    public Boolean getNeedpass() {
        return needpass;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }
    public int getPort() {
        return port;
    }
}
