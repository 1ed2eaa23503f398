/*
 * Checks the first start with and without overlay permission. With permission it checks the main
 * screen's labels and buttons and the notification that the service posts; without it, the
 * FloatDialog prompt and what each answer does. It also checks that the service's init takes
 * context, listener and parameters as separate arguments.
 */
package com.ixtavik.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import com.ixtavik.imp.BJCastSenderMgr;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.BJCastSenderPara;
import com.ixtavik.project.sender.PlayMode;
import com.ixtavik.project.sender.Resolution;
import com.ixtavik.project.sender.TranType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The start, and the overlay-permission prompt. */
public class StartTest extends AppTest {

    @Test
    public void startShowsMainScreenAndPostsNotification() throws Exception {
        // The address is set before start, so the Wi-Fi label reads ready without any broadcast.
        setWifiAddress("127.0.0.1");
        MainActivity activity = startApp();

        // The app also starts ScreenShareService rather than only binding it, and that is the
        // first service start it records.
        assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the labels are set once the service is connected
        assertEquals(app.getString(R.string.wifi_connect_ready), text(activity, R.id.wifiInfoText));
        assertEquals(app.getString(R.string.render_device_not_found), text(activity, R.id.renderInfoText));
        Button share = activity.findViewById(R.id.share_button);
        assertFalse(share.isEnabled());
        assertEquals(app.getString(R.string.start_share_text), share.getText().toString());
        assertTrue(activity.findViewById(R.id.setting_button).isEnabled());
        assertTrue(activity.findViewById(R.id.ipSetting_button).isEnabled());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id under which the app posts it.
        Notification notification = shadowOf(manager).getNotification(0x1235);
        assertEquals(app.getString(R.string.app_is_running), shadowOf(notification).getContentText().toString());
        // The saved intent behind the content intent shows that tapping the notification opens
        // MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void serviceInitTakesTheListenerApartFromTheContext() {
        startApp();
        // Uninitialised first, so init runs against a sender that is not already set up by
        // startApp.
        BJCastSender.getInstance().uninit();
        BJCastSenderPara para = new BJCastSenderPara("sender", TranType.values()[0], PlayMode.values()[0], 30,
                4000, Resolution.values()[0], true);
        assertTrue(service.get().init(app, BJCastSenderMgr.getInstance(), para));
    }

    @Test
    public void withoutOverlayPermissionYesOpensPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = startApp();
        // The prompt appears during startApp because the permission was turned off after setUpHost
        // granted it.
        FloatDialog dialog = (FloatDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.yes.performClick();

        assertFalse(dialog.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        // The package URI names this app, so the settings screen opens on the app's own overlay
        // setting.
        assertEquals("package:com.ixtavik.screenshare", next.getDataString());
        // Yes leaves the main screen open, while no finishes it, as the next test checks.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutOverlayPermissionNoClosesMainScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = startApp();
        FloatDialog dialog = (FloatDialog) ShadowDialog.getLatestDialog();

        dialog.no.performClick();

        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
