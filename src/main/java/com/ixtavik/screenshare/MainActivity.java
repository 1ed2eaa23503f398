/*
 * Main screen of the sender. It starts and binds ScreenShareService, then copies the state held by
 * the BJCastSenderMgr, BJCastSender and WifiStateManager singletons into two status texts and a
 * share button. Receivers reported through GetRenderEvent are remembered by IP. A share click
 * either ends the current session or asks the system for screen-capture consent, and that result
 * opens a control session to the typed or discovered IP, using the stored port and name plus any
 * entered PIN. Event-bus handlers run on the main thread and react to Wi-Fi changes, session
 * failures and recorder stops; this activity is registered from onCreate to onDestroy.
 */
package com.ixtavik.screenshare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.event.CreateCtrlSessionFailedEvent;
import com.ixtavik.event.GetRenderEvent;
import com.ixtavik.event.RecoderStoppedEvent;
import com.ixtavik.event.WifiStatedChangedEvent;
import com.ixtavik.imp.BJCastSenderMgr;
import com.ixtavik.imp.EnvState;
import com.ixtavik.imp.WifiStateManager;
import com.ixtavik.project.sender.BJCastSender;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_CODE = 1;
    public static final String TAG = "ScreenShare";
    private Button shareButton;
    private Button settingButton;
    private Button ipSettingButton;
    private TextView renderInfoText;
    private TextView wifiInfoText;
    private Intent startFloatIntent;
    /**
     * Time of the last accepted share click, in epoch milliseconds. Because it starts at
     * construction time, the debounce in onClick ignores share clicks in the first second after
     * the activity is created.
     */
    private long shareTime=System.currentTimeMillis();
    /**
     * IP entered in the IP dialog; while it is null, onActivityResult falls back to the receiver
     * IP held by the manager.
     */
    private String  mDestIpAddr;
    /**
     * PIN passed to createCtrlSession: taken from the PIN dialog, or an empty string when the
     * receiver's mask does not ask for one.
     */
    private String  mPass;

    private MediaProjectionManager mMediaProjectionManager;
    private boolean isServiceReady = false;

    private boolean isfinddev = false;

    /**
     * Starting the service before binding it keeps the service running after unbindService in
     * onDestroy, since a started service lives until it is stopped.
     */
    private void startShareService()
    {
        Intent intent=new Intent(this,ScreenShareService.class);
        startService(intent);
    }
    private void bindShareService()
    {
        Intent intent=new Intent(this,ScreenShareService.class);
        this.bindService(intent, svcConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The binder is never read. The callback only signals that the service has been created, and
     * its onCreate has already initialised the managers that onServiceReady reads.
     */
    private ServiceConnection svcConnection=new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG,"onServiceConnected: componentName:3"+componentName.getShortClassName());

            isServiceReady=true;

            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG,"onServiceDisconnected: componentName:"+componentName.getShortClassName());
        }
    };


    private void initView()
    {
        renderInfoText=findViewById(R.id.renderInfoText);
        wifiInfoText=findViewById(R.id.wifiInfoText);
        shareButton=findViewById(R.id.share_button);
        settingButton=findViewById(R.id.setting_button);
        ipSettingButton=findViewById(R.id.ipSetting_button);
        settingButton.setOnClickListener(this);
        ipSettingButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        shareButton.setEnabled(false);
        // A single intent is kept so that the same one can start the floating-window service and
        // later stop it.
        startFloatIntent=new Intent(this, FloatwindowService.class);
    }




    /**
     * Rebuilds the status from the singletons when the bind completes, so the screen matches
     * sender state that already existed before this activity did.
     */
    private void onServiceReady()
    {
        if(WifiStateManager.getInstance().isConnected())
            wifiInfoText.setText(R.string.wifi_connect_ready);

        else
            wifiInfoText.setText(R.string.wifi_connect_not_ready);

        // The button is enabled only in GET_RENDER. Its label then follows whether a share session
        // already exists, so a running session shows the stop text.
        if(BJCastSenderMgr.getInstance().getEnvState()==EnvState.GET_RENDER)
        {
            renderInfoText.setText(R.string.render_device);

            renderInfoText.append(":"+WifiStateManager.getInstance().getLocalIP());

            if(BJCastSender.getInstance().haveShareSession())
            {
                shareButton.setEnabled(true);
                shareButton.setText(R.string.stop_share_text);
            }
            else
            {
                shareButton.setEnabled(true);
                shareButton.setText(R.string.start_share_text);
            }
        }
        else
        {
            renderInfoText.setText(R.string.render_device_not_found);
            shareButton.setEnabled(false);
            shareButton.setText(R.string.start_share_text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below only run
        // while this activity exists.
        ScreenShareApp.APP.getEventBus().register(this);

        setContentView(R.layout.activity_main);
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startShareService();
        initView();
        bindShareService();//同步显示状态
    }


    @Override
    protected void onStart() {//判断悬浮窗
        super.onStart();
        // Overlay permission is only checked at runtime from API 23; below that nothing is asked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs on every onStart while the permission is missing, including on return from the
            // settings page without granting it. Declining closes the activity.
            if (!Settings.canDrawOverlays(this)) {
                //启动Activity让用户授权
                final FloatDialog dialog = new FloatDialog(this);
                dialog.setYesOnclickListener(new FloatDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        dialog.dismiss();
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), 0);
                    }
                });
                dialog.setNoOnclickListener(new FloatDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                });

                dialog.show();

            }
        }
        Log.i(TAG,"onStart: ");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"onPause: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG,"onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy: ");

        // The sender singleton is uninitialised here as well as in ScreenShareService.onDestroy,
        // while the started service itself keeps running.
        unbindService(svcConnection);
        BJCastSender.getInstance().uninit();
        ScreenShareApp.APP.getEventBus().unregister(this);
    }

    @Override
    public void onClick(View view) {
        long currenttime;
        switch (view.getId()) {
            case R.id.setting_button:
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(intent);
                break;

            case R.id.share_button:
                // Debounce: a click less than 1000 ms after shareTime is dropped. With shareTime
                // 4500, a click at 5200 gives 700 and is ignored, while one at 5600 gives 1100 and
                // goes on. shareTime is refreshed on the no-PIN path and when the PIN dialog is
                // confirmed, but not when a running session is stopped from the PIN branch.
                currenttime=System.currentTimeMillis();
                if(currenttime - shareTime <1000){
                    break;
                }
                // bit 1 of the remote device mask: the receiver requires a PIN
                if((BJCastSenderMgr.getInstance().getRemoteDeviceMask() & 1) == 1) {
                    // With a session running, the click stops it without asking for a PIN.
                    // Otherwise the PIN dialog calls doShare once Ok is pressed.
                    if(BJCastSender.getInstance().haveShareSession()) {
                        doShare();
                    }else {
                        inputPassDialog();
                    }
                }else {
                    // Clearing mPass stops a PIN typed for an earlier receiver from being sent to
                    // this one.
                    mPass = "";
                    shareTime=currenttime  ;
                    doShare();
                }
                break;
            case R.id.ipSetting_button:
                inputIpDialog();

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MediaProjection mediaProjection = mMediaProjectionManager
                .getMediaProjection(resultCode, data);
        // getMediaProjection returns null when the user declined capture, so no session or
        // floating window is started in that case.
        if (mediaProjection == null) {
            Log.e("@@", "media projection is null");
            return;
        }

        // Port and name come from the entry that onGetRenderEvent stored under this IP. If no
        // entry matches, port stays -1 and device_name stays null when they are passed on. The IP is
        // the typed one, or the discovered receiver's when none was typed.
        String ip = mDestIpAddr != null ? mDestIpAddr : BJCastSenderMgr.getInstance().getRemoteReceiverIP();
        int  port=-1;
        String device_name = null;
        String needPass = "";
        // Acts as a lookup by key, so at most one entry is read. If a field is missing, its getter
        // throws and the later fields keep their defaults. For example, with no device_name the
        // port is already set, device_name stays null and needPass stays empty.
        for(String s : hashMap.keySet()){
            if(ip.equals(s)) {
                JSONObject jsonobj = hashMap.get(s);
                try {
                    port = jsonobj.getInt("port");
                    device_name = jsonobj.getString("device_name");
                    needPass = jsonobj.getString("pass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.wTag(TAG,"Mainactivity: castRender:ip =>" +
                ip+"port =>"+
                port+" deviceName => "+
                device_name+"needpass :"+needPass);
        // The floating-window service starts before the session is created; doShare stops it with
        // the same intent when the session is ended.
        startService(startFloatIntent);
        BJCastSender.getInstance().createCtrlSession( ip, port, device_name, mediaProjection,mPass);
        shareButton.setText(R.string.stop_share_text);

        Toast.makeText(this,R.string.start_share_notify_text, Toast.LENGTH_SHORT).show();
    }


    /**
     * Toggles sharing. With a session running, it tears the session down and resets the label at
     * once. Without one, it only launches the consent screen, and the session is created later in
     * onActivityResult.
     */
    private void doShare()
    {
        if(BJCastSender.getInstance().haveShareSession())
        {
            BJCastSender.getInstance().destroyCtrlSession();
            stopService(startFloatIntent);
            shareButton.setText(R.string.start_share_text);
        }
        else
        {
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE);
        }
    }

    /**
     * The PIN is stored in mPass only when Ok is pressed; Cancel stores nothing and starts
     * nothing. This dialog is also reopened by the -16 failure case.
     */
    private void inputPassDialog(){
        final EditText inputPass = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.input_pass).setIcon(android.R.drawable.ic_input_add).setView(
                inputPass).setNegativeButton(
                "Cancel", null);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mPass = inputPass.getText().toString();
                        Log.i(TAG, "pass entered");
                        shareTime = System.currentTimeMillis();
                        doShare();
                    }
                });
        builder.show();
    }

    /**
     * The typed text is taken as is: it becomes mDestIpAddr for later shares, is probed, and
     * replaces the status text. An empty entry is stored as an empty string, which is non-null and
     * so ends the fallback to the discovered IP.
     */
    private void inputIpDialog() {
        final EditText inputServer = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dest_ip).setIcon(android.R.drawable.ic_input_add).setView(
                inputServer).setNegativeButton(
                "Cancel", null);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDestIpAddr = inputServer.getText().toString();
                        Log.i(TAG, "you enter ip: " + mDestIpAddr);
                        BJCastSender.getInstance().probe( mDestIpAddr);
                        renderInfoText.setText(mDestIpAddr);
                    }
                });
        builder.show();
    }



    //此函数在主线程中运行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateCtrlSessionFailedEvent(CreateCtrlSessionFailedEvent event) {
        // Every branch destroys the session and resets the label and status text. Only -16 leaves
        // the button enabled and reopens the PIN dialog for a retry. The other codes disable the
        // button until a new GetRenderEvent enables it again.
        final int errorCode = event.getErrorCode();
        if(errorCode == -14 ) {
            ToastUtils.showShort(R.string.call_reject);
            BJCastSender.getInstance().destroyCtrlSession();
            shareButton.setEnabled(false);
        }else if(errorCode == -16){
            inputPassDialog();
            ToastUtils.showShort(R.string.call_pin_failed);
            BJCastSender.getInstance().destroyCtrlSession();
        }else if ( errorCode == -6 ) {
            ToastUtils.showShort(R.string.call_connect_failed);
            BJCastSender.getInstance().destroyCtrlSession();
            shareButton.setEnabled(false);
        }
        else {
            ToastUtils.showShort(R.string.call_reject_now);
            BJCastSender.getInstance().destroyCtrlSession();
            shareButton.setEnabled(false);
        }

        shareButton.setText(R.string.start_share_text);
        renderInfoText.setText(R.string.render_device_not_found);
    }

    //此函数在主线程中运行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecoderStoppedEvent(RecoderStoppedEvent event) {
        // The session is destroyed and the label reset to the start text; the button stays
        // enabled.
        BJCastSender.getInstance().destroyCtrlSession();

        shareButton.setText(R.string.start_share_text);
    }
    /**
     * Receivers seen so far, keyed by IP; onActivityResult reads port, device_name and pass from
     * the entry for the chosen IP.
     */
    HashMap<String,JSONObject> hashMap = new HashMap<>();
    JSONObject jsonObject = new JSONObject();//登录接收方时接收信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRenderEvent(GetRenderEvent event) {
        LogUtils.wTag(TAG,"Mainactivity: scanRender :ip =>" +
                event.getIp()+"port =>"+
                event.getPort()+" deviceName => "+
                event.getName());

        try {
            // A fresh object is built for each event, so entries already stored are not changed; a
            // later event for the same IP replaces the earlier entry.
            jsonObject = new JSONObject();
            jsonObject.put("port", event.getPort());
            jsonObject.put("device_name",event.getName());
            jsonObject.put("pass",event.getNeedpass());
            hashMap.put(event.getIp(),jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        renderInfoText.setText("IP地址:"+event.getIp()+",设备名称:"+event.getName()+",端口号:"+event.getPort()+";");
        renderInfoText.append("本地IP:"+ WifiStateManager.getInstance().getLocalIP());

        // Any reported receiver re-enables sharing, including after a failure handler disabled it.
        shareButton.setEnabled(true);
    }

    //此函数在主线程中运行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiStatedChangedEvent(WifiStatedChangedEvent event) {
        // Losing Wi-Fi disables the button. Regaining it does not re-enable the button, which
        // waits for the next GetRenderEvent.
        if(!event.isConnected()){
            shareButton.setEnabled(false);
        }

        wifiInfoText.setText(event.isConnected() ? R.string.wifi_connect_ready : R.string.wifi_connect_not_ready);
        // The local-IP text only stays while connected; on disconnect it is overwritten straight
        // away with the not-found text.
        renderInfoText.setText("本地IP地址:"+event.getIppath());
        if(!event.isConnected()) {
            renderInfoText.setText(R.string.render_device_not_found);
            shareButton.setText(R.string.start_share_text);
        }
    }

}
