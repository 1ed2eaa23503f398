/*
 * Exercises SettingActivity, ChoiseActivity and Confhelper. Each settings button opens
 * ChoiseActivity with the setting's resource name as the activity extra. That name picks the title
 * string and the option array, and tapping an option stores it and closes the screen. The tests
 * check the stored values both through Confhelper's getters and in the session line of the next
 * share.
 */
package com.ixtavik.screenshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtavik.project.sender.PlayMode;
import com.ixtavik.project.sender.Resolution;
import com.ixtavik.project.sender.TranType;

import org.junit.Test;
import org.robolectric.Robolectric;

import receiver.ReceiverStandIn;

/** The settings screens, what they store, and the way to the receiver. */
public class SettingsTest extends AppTest {

    /** Opens the choice screen for setting and taps the option at index. */
    private ChoiseActivity choose(String setting, int index) {
        // For example bitrate_setting selects the string bitrate_setting_text as title and the
        // array bitrate_setting as options.
        Intent intent = new Intent(app, ChoiseActivity.class).putExtra("activity", setting);
        ChoiseActivity choice = Robolectric.buildActivity(ChoiseActivity.class, intent).setup().get();
        // titled as the settings button that opens it
        assertEquals(app.getString(app.getResources().getIdentifier(setting + "_text", "string", app.getPackageName())),
                text(choice, R.id.choice_title));
        RadioGroup group = choice.findViewById(R.id.choice_group);
        String[] options = app.getResources().getStringArray(app.getResources().getIdentifier(setting, "array", app.getPackageName()));
        String[] shown = new String[group.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((RadioButton) group.getChildAt(i)).getText().toString();
        }
        assertArrayEquals(options, shown);
        group.getChildAt(index).performClick();
        // A single tap both stores the option and finishes the screen, with no confirm step.
        assertTrue(choice.isFinishing());
        return choice;
    }

    @Test
    public void choicesAreStoredAndTravelWithTheNextSession() throws Exception {
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", null, false);
        MainActivity activity = foundByDiscovery();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] buttons = {R.id.resolution_setting, R.id.bitrate_setting, R.id.playmode_setting, R.id.trantype_setting};
        // Resolution 0 is 1080P, bitrate 3 is 8000000, play mode 0 is REALTIME and transport 1 is
        // UDP, which is exactly the session line expected below.
        int[] picks = {0, 3, 0, 1};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            // Robolectric records started activities without launching them, so the extra carried
            // by each started intent is used to build that choice screen here.
            Intent opened = shadowOf(settings).getNextStartedActivity();
            assertEquals(ChoiseActivity.class.getName(), opened.getComponent().getClassName());
            choose(opened.getStringExtra("activity"), picks[i]);
        }
        settings.findViewById(R.id.back).performClick();
        // Back starts MainActivity rather than only finishing the settings screen.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        pressShare(activity);
        grantCapture(activity);
        assertEquals("session from sender: pin none, bitrate 8000000, resolution RESOLUTION_1080P, transport UDP,"
                + " play mode REALTIME, fps 30 -> 0", printed(tv, "session from"));
    }

    @Test
    public void storedChoicesAreAppliedAtTheNextStart() throws Exception {
        // Stored before the app starts, in stored string form; 512K, 1920*1080, UDP and 普通模式 reach
        // the session as 512000, RESOLUTION_1080P, UDP and NORMAL.
        Confhelper.getInstance().setBitrate("512K");
        Confhelper.getInstance().setResolution("1920*1080");
        Confhelper.getInstance().setTran_type("UDP");
        Confhelper.getInstance().setPlayer_mode("普通模式");
        ReceiverStandIn tv = receiver("127.0.0.2", "TV", null, false);
        MainActivity activity = foundByDiscovery();

        pressShare(activity);
        grantCapture(activity);
        assertEquals("session from sender: pin none, bitrate 512000, resolution RESOLUTION_1080P, transport UDP,"
                + " play mode NORMAL, fps 30 -> 0", printed(tv, "session from"));
    }

    @Test
    public void choiceIndexMapsToStoredValue() {
        Confhelper conf = Confhelper.getInstance();
        // The bitrate options in order: index 0 to 3 give 512000, 2000000, 4000000 and 8000000.
        int[] bitrates = {512000, 2000000, 4000000, 8000000};
        for (int i = 0; i < bitrates.length; i++) {
            choose("bitrate_setting", i);
            assertEquals(bitrates[i], conf.getBitrate());
        }
        PlayMode[] modes = {PlayMode.REALTIME, PlayMode.MEDIA, PlayMode.NORMAL};
        for (int i = 0; i < modes.length; i++) {
            choose("playmode_setting", i);
            assertEquals(modes[i], conf.getPlayerMode());
        }
        // The resolution list puts 1080P first and 720P second.
        choose("resolution_setting", 0);
        assertEquals(Resolution.RESOLUTION_1080P, conf.getResolution());
        choose("resolution_setting", 1);
        assertEquals(Resolution.RESOLUTION_720P, conf.getResolution());
        // UDP is picked before TCP, so the second pick shows the value can move back to TCP.
        choose("trantype_setting", 1);
        assertEquals(TranType.UDP, conf.getTranType());
        choose("trantype_setting", 0);
        assertEquals(TranType.TCP, conf.getTranType());
    }

    @Test
    public void confhelperReadsMissingAndUnknownValues() {
        Confhelper conf = Confhelper.getInstance();
        // With nothing set, the getters give the defaults 2000000, MEDIA, 720P and TCP.
        assertEquals(2000000, conf.getBitrate());
        assertEquals(PlayMode.MEDIA, conf.getPlayerMode());
        assertEquals(Resolution.RESOLUTION_720P, conf.getResolution());
        assertEquals(TranType.TCP, conf.getTranType());

        conf.setBitrate("1M");
        // 1M reads as 1000000 even though no choice screen offers it.
        assertEquals(1000000, conf.getBitrate());
        conf.setBitrate("3M");
        conf.setPlayer_mode("other");
        conf.setResolution("640*480");
        conf.setTran_type("QUIC");
        // For unrecognised values, 3M reads as 4000000, and the other three fall back to their
        // defaults MEDIA, 720P and TCP.
        assertEquals(4000000, conf.getBitrate());
        assertEquals(PlayMode.MEDIA, conf.getPlayerMode());
        assertEquals(Resolution.RESOLUTION_720P, conf.getResolution());
        assertEquals(TranType.TCP, conf.getTranType());
    }
}
