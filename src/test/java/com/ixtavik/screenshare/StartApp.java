/*
 * Runs the app like the tests but asserts nothing. It waits up to 3 s for share to be enabled,
 * then prints each main-screen view's resource name and text, marked where the view is disabled.
 */
package com.ixtavik.screenshare;

import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: the README's start command runs it (mvn -q test -Dtest=StartApp) with a receiver
 * stand-in already listening on loopback. It plays only the host's part, as AppTest does: it
 * creates ScreenShareService as Android would, starts the main screen, connects Wi-Fi with the
 * address 127.0.0.1 and prints the main screen once discovery has run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        connectWifi("127.0.0.1");
        // Unlike waitFor, running out of time does not fail, so the screen is printed whether a
        // receiver was found or not.
        long end = System.currentTimeMillis() + 3000;
        while (!activity.findViewById(R.id.share_button).isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        System.out.println("Main screen:");
        for (int id : new int[]{R.id.wifiInfoText, R.id.renderInfoText, R.id.share_button, R.id.setting_button, R.id.ipSetting_button}) {
            TextView view = activity.findViewById(id);
            System.out.println("  " + app.getResources().getResourceEntryName(id) + ": " + view.getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
    }
}
