/*
 * Shows a one-question settings screen whose topic comes from the "activity" extra of the
 * launching intent. onCreate sets the heading, and initRadioButton fills the RadioGroup with one
 * styled button per entry of the matching string array. onCheckedChanged reads the tapped button's
 * label and passes it to setSelect. setSelect finds the label's position in the list built
 * earlier, maps that position to a fixed string stored through Confhelper, pushes Confhelper's
 * converted value to the BJCastSender singleton, and closes the screen. The title field ties these
 * steps together, and the list for the topic must be filled before any selection arrives.
 */
package com.ixtavik.screenshare;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixtavik.project.sender.BJCastSender;

import java.util.Arrays;
import java.util.List;

public class ChoiseActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
    private String TAG = "ChoiseActivity:";
    private RadioGroup choice_group;
    private TextView choice_title;
    /**
     * Label lists loaded by initRadioButton. Only the one matching title is ever filled, and
     * setSelect relies on its order to turn a label back into an index.
     */
    private List<String> playmode_list, trantype_list, resolution_list, bitrate_list;
    /**
     * The "activity" extra, read once in onCreate. It picks the heading, the array that is loaded,
     * and the branch taken in onCheckedChanged and setSelect.
     */
    private String title;
    private Resources res;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choise);
        choice_title = findViewById(R.id.choice_title);
        choice_group = findViewById(R.id.choice_group);
        res = this.getResources();
        // The intent must carry extras containing "activity". If it is absent the value is null,
        // and a switch on a null String throws a NullPointerException.
        title = getIntent().getExtras().getString("activity");
        // A value matching no case leaves the heading as the layout defines it, and
        // initRadioButton then adds no buttons.
        switch (title) {
            case "trantype_setting":
                choice_title.setText("传输模式设置");
                break;
            case "playmode_setting":
                choice_title.setText("播放模式设置");
                break;
            case "resolution_setting":
                choice_title.setText("分辨率设置");
                break;
            case "bitrate_setting":
                choice_title.setText("码率设置");
                break;
        }

        initRadioButton(title);
        // From here every check change in the group calls onCheckedChanged. Because setSelect
        // closes the screen, one tap ends the interaction.
        choice_group.setOnCheckedChangeListener(this);

    }

    /**
     * Loads the string array for the topic and adds one RadioButton per entry in array order, so a
     * button's position equals the list index that setSelect later maps. The four branches differ
     * only in which array and list field they use.
     */
    private void initRadioButton(String title) {
        switch (title) {
            case "trantype_setting":
                trantype_list = Arrays.asList(res.getStringArray(R.array.trantype_setting));
                for (int i = 0; i < trantype_list.size(); i++) {
                    RadioButton rb = new RadioButton(this);
                    rb.setBackgroundResource(R.drawable.choice_item);//设置RadioButton的背景图片
                    // A transparent button drawable hides the radio circle, so the choice_item
                    // background alone shows the state.
                    rb.setButtonDrawable(android.R.color.transparent);
                    rb.setGravity(Gravity.CENTER);
                    rb.setPadding(115, 10, 115, 10);
                    rb.setText(trantype_list.get(i));
                    rb.setTextColor(getResources().getColor(R.color.dev_back));
                    rb.setTextSize(19);
                    //设置按钮的样式
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(600, 100);
                    params.setMargins(0, 12, 0, 12);
                    // A RadioGroup gives each added child that has no id a generated one. That id
                    // is what lets onCheckedChanged find the button through
                    // getCheckedRadioButtonId.
                    choice_group.addView(rb, params);
                }
                break;
            case "playmode_setting":
                playmode_list = Arrays.asList(res.getStringArray(R.array.playmode_setting));
                for (int i = 0; i < playmode_list.size(); i++) {
                    RadioButton rb = new RadioButton(this);
                    rb.setBackgroundResource(R.drawable.choice_item);//设置RadioButton的背景图片
                    rb.setButtonDrawable(android.R.color.transparent);
                    rb.setGravity(Gravity.CENTER);
                    rb.setPadding(115, 10, 115, 10);
                    rb.setText(playmode_list.get(i));
                    rb.setTextColor(getResources().getColor(R.color.dev_back));
                    rb.setTextSize(19);
                    //设置按钮的样式
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(600, 100);
                    params.setMargins(0, 12, 0, 12);
                    choice_group.addView(rb, params);
                }
                break;
            case "resolution_setting":
                resolution_list = Arrays.asList(res.getStringArray(R.array.resolution_setting));
                for (int i = 0; i < resolution_list.size(); i++) {
                    RadioButton rb = new RadioButton(this);
                    rb.setBackgroundResource(R.drawable.choice_item);//设置RadioButton的背景图片
                    rb.setButtonDrawable(android.R.color.transparent);
                    rb.setGravity(Gravity.CENTER);
                    rb.setPadding(115, 10, 115, 10);
                    rb.setText(resolution_list.get(i));
                    rb.setTextColor(getResources().getColor(R.color.dev_back));
                    rb.setTextSize(19);
                    //设置按钮的样式
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(600, 100);
                    params.setMargins(0, 12, 0, 12);
                    choice_group.addView(rb, params);
                }
                break;

            case "bitrate_setting":
                // Order matters here: setSelect maps positions 0, 1 and 2 to "512K", "2M" and
                // "4M", and any later position to "8M".
                bitrate_list = Arrays.asList(res.getStringArray(R.array.bitrate_setting));
                for (int i = 0; i < bitrate_list.size(); i++) {
                    RadioButton rb = new RadioButton(this);
                    rb.setBackgroundResource(R.drawable.choice_item);//设置RadioButton的背景图片
                    rb.setButtonDrawable(android.R.color.transparent);
                    rb.setGravity(Gravity.CENTER);
                    rb.setPadding(115, 10, 115, 10);
                    rb.setText(bitrate_list.get(i));
                    rb.setTextColor(getResources().getColor(R.color.dev_back));
                    rb.setTextSize(19);
                    //设置按钮的样式
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(600, 100);
                    params.setMargins(0, 12, 0, 12);
                    choice_group.addView(rb, params);
                }
                break;
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (title) {
            case "trantype_setting":
                //获取选中的RadioButton
                RadioButton trantypeButton = findViewById(radioGroup.getCheckedRadioButtonId());
                setSelect(trantypeButton.getText().toString());
                break;
            case "playmode_setting":
                //获取选中的RadioButton
                RadioButton playmodeButton = findViewById(radioGroup.getCheckedRadioButtonId());
                setSelect(playmodeButton.getText().toString());
                break;
            case "resolution_setting":
                //获取选中的RadioButton
                RadioButton resolutionButton = findViewById(radioGroup.getCheckedRadioButtonId());
                setSelect(resolutionButton.getText().toString());
                break;

            case "bitrate_setting":
                //获取选中的RadioButton
                RadioButton bitrateButton = findViewById(radioGroup.getCheckedRadioButtonId());
                setSelect(bitrateButton.getText().toString());
                break;
        }

    }

    /**
     * Scans the topic's list for an entry equal to s and uses its index to choose the stored
     * string. Indexes beyond the named ones fall into the final else. The sender then receives the
     * typed value read back from Confhelper rather than s itself. onBackPressed runs whether or
     * not a label matched, so the screen closes after every tap.
     */
    private void setSelect(String s) {

        switch (title) {
            case "trantype_setting":
                for (int i = 0; i < trantype_list.size(); i++) {
                    if (trantype_list.get(i).equals(s)) {
                        // Index 0 stores "TCP" and any other matching index stores "UDP". The
                        // break stops the scan at the first entry when it matches.
                        if (i == 0) {
                            Confhelper.getInstance().setTran_type("TCP");
                            // getTranType converts the stored string to the sender's TranType and
                            // falls back to TCP if the string matches neither description.
                            BJCastSender.getInstance().setTranType(Confhelper.getInstance().getTranType());
                            Log.i(TAG, Confhelper.getInstance().getTranType().toString());
                            break;
                        } else {
                            Confhelper.getInstance().setTran_type("UDP");
                            BJCastSender.getInstance().setTranType(Confhelper.getInstance().getTranType());
                            Log.i(TAG, Confhelper.getInstance().getTranType().toString());
                        }

                    }
                }
                // Closes this screen after the pick and returns to whatever launched it.
                onBackPressed();
                break;
            case "playmode_setting":
                for (int i = 0; i < playmode_list.size(); i++) {
                    if (playmode_list.get(i).equals(s)) {
                        // Index 0, index 1 and any later index each store a different mode string.
                        // getPlayerMode turns the first into REALTIME, the third into NORMAL, and
                        // the second or anything else into MEDIA.
                        if (i == 0) {
                            Confhelper.getInstance().setPlayer_mode("实时模式");
                            BJCastSender.getInstance().setPlayerMode(Confhelper.getInstance().getPlayerMode());
                            Log.i(TAG, Confhelper.getInstance().getPlayerMode().toString());
                        } else if (i == 1) {
                            Confhelper.getInstance().setPlayer_mode("影音模式");
                            BJCastSender.getInstance().setPlayerMode(Confhelper.getInstance().getPlayerMode());
                            Log.i(TAG, Confhelper.getInstance().getPlayerMode().toString());
                        } else {
                            Confhelper.getInstance().setPlayer_mode("普通模式");
                            BJCastSender.getInstance().setPlayerMode(Confhelper.getInstance().getPlayerMode());
                            Log.i(TAG, Confhelper.getInstance().getPlayerMode().toString());
                        }
                    }
                }
                onBackPressed();
                break;
            case "resolution_setting":
                for (int i = 0; i < resolution_list.size(); i++) {
                    if (resolution_list.get(i).equals(s)) {
                        if (i == 0) {
                            // These strings equal the desc values of Confhelper.Resolution.
                            // getResolution therefore turns index 0 into RESOLUTION_1080P and any
                            // other index into RESOLUTION_720P.
                            Confhelper.getInstance().setResolution("1920*1080");
                            BJCastSender.getInstance().setResolution(Confhelper.getInstance().getResolution());
                            Log.i(TAG, Confhelper.getInstance().getResolution().toString());
                        } else {
                            Confhelper.getInstance().setResolution("1280*720");
                            BJCastSender.getInstance().setResolution(Confhelper.getInstance().getResolution());
                            Log.i(TAG, Confhelper.getInstance().getResolution().toString());
                        }

                    }
                }
                onBackPressed();
                break;

            case "bitrate_setting":
                for (int i = 0; i < bitrate_list.size(); i++) {
                    if (bitrate_list.get(i).equals(s)) {
                        // Example: picking the third entry (index 2) stores "4M". getBitrate has
                        // no "4M" case and reaches its final else, so setConfBitrate receives
                        // 4000000. Index 0 yields 512000, index 1 yields 2000000, and later
                        // indexes yield 8000000.
                        if (i == 0) {
                            Confhelper.getInstance().setBitrate("512K");
                            BJCastSender.getInstance().setConfBitrate(Confhelper.getInstance().getBitrate());
                            // Logs the stored string, not the integer handed to the sender.
                            Log.i(TAG, Confhelper.getInstance().getBitrateString());
                        } else if (i == 1) {
                            Confhelper.getInstance().setBitrate("2M");
                            BJCastSender.getInstance().setConfBitrate(Confhelper.getInstance().getBitrate());
                            Log.i(TAG, Confhelper.getInstance().getBitrateString());
                        } else if (i == 2) {
                            Confhelper.getInstance().setBitrate("4M");
                            BJCastSender.getInstance().setConfBitrate(Confhelper.getInstance().getBitrate());
                            Log.i(TAG, Confhelper.getInstance().getBitrateString());
                        } else {
                            Confhelper.getInstance().setBitrate("8M");
                            BJCastSender.getInstance().setConfBitrate(Confhelper.getInstance().getBitrate());
                            Log.i(TAG, Confhelper.getInstance().getBitrateString());
                        }
                    }
                }
                onBackPressed();
                break;
        }
    }
}
