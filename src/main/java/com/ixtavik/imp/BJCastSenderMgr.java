/*
 * Bridges the BJCastSender library to the app: it configures the sender, receives its callbacks
 * and republishes them as event-bus events. A small state machine in envState drives discovery.
 * WifiStateManager moves it between WAIT_WIFI_CONN and WIFI_CONN_READY, and entering
 * WIFI_CONN_READY from WAIT_WIFI_CONN starts render discovery. A discovered render moves it to
 * GET_RENDER and stores the receiver's address, port, mask and name. The singleton registers
 * itself on the event bus when constructed, so Wi-Fi events reach it only after getInstance has
 * been called.
 */
package com.ixtavik.imp;

import android.content.Context;
import android.util.Log;

import com.ixtavik.event.CreateCtrlSessionFailedEvent;
import com.ixtavik.event.GetRenderEvent;
import com.ixtavik.event.RecoderStoppedEvent;
import com.ixtavik.event.WifiStatedChangedEvent;
import com.ixtavik.project.sender.BJCastRender;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.BJCastSenderListener;
import com.ixtavik.project.sender.BJCastSenderPara;
import com.ixtavik.screenshare.Confhelper;
import com.ixtavik.screenshare.ScreenShareApp;
import com.blankj.utilcode.util.LogUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJCastSenderMgr implements BJCastSenderListener {

    private static BJCastSenderMgr instance = null;
    Context context;
    /**
     * Mask of the last discovered render; bit 0 decides needPass.
     */
    private int remoteDeviceMask;
    private boolean needPass;
    private String remoteDeviceName;
    public boolean isNeedPass() {
        return needPass;
    }

    private String remoteReceiverIP;// 远端receiver 的ip
    private int remoteReceiverCtrlPort;

    /**
     * Evaluated from Confhelper when the manager is constructed, then passed to the library by
     * every init call.
     */
    BJCastSenderPara para = new BJCastSenderPara(
            "sender",
            Confhelper.getInstance().getTranType(),
            Confhelper.getInstance().getPlayerMode(),
            30,
            Confhelper.getInstance().getBitrate(),
            Confhelper.getInstance().getResolution(),
            true);

    /**
     * lastEnvState holds the state before the most recent change. onEnvSessionStateChanged uses it
     * to tell how WIFI_CONN_READY was reached.
     */
    private EnvState lastEnvState;
    private EnvState envState;

    public static BJCastSenderMgr getInstance() {
        if (instance == null) {
            synchronized (BJCastSenderMgr.class) {
                if (instance == null) {
                    instance = new BJCastSenderMgr();
                }
            }
        }
        return instance;
    }

    public BJCastSenderMgr(){
        // Starting both states at WAIT_WIFI_CONN means the first connection report is a
        // WAIT_WIFI_CONN to WIFI_CONN_READY transition, which triggers discovery.
        setRemoteDeviceMask(0);
        lastEnvState = EnvState.WAIT_WIFI_CONN;
        envState = EnvState.WAIT_WIFI_CONN;
        ScreenShareApp.APP.getEventBus().register(this);
    }


    /**
     * The three-argument overload ignores appContext, so the value of the context field does not
     * matter here.
     */
    public void init(){
        init(context,this,para);
    }

    /**
     * Runs on the main thread for every Wi-Fi event, connected or not, and re-initializes the
     * library with the stored para each time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiStatedChangedEvent(WifiStatedChangedEvent event) {
        init();
    }
    /**
     * Always uses the application context, with the given listener. Returns the library's result.
     */
    public boolean init(Context appContext, BJCastSenderListener listener, BJCastSenderPara para) {
        return BJCastSender.getInstance().init(ScreenShareApp.getContext().getApplicationContext(), listener, para);
    }

    public void onCaptureStart(){

    }
    @Override
    public void onCaptureStop(){
        ScreenShareApp.APP.getEventBus().post(new RecoderStoppedEvent());
    }

    public EnvState getEnvState() {
        return envState;
    }

    /**
     * Side effects of a state change, keyed on the new state. Trace: WAIT_WIFI_CONN to
     * WIFI_CONN_READY calls discoverRender, then setEnvState(FINDING_RENDER) re-enters this
     * method, and its FINDING_RENDER case calls discoverRender again. GET_RENDER falls to default
     * and does nothing.
     */
    private void onEnvSessionStateChanged(EnvState lastEnvState,EnvState envState) {
        switch (envState) {
            case WAIT_WIFI_CONN:
                // Losing Wi-Fi tears down the library's control session.
                BJCastSender.getInstance().destroyCtrlSession();
                envState = EnvState.WIFI_CONN_READY;
                break;

            case WIFI_CONN_READY:
                // Discovery starts here only when coming straight from WAIT_WIFI_CONN.
                if (lastEnvState == EnvState.WAIT_WIFI_CONN){
                    BJCastSender.getInstance().discoverRender(WifiStateManager.getInstance().getLocalIP());
                    setEnvState(EnvState.FINDING_RENDER);
                }
                break;
            case FINDING_RENDER:
                BJCastSender.getInstance().discoverRender(WifiStateManager.getInstance().getLocalIP());
                break;

            default:
                break;
        }
    }

    @Override
    public void onDiscoverRender(BJCastRender render) {


        // Bit 0 of the mask marks a password-protected receiver. For mask 3, 3&1 is 1, so needPass
        // is true; for mask 2 the result is 0, so it is false.
        if ((render.getMask()&0x01) == 0x01){
            needPass = Boolean.TRUE;
        }else{
            needPass = Boolean.FALSE;
        }

        // Each discovery overwrites the stored receiver details, so the most recently reported
        // render wins. Repeating GET_RENDER is ignored by setEnvState's guard.
        setEnvState(EnvState.GET_RENDER);
        setRemoteReceiverIP(render.getIp());
        setRemoteReceiverCtrlPort(render.getPort());
        setRemoteDeviceMask(render.getMask());
        remoteDeviceName = render.getDeviceName();

        LogUtils.wTag("ScreenShare","onDiscoverRender :ip =>" + render.getIp() + "port =>" + render.getPort() + " deviceName => " + render.getDeviceName() + "needpass :" + needPass );

        ScreenShareApp.APP.getEventBus().post(new GetRenderEvent(render.getIp(),render.getPort(),render.getDeviceName(),needPass));

    }

    @Override
    public void onLostRender(BJCastRender render) {
        LogUtils.wTag("ScreenShare","onLostRender :ip =>" + render.getIp() + "port =>" + render.getPort() + " deviceName => " + render.getDeviceName() );
    }

    @Override
    public void onCreateCtrlSessionFailed(int errorCode) {
        Log.i("ScreenShare","ERR ："+errorCode);
        // Forwards the library's error code unchanged to event-bus subscribers.
        ScreenShareApp.APP.getEventBus().post(new CreateCtrlSessionFailedEvent(errorCode));
    }

    @Override
    public void onNotifyFullScreenStatus(int status) {

    }


    /**
     * Only a real change is logged, recorded and acted on; setting the current state again does
     * nothing. lastEnvState is written before the callback, so a nested setEnvState sees the state
     * this call just set as its previous state.
     */
    public void setEnvState(EnvState s) {
        if (envState != s) {
            LogUtils.i("setEnvState: from " + envState.toString() + " to " + s.toString());
            lastEnvState = envState;
            envState = s;
            onEnvSessionStateChanged(lastEnvState,envState);
        }
    }

    public int getRemoteDeviceMask() {
        return remoteDeviceMask;
    }

    public String getRemoteReceiverIP() {
        return remoteReceiverIP;
    }

    public void setRemoteReceiverIP(String remoteReceiverIP) {
        this.remoteReceiverIP = remoteReceiverIP;
    }

    public int getRemoteReceiverCtrlPort() {
        return remoteReceiverCtrlPort;
    }

    public void setRemoteReceiverCtrlPort(int remoteReceiverCtrlPort) {
        this.remoteReceiverCtrlPort = remoteReceiverCtrlPort;
    }

    public void setRemoteDeviceMask(int remoteDeviceMask) {
        this.remoteDeviceMask = remoteDeviceMask;
    }

    public String getRemoteDeviceName() {
        return remoteDeviceName;
    }
}
