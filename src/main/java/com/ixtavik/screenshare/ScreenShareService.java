/*
 * Long-lived service that owns sender set-up. onCreate initialises the sender manager and the
 * Wi-Fi manager, then starts a ScreenShareContext whose background thread loads configuration into
 * the sender. It also posts a non-clearable notification that reopens MainActivity. Binding
 * returns that context, and MainActivity only uses the connection as a sign that set-up has run.
 * onDestroy uninitialises the sender and then stops the context's thread.
 */
package com.ixtavik.screenshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixtavik.imp.BJCastSenderMgr;
import com.ixtavik.imp.WifiStateManager;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.BJCastSenderListener;
import com.ixtavik.project.sender.BJCastSenderPara;

public class ScreenShareService extends Service {

    private static final String TAG = "ScreenShare";

    private ScreenShareContext shareCtx;


    private Notification.Builder mBuilder;

    public NotificationManager mNotificationManager;


    @Override
    public void onCreate() {
        super.onCreate();

        BJCastSenderMgr.getInstance().init();
        WifiStateManager.getInstance().init(ScreenShareApp.getContext().getApplicationContext());

        shareCtx=new ScreenShareContext(this);
        shareCtx.init();

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front when the
        // notification is tapped, instead of stacking a new one on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel, so the channel is created before the
            // builder that names it. Creating it again with the same id on a later onCreate leaves
            // the existing channel in place.
            String CHANNEL_ONE_ID = "default";
            String CHANNEL_ONE_NAME = "Primary Channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setVibrationPattern(new long[]{ 0 });
            mNotificationManager.createNotificationChannel(notificationChannel);
            if (mBuilder == null) {
                mBuilder = new Notification.Builder(this, CHANNEL_ONE_ID);
            }
        } else {
            mBuilder = new Notification.Builder(this);
        }

        Notification notification = mBuilder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_is_running))
                .setContentIntent(pi)
                .build();

        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; it is posted with
        // notify, not startForeground.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if (mNotificationManager != null)
            mNotificationManager.notify(0x1235 , notification);
    }

    /**
     * Initialises the sender with the application context and the given listener; the context
     * argument is not used.
     */
    public boolean init(Context context, BJCastSenderListener listener, BJCastSenderPara para)
    {
        return BJCastSender.getInstance().init(ScreenShareApp.getContext().getApplicationContext(), listener,para);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"ScreenShareService onStartCommand:");

        // Returns the Service default, so restart after the process is killed follows the
        // platform's default behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"ScreenShareService onDestroy: ");
        // The sender is uninitialised before the context thread is stopped; shareCtx only exists
        // between onCreate and onDestroy.
        BJCastSender.getInstance().uninit();
        super.onDestroy();
        shareCtx.fini();
        shareCtx=null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG,"ScreenShareService onConfigurationChanged: ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"ScreenShareService onBind");
        // Every client receives the same ScreenShareContext instance created in onCreate.
        return shareCtx;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"ScreenShareService onUnbind");
        return super.onUnbind(intent);
    }




}
