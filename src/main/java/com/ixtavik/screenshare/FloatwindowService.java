/*
 * Runs as an unbound service that, when created, places a 1x1-pixel blue Button in an overlay
 * window the user can drag. onDestroy removes it again. The window is added only on Android M or
 * later, and only when overlay permission is granted; otherwise the service runs with nothing
 * shown. The inner touch listener shares the windowManager and layoutParams fields with
 * showFloatingWindow and moves the window by editing those parameters.
 */
package com.ixtavik.screenshare;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class FloatwindowService extends Service{
    private static final String TAG = "FloatwindowService";
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    Button button;
    @Override
    public void onCreate() {
        super.onCreate();
        showFloatingWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        // Returns the Service default restart mode without reading the intent.
        return super.onStartCommand(intent, flags, startId);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start and stop.
        return null;
    }
    private void showFloatingWindow()   {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {

            if (Settings.canDrawOverlays(this)) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                //通过WindowManager新建一个按钮
                button = new Button(getApplicationContext());
                //设置按钮的背景，注意假如使用的背景是一张图片，请确保width和height都大于0
                button.setBackgroundColor(Color.BLUE);
                //给按钮设置一个触摸监听事件
                button.setOnTouchListener(new FloatingOnTouchListener());

                //新建一个参数对象，供给windowManager添加控件时使用
                layoutParams = new WindowManager.LayoutParams();

                //根据不同系统版本选择不同的type，弹窗才不会被拦截
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O on, apps must use TYPE_APPLICATION_OVERLAY. Older versions
                    // use TYPE_SYSTEM_ALERT instead.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }

                layoutParams.format = PixelFormat.RGBA_8888;
                // Width and height are in pixels, so the window covers one pixel. x and y start at
                // 0 and are shifted by the drag listener.
                layoutParams.width = 1;
                layoutParams.height = 1;
                layoutParams.x = 0;
                layoutParams.y = 0;
                /*
                FLAG_NOT_FOCUSABLE    该Window不会获取焦点，但可以接收触摸事件
                FLAG_NOT_TOUCH_MODAL  Window区域外的触摸事件传递给后面的窗口
                 */
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                //将按钮添加到windowManager中
                windowManager.addView(button, layoutParams);
            }

        }
    }



    @Override
    public void onDestroy() {
        // 没有悬浮窗权限时按钮未被添加
        if (windowManager != null && button != null) {
            windowManager.removeView(button);
        }
        super.onDestroy();
    }

    /**
     * x and y hold the last raw screen position seen. Each MOVE adds the difference to the window
     * offset and stores the new position, so the window follows the finger. Example: down at
     * (100,200), then move to (110,195): movedX is 10 and movedY is -5, so layoutParams.x grows by
     * 10 and y shrinks by 5, and (110,195) becomes the new reference.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        //用来记录移动前的坐标
        private int x;
        private int y;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    //获取移动的相对坐标
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    //计算相对距离
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    //赋值更新坐标
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    //更新按钮到添加的WindowManager
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the Button's own touch handling run. As a clickable view it
            // claims the gesture, which keeps later MOVE events reaching this listener.
            return false;
        }
    }
}
