/*
 * Binder handed to bound clients that also owns a background HandlerThread. init starts the thread
 * and queues one MSG_READ_CONF; handling it copies bitrate, resolution, transport type and player
 * mode from Confhelper into the BJCastSender singleton, off the main thread. fini stops the thread
 * and drops the handler, after which postMessage does nothing.
 */
package com.ixtavik.screenshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixtavik.project.sender.BJCastSender;

public class ScreenShareContext extends Binder {
    public ScreenShareContext(Context ctx){
        this.ctx = ctx;
    }

    /**
     * A static nested class holds the context explicitly, so the handler keeps no hidden outer
     * reference. Message codes other than MSG_READ_CONF are ignored.
     */
    private static class BackgroundMsgHandler extends Handler {
        private ScreenShareContext ctx;
        public BackgroundMsgHandler(Looper l, ScreenShareContext ctx) {
            super(l);
            this.ctx = ctx;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_READ_CONF:
                    ctx.readConf();
                    break;
            }

        }
    }

    boolean init(){
        mBackgroundThread = new HandlerThread("ScreenShareContext_thread");
        mBackgroundThread.start();
        mBackgroundHandler = new BackgroundMsgHandler(mBackgroundThread.getLooper(),this);

        Message msg = mBackgroundHandler.obtainMessage();
        msg.what = MSG_READ_CONF;
        postMessage(msg);
        return true;
    }
    public void fini(){
        if (mBackgroundThread != null) {
            mBackgroundThread.quit();
            try {
                // quit discards messages still queued, and join waits until the looper thread has
                // ended, so no readConf is still running once fini returns.
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    public Context ctx;
    private static final String TAG = "ScreenShare";

    private HandlerThread mBackgroundThread;
    private BackgroundMsgHandler mBackgroundHandler;

    /**
     * Calls before init or after fini are dropped silently, and failures to send are only logged.
     */
    public void postMessage(Message msg){
        if(mBackgroundHandler!=null){
            try{
                mBackgroundHandler.sendMessage(msg);
            }catch(Exception e){
                Log.e(TAG,"ScreenShareContext_thread postMessage failed");
            }
        }
    }

    public static final int MSG_READ_CONF = 1;
    private void readConf(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        settings.getString(Confhelper.getInstance().getBitrateString(), "2M");
        BJCastSender.getInstance().setConfBitrate(Confhelper.getInstance().getBitrate());
        BJCastSender.getInstance().setResolution(Confhelper.getInstance().getResolution());
        BJCastSender.getInstance().setTranType(Confhelper.getInstance().getTranType());

        BJCastSender.getInstance().setPlayerMode(Confhelper.getInstance().getPlayerMode());

    }

    /**
     * Maps a bitrate label to bits per second: "2M" gives 2000000, "1M" gives 1000000, and any
     * other label, such as "4M" or "", gives 4000000. A null label throws NullPointerException.
     */
    public static int getconfBr(String bitrate){

        if(bitrate.equals("2M"))
            return 2000000;
        else if(bitrate.equals("1M"))
            return 1000000;
        else
            return 4000000;
    }
}
