/*
 * Drives a full share against ReceiverStandIn receivers on loopback addresses and checks both
 * ends. On the receiver side it reads the session lines; on the app side it checks the share
 * label, toast, float window and session state. Each test starts the app, finds or probes a
 * receiver, presses share and grants capture. The cast then ends through a second press, the
 * system's stop of the capture, or one of the receiver's refusals.
 */
package com.ixtavik.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.ixtavik.project.sender.BJCastSender;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import receiver.ReceiverStandIn;

/** Casting starts and stops, its failures, and the capture ended by the system. */
public class CastingTest extends AppTest {

    /**
     * Types the address into the IP dialog and waits until the receiver label starts with that IP,
     * which shows that the probe was answered.
     */
    private static void probe(MainActivity activity, String ip) throws Exception {
        activity.findViewById(R.id.ipSetting_button).performClick();
        answerDialog(ip);
        waitFor("receiver " + ip, () -> text(activity, R.id.renderInfoText).startsWith("IP地址:" + ip + ","));
    }

    private String shareText(MainActivity activity) {
        return ((Button) activity.findViewById(R.id.share_button)).getText().toString();
    }

    @Test
    public void castStartsToTheDiscoveredReceiverAndStops() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", null, false);
        MainActivity activity = foundByDiscovery();

        pressShare(activity);
        grantCapture(activity);
        // With nothing stored, the session carries the defaults: 2000000, 720P, TCP and MEDIA, as
        // confhelperReadsMissingAndUnknownValues checks.
        assertEquals("session from sender: pin none, bitrate 2000000, resolution RESOLUTION_720P, transport TCP,"
                + " play mode MEDIA, fps 30 -> 0", printed(tv, "session from"));
        assertEquals(app.getString(R.string.stop_share_text), shareText(activity));
        assertEquals(app.getString(R.string.start_share_notify_text), toast());
        FloatwindowService window = createFloatWindow();
        assertTrue(window.button.isAttachedToWindow());

        pressShare(activity);
        assertEquals("session end: sender", printed(tv, "session end"));
        assertEquals(FloatwindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the window itself and clears the
        // field so that tearDown does not destroy it a second time.
        floatWindow.destroy();
        floatWindow = null;
        assertFalse(window.button.isAttachedToWindow());
        assertEquals(app.getString(R.string.start_share_text), shareText(activity));
    }

    @Test
    public void receiverWithPinGetsThePinTyped() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", "1234", false);
        MainActivity activity = foundByDiscovery();

        pressShare(activity);
        // With a pin set, share asks for the pin first, and the consent request comes only after
        // it is answered.
        answerDialog("1234");
        grantCapture(activity);
        assertTrue(printed(tv, "session from").startsWith("session from sender: pin ok,"));
        assertEquals(app.getString(R.string.stop_share_text), shareText(activity));
    }

    private void assertFailure(MainActivity activity, int toast, boolean shareEnabled) throws Exception {
        // The failure toast can follow a reply on another thread, so it is awaited rather than
        // read at once.
        waitFor("toast " + app.getString(toast), () -> app.getString(toast).equals(toast()));
        assertEquals(app.getString(R.string.start_share_text), shareText(activity));
        assertEquals(app.getString(R.string.render_device_not_found), text(activity, R.id.renderInfoText));
        // In this test only the wrong-pin case leaves share enabled; refusals and lost receivers
        // disable it.
        assertEquals(shareEnabled, activity.findViewById(R.id.share_button).isEnabled());
        assertFalse(BJCastSender.getInstance().haveShareSession());
    }

    @Test
    public void sessionFailuresResetTheScreen() throws Exception {
        // Each receiver is set up to fail in a different way, and the app never gets Wi-Fi, so
        // each receiver is reached by probe rather than by discovery.
        receiver("127.0.0.11", "PinTV", "1234", false);
        receiver("127.0.0.12", "RefusingTV", null, true);
        ReceiverStandIn gone = receiver("127.0.0.13", "GoneTV", null, false);
        receiver("127.0.0.14", "BusyTV", null, false);
        // with overlay permission ToastUtils shows its toasts as overlay windows, not as toasts
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = startApp();

        probe(activity, "127.0.0.11");
        pressShare(activity);
        // 0000 does not match the receiver's pin 1234.
        answerDialog("0000");
        grantCapture(activity);
        assertFailure(activity, R.string.call_pin_failed, true);
        assertTrue("PIN asked again", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        probe(activity, "127.0.0.12");
        pressShare(activity);
        grantCapture(activity);
        assertFailure(activity, R.string.call_reject, false);

        probe(activity, "127.0.0.13");
        // Closed after the probe found it, so the address was valid when chosen but nothing
        // answers at share time.
        gone.close();
        pressShare(activity);
        grantCapture(activity);
        assertFailure(activity, R.string.call_connect_failed, false);

        // A second sender takes the receiver first with a raw session line whose tab-separated
        // fields follow the order the receiver prints them: name, empty pin, bitrate, resolution,
        // transport, play mode, fps. The socket stays open through the try block, so that session
        // is still held when the app tries.
        try (Socket otherSender = new Socket("127.0.0.14", ReceiverStandIn.CTRL_PORT)) {
            otherSender.getOutputStream().write((BJCastSender.SESSION + "\tother\t\t2000000\tRESOLUTION_720P\tTCP\tMEDIA\t30\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The reply 0 is read before probing, so the other session is in place before the
            // app's attempt.
            assertEquals("0", new BufferedReader(new InputStreamReader(otherSender.getInputStream())).readLine());
            probe(activity, "127.0.0.14");
            pressShare(activity);
            grantCapture(activity);
            assertFailure(activity, R.string.call_reject_now, false);
        }
    }

    @Test
    public void captureEndedBySystemEndsTheSession() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", null, false);
        MainActivity activity = foundByDiscovery();
        pressShare(activity);
        grantCapture(activity);
        printed(tv, "session from");

        // Only the recorded onStop callbacks run; the app itself must end the session and reset
        // the screen.
        endCapture();

        assertEquals("session end: sender", printed(tv, "session end"));
        assertFalse(BJCastSender.getInstance().haveShareSession());
        assertEquals(app.getString(R.string.start_share_text), shareText(activity));
    }
}
