package com.welvevan.videochat;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.telnenor.api.DeviceCfg;
import com.telnenor.api.ManraApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fr.welralin.webrtcclient.Helper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would: the backend replacement, a fresh device id, the app installed
 * from elsewhere than Play (as the start command runs it), MainActivity started and the main
 * looper turning with the clock.
 */
public final class AppHost {

    /**
     * Starts MainActivity on a device the backend has never seen and waits for the chat tab.
     * The app's static state of an earlier test in this sandbox is dropped first.
     */
    public static MainActivity start(String device) {
        final MainActivity activity = launch(device).get();
        idleUntil("chat tab", () -> chat(activity) != null && chat(activity).getView() != null
                && chat(activity).getLocalStatus() == TypeHelper.ONLINE);
        return activity;
    }

    /**
     * Starts MainActivity and returns at once, with the controller that can turn the screen;
     * nothing has been signed in yet.
     */
    public static ActivityController<MainActivity> launch(String device) {
        backend.Launcher.ensureStarted();
        reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app with a profile that is ready for calls (gender, birthday, user name). */
    public static MainActivity startReady(String device, String userName, int gender) {
        backend.Launcher.ensureStarted();
        Peer.signIn(device).api("newToken", "user_name", userName, "gender", gender, "birthday", "1/6/2000");
        return start(device);
    }

    public static com.welvevan.videochat.fragments.ChatFragment chat(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        return f instanceof com.welvevan.videochat.fragments.ChatFragment ? (com.welvevan.videochat.fragments.ChatFragment) f : null;
    }

    /** The fragment in the tab frame. */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Turns the main looper, with the clock following real time, for the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            step();
    }

    /** Turns the main looper until the condition holds; fails after 20 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            step();
        }
    }

    private static void step() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the clock on, running what was posted for that time. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    public static String toast() {
        // A plain text toast, such as the licence error, has no view.
        return ShadowToast.getLatestToast() == null ? null
                : ShadowToast.getLatestToast().getView() == null ? ShadowToast.getTextOfLatestToast()
                : String.valueOf(((android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.telnenor.api.R.id.message)).getText());
    }

    /** A finger swipe over the view: forward is right to left. */
    public static void swipe(View view, boolean forward) {
        long t = SystemClock.uptimeMillis();
        float from = forward ? 250 : 50, to = forward ? 50 : 250;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The app keeps its socket, device id and stored objects in static fields; a test in the
     * same sandbox starts like a new process.
     */
    static void reset() {
        try {
            Field client = Helper.class.getDeclaredField("client");
            client.setAccessible(true);
            Object socket = client.get(null);
            if (socket != null) {
                ((com.github.nkzawa.socketio.client.Socket) socket).off();
                ((com.github.nkzawa.socketio.client.Socket) socket).close();
            }
            client.set(null, null);
            set(Helper.class, "isConnected", false);
            set(DeviceCfg.class, "deviceId", null);
            set(ManraApi.class, "shared", null);
            set(Session.class, "user", null);
            ManraApi.clearHeaders();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field of one of the app's objects. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean granted(String permission) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
