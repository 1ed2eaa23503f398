/*
 * Discovery lifecycle states of the sender manager. Each carries its own name as desc, which
 * toString wraps; for example, FINDING_RENDER prints EnvState{desc='FINDING_RENDER'}.
 */
package com.ixtavik.imp;

public  enum EnvState {

    WAIT_WIFI_CONN("WAIT_WIFI_CONN"),
    WIFI_CONN_READY("WIFI_CONN_READY"),
    /**
     * wifi已连接，等待连接接收端
     */
    FINDING_RENDER("FINDING_RENDER"),
    /**
     * 获得接收端返回的ip地址
     */
    GET_RENDER("GET_RENDER");
    private String desc;

    EnvState(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "EnvState{" +
                "desc='" + desc + '\'' +
                '}';
    }
}
