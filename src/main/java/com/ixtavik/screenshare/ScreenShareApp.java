/*
 * Application subclass that publishes itself as APP, along with the application context and the
 * default EventBus, which the activities and the service reach through these statics. It also
 * initialises the utility library and turns on console logging.
 */
package com.ixtavik.screenshare;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import org.greenrobot.eventbus.EventBus;

public class ScreenShareApp extends Application {

    private static Context context;
    EventBus eventBus;
    public static ScreenShareApp APP;

    public static Context getContext() {
        return context;
    }

    public EventBus  getEventBus(){
        return  eventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Utils.init(this);
        APP = this;
        eventBus = EventBus.getDefault();
        LogUtils.getConfig().setConsoleSwitch(true);
    }
}
