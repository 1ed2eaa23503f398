// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/** Transport of the cast stream; getDesc() is the text stored in the settings. */
public enum TranType {
    TCP("TCP"),
    UDP("UDP");

    private final String desc;

    TranType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
