/*
 * Keeps the screen-share settings (transfer type, play mode, resolution, bitrate) as strings in a
 * private SharedPreferences file named after the app_name string, behind one lazily created
 * instance. Set methods write a string under one of four keys. Typed getters read it back with a
 * default and translate it into the sender's enums or a bits-per-second integer, returning a fixed
 * fallback for unrecognised text. Callers write a string and then read the typed value back, so
 * their spellings must match the getters' comparisons.
 */
package com.ixtavik.screenshare;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtavik.project.sender.PlayMode;
import com.ixtavik.project.sender.TranType;

public class Confhelper {
    /**
     * Field initializers run before the constructor body, so this context is ready when the
     * constructor opens the preferences. ScreenShareApp must already hold its context at the first
     * getInstance call.
     */
    public Context context = ScreenShareApp.getContext().getApplicationContext();
    private static Confhelper instance = null;
    SharedPreferences sharedPreferences;
    /**
     * One editor shared by the four commit-based setters. Each commit writes to storage before
     * returning.
     */
    private SharedPreferences.Editor editor ;

    public static final String RESOLUTION_LIST_KEY = "resolution_list_key";
    public static final String PLAYER_MODE_KEY = "player_mode_key";
    public static final String TRAN_TYPE_KEY = "tran_type_key";
    public static final String BR_LIST_KEY = "bitrate_list_key";

    public Confhelper() {
        sharedPreferences =context.getSharedPreferences(context.getResources().getString(R.string.app_name),Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();

    }
    //单例模式 增加同步锁
    public static Confhelper getInstance() {
        if (instance == null) {
            synchronized (Confhelper.class) {
                if (instance == null) {
                    instance = new Confhelper();
                }
            }
        }
        return instance;
    }

    public void setPlayer_mode(String player_mode) {

        this.editor.putString(PLAYER_MODE_KEY, player_mode);
        this.editor.commit();
    }

    public void setResolution(String resolution){
        this.editor.putString(RESOLUTION_LIST_KEY, resolution);
        this.editor.commit();
    }
    public void setTran_type(String tran_type) {

        this.editor.putString(TRAN_TYPE_KEY, tran_type);
        this.editor.commit();
    }

    public void setBitrate(String bitrate) {

        this.editor.putString(BR_LIST_KEY, bitrate);
        this.editor.commit();
    }

    /**
     * Uses a fresh editor and apply(), so the call returns at once and the write finishes in the
     * background. This differs from the commit-based setters.
     */
    private void setItem(String key, String value) {
        synchronized (this) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
    public String getTranString() {
        return this.sharedPreferences.getString(TRAN_TYPE_KEY, "TCP");
    }

    public void setTranString(String tran_type) {
        this.setItem(Confhelper.TRAN_TYPE_KEY, tran_type);
    }

    /**
     * Unrecognised text yields TCP, the same result as the default.
     */
    public TranType getTranType() {
        String tran_type = this.getTranString();
        if (tran_type.equals(TranType.TCP.getDesc())) {
            return TranType.TCP;
        } else if (tran_type.equals(TranType.UDP.getDesc())) {
            return TranType.UDP;
        } else {
            return TranType.TCP;
        }
    }

    public String getPlayerModeString() {
        return this.sharedPreferences.getString(PLAYER_MODE_KEY, "影音模式");
    }

    /**
     * Both the default string and any text other than the two compared strings give MEDIA.
     */
    public PlayMode getPlayerMode() {
        String play_mode = this.getPlayerModeString();
        if (play_mode.equals("实时模式")) {
            return PlayMode.REALTIME;
        } else if (play_mode.equals("普通模式")) {
            return PlayMode.NORMAL;
        } else {
            return PlayMode.MEDIA;
        }

    }

    public String getResolutionString() {
        return this.sharedPreferences.getString(RESOLUTION_LIST_KEY, Resolution.RESOLUTION_720P.getDesc());
    }

    public void setResolutionString(String resolution) {
        this.setItem(Confhelper.RESOLUTION_LIST_KEY, resolution);
    }

    /**
     * Only an exact "1920*1080" gives 1080P. The default and every other string give 720P.
     */
    public com.ixtavik.project.sender.Resolution getResolution() {
        String resolution = this.getResolutionString();
        if (resolution.equals(Confhelper.Resolution.RESOLUTION_1080P.getDesc())) {
            return com.ixtavik.project.sender.Resolution.RESOLUTION_1080P;
        } else {
            return com.ixtavik.project.sender.Resolution.RESOLUTION_720P;
        }
    }

    public String getBitrateString() {
        return this.sharedPreferences.getString(BR_LIST_KEY, "2M");
    }

    public void setBitrateString(String bandWidth) {
        synchronized (this) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.putString(BR_LIST_KEY, bandWidth);
            editor.apply();
        }

    }

    /**
     * Returns bits per second. The default "2M" gives 2000000, while "4M" and any unlisted string
     * fall through to 4000000.
     */
    public int getBitrate() {
        String val = this.sharedPreferences.getString(BR_LIST_KEY, "2M");
        if (val.equals("2M")) {
            return 2000000;
        } else if (val.equals("1M")) {
            return 1000000;
        } else if (val.equals("512K")) {
            return 512000;
        } else if (val.equals("8M")) {
            return 8000000;
        } else
            return 4000000;

    }


    /**
     * The desc strings are what ChoiseActivity stores and what getResolution compares against.
     */
    public enum Resolution {
        RESOLUTION_1080P(0, "1920*1080"),
        RESOLUTION_720P(1, "1280*720");


        @Override
        public String toString() {
            return "Resolution{" +
                    "desc='" + desc + '\'' +
                    '}';
        }

        private int value;
        private String desc;

        Resolution(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getDesc() {
            return this.desc;
        }
    }



}
