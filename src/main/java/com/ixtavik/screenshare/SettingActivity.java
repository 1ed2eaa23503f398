/*
 * Settings menu. Each of the four setting buttons opens ChoiseActivity with an "activity" extra
 * naming that button's setting: resolution, bitrate, play mode or transport type. The back button
 * starts MainActivity. Nothing is read or saved on this screen itself.
 */
package com.ixtavik.screenshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SettingActivity extends AppCompatActivity {


    private Button bitrate_setting, resolution_setting, playmode_setting, trantype_setting, back;
    Context context;
    /**
     * Shared by every click and only holds the intent started most recently.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        resolution_setting = findViewById(R.id.resolution_setting);
        bitrate_setting = findViewById(R.id.bitrate_setting);
        playmode_setting = findViewById(R.id.playmode_setting);
        trantype_setting = findViewById(R.id.trantype_setting);
        back = findViewById(R.id.back);
        // Each button gets its own listener instance, but all of them run the same switch on the
        // view id.
        resolution_setting.setOnClickListener(new onClick());
        bitrate_setting.setOnClickListener(new onClick());
        playmode_setting.setOnClickListener(new onClick());
        trantype_setting.setOnClickListener(new onClick());
        back.setOnClickListener(new onClick());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inner class so it can reach the activity and its intent field; view ids outside the switch
     * are ignored.
     */
    class onClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.resolution_setting:
                    // The four setting cases differ only in the value of the "activity" extra.
                    intent = new Intent(SettingActivity.this, ChoiseActivity.class);
                    intent.putExtra("activity", "resolution_setting");
                    startActivity(intent);
                    break;
                case R.id.bitrate_setting:
                    intent = new Intent(SettingActivity.this, ChoiseActivity.class);
                    intent.putExtra("activity", "bitrate_setting");
                    startActivity(intent);
                    break;
                case R.id.playmode_setting:
                    intent = new Intent(SettingActivity.this, ChoiseActivity.class);
                    intent.putExtra("activity", "playmode_setting");
                    startActivity(intent);
                    break;
                case R.id.trantype_setting:
                    intent = new Intent(SettingActivity.this, ChoiseActivity.class);
                    intent.putExtra("activity", "trantype_setting");
                    startActivity(intent);
                    break;
                case R.id.back:
                    // Back starts MainActivity through an intent rather than calling finish; this
                    // activity is not finished here.
                    intent = new Intent(SettingActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

}
