/*
 * Base class for the Robolectric tests, which takes the Android host's part around the app. It
 * creates ScreenShareService and routes bindService to its binder, starts MainActivity, fakes
 * Wi-Fi connect and disconnect broadcasts, grants screen capture with a proxy projection, and
 * builds FloatwindowService once the app asks for it. Subclasses call startApp or foundByDiscovery
 * first. They then drive the screen with pressShare, grantCapture and answerDialog, and read
 * results from receiver output, views and toasts. The main looper is idled after every step so
 * that posted work runs, while waitFor and printed poll for up to 5 s for work on other threads.
 */
package com.ixtavik.screenshare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.imp.BJCastSenderMgr;
import com.ixtavik.imp.WifiStateManager;
import com.ixtavik.project.sender.BJCastSender;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import receiver.ReceiverStandIn;

/**
 * Plays the host's part under Robolectric as BUILD-NOTES.md says: it creates the services as
 * Android would, gives Wi-Fi an address, answers the screen-capture consent and runs receiver
 * stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Controllers are kept so tearDownHost can take each component down; null means the test never
     * created it or has already destroyed it itself.
     */
    protected Application app;
    protected ServiceController<ScreenShareService> service;
    protected ActivityController<MainActivity> main;
    protected ServiceController<FloatwindowService> floatWindow;
    /** The callbacks that the granted projection was given; their onStop ends the capture. */
    protected final List<IMediaProjectionCallback> projectionCallbacks = new ArrayList<>();
    /**
     * Every receiver made through receiver(), closed after each test whether it passed or not.
     */
    private final List<ReceiverStandIn> receivers = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // Cleared before as well as after, so a test starts clean even if an earlier one broke off
        // before its tearDown finished.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted by default, so FloatDialog stays away; tests of the prompt
        // turn it off before calling startApp.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDownHost() throws Exception {
        // Taken down in reverse order of creation: the activity first, then the float window it
        // started, then the service it bound.
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (floatWindow != null) {
            floatWindow.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        for (ReceiverStandIn receiver : receivers) {
            receiver.close();
        }
        resetSingletons();
    }

    /** The singletons outlive a test in Robolectric's class loader: each test starts from none. */
    private static void resetSingletons() throws Exception {
        // Read reflectively through the static field instance, so get(null) needs no object; the
        // manager is unregistered from the default EventBus so that later events cannot reach an
        // object from an earlier test.
        Object manager = instance(BJCastSenderMgr.class).get(null);
        if (manager != null && EventBus.getDefault().isRegistered(manager)) {
            EventBus.getDefault().unregister(manager);
        }
        // BJCastSender's own instance is uninitialised rather than nulled, so the same sender
        // object is reused by the next test.
        BJCastSender.getInstance().uninit();
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and setUp fails.
        for (Class<?> type : new Class<?>[]{BJCastSenderMgr.class, WifiStateManager.class, Confhelper.class}) {
            instance(type).set(null, null);
        }
    }

    private static Field instance(Class<?> type) throws NoSuchFieldException {
        Field field = type.getDeclaredField("instance");
        // setAccessible lets the test read and write the field whatever its access modifier.
        field.setAccessible(true);
        return field;
    }

    /** Creates ScreenShareService, hands its binder to bindService, then starts the main screen. */
    protected MainActivity startApp() {
        Intent intent = new Intent(app, ScreenShareService.class);
        // Only onCreate runs here; bindService from the activity is then answered with the binder
        // that onBind returns, as a real binding would deliver it.
        service = Robolectric.buildService(ScreenShareService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenShareService.class), service.get().onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posted connection callback and the activity's other posted work, so the labels
        // are already set on return.
        idle();
        return main.get();
    }

    /** Starts the app and connects Wi-Fi on 127.0.0.1 until discovery finds a receiver. */
    protected MainActivity foundByDiscovery() throws Exception {
        MainActivity activity = startApp();
        connectWifi("127.0.0.1");
        // An enabled share button is the sign that a receiver was found and shown.
        waitFor("a receiver", () -> activity.findViewById(R.id.share_button).isEnabled());
        return activity;
    }

    protected ReceiverStandIn receiver(String address, String name, String pin, boolean refuse) throws Exception {
        // The pin and refuse flag go to ReceiverStandIn unchanged; the tests pass a null pin for a
        // receiver that asks for none.
        ReceiverStandIn receiver = new ReceiverStandIn(address, name, pin, refuse);
        receivers.add(receiver);
        return receiver;
    }

    protected void setWifiAddress(String ip) throws Exception {
        // Sets only the address in the connection info; the app hears nothing until connectWifi
        // sends the broadcast.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Gives Wi-Fi this address and tells the app, as the system does on a connect. */
    protected void connectWifi(String ip) throws Exception {
        // The address is set before the broadcast, so whatever handles the broadcast already sees
        // the new address.
        setWifiAddress(ip);
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    protected void disconnectWifi() {
        sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private void sendNetworkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Wi-Fi type with subtype 0 and marked available; sendBroadcast only queues delivery, so
        // idle runs the app's receivers before this returns.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** Waits out MainActivity's 1000 ms guard, then presses share. */
    protected static void pressShare(Activity activity) throws InterruptedException {
        // 1100 ms is 100 ms over the guard, so a press that follows an earlier press is not
        // ignored.
        Thread.sleep(1100);
        activity.findViewById(R.id.share_button).performClick();
        idle();
    }

    /** Grants the screen-capture consent that the activity asked for last. */
    protected void grantCapture(Activity activity) {
        final Binder binder = new Binder();
        // A dynamic proxy plays the system's IMediaProjection: asBinder returns the binder it is
        // attached to, start and registerCallback record their callback argument, and stop calls
        // every recorded onStop.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "start":
                        case "registerCallback":
                            projectionCallbacks.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "stop":
                            stopCallbacks();
                            return null;
                        default:
                            return null;
                    }
                });
        // attachInterface lets the binder hand back this proxy in-process when the app turns the
        // binder into an IMediaProjection.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no consent asked", request);
        // The consent request is answered with RESULT_OK and the projection binder under
        // EXTRA_MEDIA_PROJECTION, as if the user had accepted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(extras));
        idle();
    }

    /** Creates FloatwindowService once the app has started it, as Android would. */
    protected FloatwindowService createFloatWindow() {
        Intent started;
        // Started-service intents are consumed until FloatwindowService's turns up, so earlier
        // ones such as ScreenShareService's own start are dropped; the assertion fails once the
        // queue runs out.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("FloatwindowService not started", started);
        } while (!started.getComponent().getClassName().equals(FloatwindowService.class.getName()));
        // Built from the intent the app sent, so onCreate sees its extras; only create runs.
        floatWindow = Robolectric.buildService(FloatwindowService.class, started).create();
        return floatWindow.get();
    }

    /** The system ends the capture. */
    protected void endCapture() throws Exception {
        stopCallbacks();
        idle();
    }

    private void stopCallbacks() throws Exception {
        // Iterates over a copy so that a callback that registers or removes callbacks during
        // onStop cannot cause a ConcurrentModificationException.
        for (IMediaProjectionCallback callback : new ArrayList<>(projectionCallbacks)) {
            callback.onStop();
        }
    }

    protected static void idle() {
        // Runs every task that is due on the main looper; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 5 s. The looper is idled before each check, so main-thread results
        // of background work are seen. The condition is always tried at least once, and fail
        // throws, which ends the loop.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The next line that the receiver prints starting with prefix. */
    protected static String printed(ReceiverStandIn receiver, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // poll removes lines from the queue, so lines skipped here for a wrong prefix are gone
            // for later calls.
            String line = receiver.printed.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        fail("receiver printed no " + prefix);
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    /** Types text into the input dialog that the app showed last and presses Ok. */
    protected static void answerDialog(String text) {
        // Assumes the latest dialog is the support AlertDialog; any other dialog makes the cast
        // throw.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in a depth-first walk of the window's views gets the text.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check in the loop condition makes a leaf view that is not an EditText
        // return null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest toast's text; ToastUtils builds its toast with a view of its own. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // With no toast, or a toast without its own view, the code falls back to the text that
        // Robolectric recorded.
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // Expects ToastUtils's view to hold its text in a TextView with the id
        // android.R.id.message.
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }
}
