package com.ixtavik.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.ixtavik.imp.BJCastSenderMgr;
import com.ixtavik.imp.EnvState;
import com.ixtavik.imp.WifiStateManager;

import org.json.JSONObject;
import org.junit.Test;

import receiver.ReceiverStandIn;

/** Wi-Fi tracking, automatic discovery and the receiver typed by IP. */
public class DiscoveryTest extends AppTest {

    @Test
    public void wifiEventsMoveLabelsDiscoveryAndSender() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", null, false);
        MainActivity activity = startApp();
        // No address has been given to Wi-Fi yet, so the label starts as not ready.
        assertEquals(app.getString(R.string.wifi_connect_not_ready), text(activity, R.id.wifiInfoText));

        connectWifi("127.0.0.1");
        assertEquals(app.getString(R.string.wifi_connect_ready), text(activity, R.id.wifiInfoText));
        printed(tv, "discovery from 127.0.0.1");
        waitFor("the receiver on screen", () -> activity.findViewById(R.id.share_button).isEnabled());

        // A disconnect clears the found receiver, disables share and puts the manager back to
        // waiting for Wi-Fi.
        disconnectWifi();
        assertEquals(app.getString(R.string.wifi_connect_not_ready), text(activity, R.id.wifiInfoText));
        assertEquals(app.getString(R.string.render_device_not_found), text(activity, R.id.renderInfoText));
        assertFalse(activity.findViewById(R.id.share_button).isEnabled());
        assertEquals(EnvState.WAIT_WIFI_CONN, BJCastSenderMgr.getInstance().getEnvState());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The broadcast carries no extras, so the app must read the enabled state from
        // WifiManager, whose shadow setWifiEnabled has just changed.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertFalse(WifiStateManager.getInstance().isEnable());
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertTrue(WifiStateManager.getInstance().isEnable());

        // closing the main screen stops the sender; the next Wi-Fi event starts it again
        main.pause().stop().destroy();
        // Nulled so that tearDown does not destroy the activity a second time.
        main = null;
        // Drops the lines from the first discovery so that the next printed call can only match a
        // new one.
        tv.printed.clear();
        connectWifi("127.0.0.1");
        printed(tv, "discovery from 127.0.0.1");
    }

    @Test
    public void discoveryShowsEveryReceiverFound() throws Exception {
        receiver("127.0.0.2", "Living-room", null, false);
        receiver("127.0.0.3", "Bedroom", "1234", false);
        MainActivity activity = startApp();

        connectWifi("127.0.0.1");
        // hashMap is keyed by receiver IP, so two entries mean both receivers answered.
        waitFor("both receivers", () -> activity.hashMap.size() == 2);

        JSONObject bedroom = activity.hashMap.get("127.0.0.3");
        assertEquals("Bedroom", bedroom.getString("device_name"));
        assertEquals(ReceiverStandIn.CTRL_PORT, bedroom.getInt("port"));
        assertTrue(bedroom.getBoolean("pass"));
        assertFalse(activity.hashMap.get("127.0.0.2").getBoolean("pass"));
        String label = text(activity, R.id.renderInfoText);
        // Which receiver is shown is not fixed, so the pattern accepts either IP and name; the
        // label ends with the local Wi-Fi address.
        assertTrue(label, label.matches("IP地址:127\\.0\\.0\\.[23],设备名称:(Living-room|Bedroom),端口号:48690;本地IP:127\\.0\\.0\\.1"));
        assertTrue(activity.findViewById(R.id.share_button).isEnabled());
    }

    @Test
    public void ipDialogProbesTheTypedAddress() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.4", "TV", null, false);
        MainActivity activity = startApp();

        activity.findViewById(R.id.ipSetting_button).performClick();
        answerDialog("127.0.0.5");
        Thread.sleep(500);
        idle();
        assertEquals("127.0.0.5", text(activity, R.id.renderInfoText));
        assertFalse(activity.findViewById(R.id.share_button).isEnabled());

        activity.findViewById(R.id.ipSetting_button).performClick();
        answerDialog("127.0.0.4");
        // The discovery line shows the probe went straight to the typed address, with Wi-Fi never
        // connected.
        printed(tv, "discovery from");
        waitFor("the probed receiver", () -> text(activity, R.id.renderInfoText).startsWith("IP地址:127.0.0.4,设备名称:TV,端口号:48690;"));
        assertTrue(activity.findViewById(R.id.share_button).isEnabled());
    }
}
