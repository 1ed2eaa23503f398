/*
 * Tracks whether Wi-Fi is enabled, whether it is connected and the local IPv4 address, listening
 * for the system network-state and Wi-Fi-state broadcasts. init must run first with a Context: it
 * obtains WifiManager, registers this object as a receiver once and seeds state from the current
 * connection. Broadcasts and init feed setConnectInfo. When connectivity flips, setConnectInfo
 * posts a WifiStatedChangedEvent and moves BJCastSenderMgr between WAIT_WIFI_CONN and
 * WIFI_CONN_READY. BJCastSenderMgr reads getLocalIP back as the address for render discovery.
 */
package com.ixtavik.imp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.ixtavik.event.WifiStatedChangedEvent;
import com.ixtavik.screenshare.ScreenShareApp;

public class WifiStateManager extends BroadcastReceiver {
    private final String TAG = "WifiStateManager";
    private boolean isEnable = false;
    private String localIP = "0.0.0.0";
    private static WifiStateManager instance = null;
    private WifiManager wifiManager = null;
    public boolean isEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        if (this.isEnable != isEnable) {
            Log.d(TAG, "WifiStateManager setIsEnable: from " + this.isEnable + " to " + isEnable);
            this.isEnable = isEnable;
        }
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        Log.d(TAG, "WifiStateManager setLocalIP: " + localIP);
        this.localIP = localIP;
    }

    public void setConnectInfo(boolean connected, String ip) {
        boolean isChanged = false;
        if (isConnected != connected) {
            isChanged = true;
        }
        if (this.isConnected != connected || !ip.equals(this.localIP)) {
            this.isConnected = connected;
            this.localIP = ip;
            Log.d(TAG, "WifiStateManager setConnectInfo localIP:" + ip + " isConnected:" + connected);
        }
        if (isChanged) {

            ScreenShareApp.APP.getEventBus().post(new WifiStatedChangedEvent(isConnected,ip));
            // Connected maps to WIFI_CONN_READY, which starts discovery using the localIP just
            // stored. Disconnected maps to WAIT_WIFI_CONN, which destroys the control session.
            BJCastSenderMgr.getInstance().setEnvState(isConnected ? EnvState.WIFI_CONN_READY : EnvState.WAIT_WIFI_CONN);
        }

    }

    public boolean isConnected() {
        return isConnected;
    }


    private boolean isConnected = false;

    public static WifiStateManager getInstance() {
        if (instance == null) {
            synchronized (WifiStateManager.class) {
                if (instance == null) {
                    instance = new WifiStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * A repeat call skips registration while wifiManager is set, but still re-reads the current
     * Wi-Fi state.
     */
    public void init(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(this, filter);
        }
        if (wifiManager == null) {
            Log.w(TAG, "init: can not get wifiManager");
            return;
        }
        if (wifiManager.isWifiEnabled()) {
            // Sets the flag directly, so this path does not log through setIsEnable.
            isEnable = true;
            Log.i(TAG, "init: wifi is enable now");
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                Log.d(TAG, "init: wifi info: " + info.toString());
            }
            setLocalIP(intToIp(info.getIpAddress()));
            // A zero address means Wi-Fi is on without an address yet, so a connection is recorded
            // only once an address exists.
            if (!localIP.equals("0.0.0.0")) {
                setConnectInfo(true, localIP);
            }
        } else {
            isEnable = false;
            Log.i(TAG, "init: wifi is disable now");
        }
    }

    /**
     * Reads the address lowest byte first: 0x0101A8C0 yields bytes 0xC0, 0xA8, 0x01 and 0x01,
     * giving 192.168.1.1. An input of 0 gives 0.0.0.0.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //这个监听wifi的连接状态即包含连接成功，也包含连接失败额状态
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (parcelableExtra != null) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Any state other than CONNECTED, such as CONNECTING, is handled as a disconnect.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                if (isConnected) {
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (manager != null) {
                        WifiInfo wifiInfo = manager.getConnectionInfo();
                        // Goes through the singleton and then posts a second event with a fresh
                        // address lookup, so a connect can produce two WifiStatedChangedEvents.
                        WifiStateManager.getInstance().setConnectInfo(true, intToIp(wifiInfo.getIpAddress()));
                        ScreenShareApp.APP.getEventBus().post(new WifiStatedChangedEvent(isConnected, intToIp(manager.getConnectionInfo().getIpAddress())));
                    }

                } else {
                    ScreenShareApp.APP.getEventBus().post(new WifiStatedChangedEvent(isConnected,"failed"));
                    WifiStateManager.getInstance().setConnectInfo(false, "0.0.0.0");

                }
            }
        }

        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            //这个监听wifi的打开与关闭，与wifi的连接无关
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                // Reads the current state from the manager rather than from the intent.
                int wifiState = manager.getWifiState();
                switch (wifiState) {
                    //WIFI开启
                    case WifiManager.WIFI_STATE_ENABLED:
                        // The event posted below uses this instance's isConnected field rather
                        // than a fresh query, together with the current IP.
                        WifiStateManager.getInstance().setIsEnable(true);
                        // wifi状态通知【wifi】
                        ScreenShareApp.APP.getEventBus().post(new WifiStatedChangedEvent(isConnected,intToIp(manager.getConnectionInfo().getIpAddress())));
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        // Disabling only clears the enabled flag; connectivity is left to the
                        // network-state broadcast.
                        WifiStateManager.getInstance().setIsEnable(false);
                        //WIFI network is disabled
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        //WIFI network is disabling
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        //WIFI network is enabling
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        //WIFI network is in unknown state
                        break;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "WifiStateManager{" +
                "isEnable=" + isEnable +
                ", isConnected=" + isConnected +
                ", localIP='" + localIP + '\'' +
                '}';
    }
}
