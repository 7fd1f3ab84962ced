/*
 * Robolectric tests for the library's fragment host, permission helper, device info and small
 * utilities. Most tests build a fresh Host through host(), which first nulls the library's static
 * preferences so one test's state does not reach the next. Other static caches, such as the device
 * id and name, are cleared by reflection through reset. Time zone changes and the registered
 * fragment helper are put back before the test ends. Countdown and sound checks step time with
 * later, and the request check calls idleUntil with a condition before asserting.
 */
package com.telnenor.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.loopj.android.http.TextHttpResponseHandler;
import com.telnenor.api.android.AppHelper;
import com.telnenor.api.android.ManraActivity;
import com.telnenor.api.android.ManraFragment;
import com.telnenor.api.manra.Config;
import com.telnenor.api.manra.Connection;
import com.telnenor.api.manra.Countdown;
import com.telnenor.api.manra.Dates;
import com.telnenor.api.manra.Files;
import com.telnenor.api.manra.Logs;
import com.telnenor.api.manra.LoopjPost;
import com.telnenor.api.manra.PermissionChecker;
import com.telnenor.api.manra.Shared;
import com.telnenor.api.manra.Strings;
import com.telnenor.api.manra.Text;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.welvevan.videochat.AppHost.grant;
import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.AppHost.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L8 fragment host, L11 permissions, L12 device info, L13 utilities. */
@RunWith(RobolectricTestRunner.class)
public class HostUtilTest {
    /** The host activity of the library's tests: one frame for the fragments. */
    public static class Host extends ManraActivity {
        /**
         * The frame gets R.id.main_view before it becomes the content view, and setFrameLayoutId
         * points the library at that same id. The tests then look fragments up by R.id.main_view.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.main_view);
            setContentView(frame);
            setFrameLayoutId(R.id.main_view);
        }
    }

    /** A new host; the library's stored context and preferences start from it. */
    static Host host() {
        // Static fields survive between tests in one JVM, so the field is nulled before setup()
        // creates, starts and resumes the activity.
        reset(ManraApi.class, "shared", null);
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Only static fields can be set, because the receiver given to set is null. Lookup or access
     * failures are rethrown unchecked, so callers need no throws clause.
     */
    static void reset(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * executePendingTransactions applies the commit now, so findFragmentById returns the fragment
     * just placed.
     */
    private static Fragment place(Host host, Fragment fragment) {
        host.setFragment(fragment);
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(R.id.main_view);
    }

    @Test
    public void setFragmentKeepsTheFirstOffTheBackStackAndClearAndRestartWork() {
        Host host = host();
        FragmentManager fragments = host.getSupportFragmentManager();
        Fragment first = new Fragment(), second = new Fragment(), third = new Fragment();
        assertSame(first, place(host, first));
        // The first placement adds no back stack entry. Each later placement adds one, so after
        // the third there are 2, and pressing back returns to the second.
        assertEquals(0, fragments.getBackStackEntryCount());
        place(host, second);
        assertSame(third, place(host, third));
        assertEquals(2, fragments.getBackStackEntryCount());
        host.onBackPressed();
        assertSame(second, fragments.findFragmentById(R.id.main_view));

        host.clearFragments();
        fragments.executePendingTransactions();
        // clearFragments pops every entry and leaves the first fragment in the frame.
        assertEquals(0, fragments.getBackStackEntryCount());
        assertSame(first, fragments.findFragmentById(R.id.main_view));
        Fragment root = new Fragment();
        assertSame(root, place(host, root));
        // After clearing, the next placement is again treated as the first and adds no entry.
        assertEquals(0, fragments.getBackStackEntryCount());

        // A ManraFragment places through the registered helper.
        AppHelper.setFragmentHelper(host);
        Fragment next = new Fragment();
        // A bare ManraFragment places through the helper registered above, adding one back stack
        // entry.
        new ManraFragment().setFragment(next);
        fragments.executePendingTransactions();
        assertSame(next, fragments.findFragmentById(R.id.main_view));
        assertEquals(1, fragments.getBackStackEntryCount());
        // Unregistered so the static helper does not reach other tests.
        AppHelper.setFragmentHelper(null);

        host.restartApp();
        assertTrue(host.isFinishing());
        // Restarting finishes this activity and starts the same Host class again.
        Intent again = shadowOf(host).getNextStartedActivity();
        assertEquals(Host.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void permisAsksForTheWholeGroupWhenOneIsMissing() {
        Host host = host();
        Permis permis = new Permis(host);
        String[] all = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // With nothing granted, all 11 permissions are requested in exactly this order.
        assertFalse(permis.permis());
        assertArrayEquals(all, shadowOf(host).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(Permis.files(host));
        // Storage alone is not enough for cameraAndFiles. The request then covers all four
        // permissions of the group, including the two already granted.
        assertFalse(permis.cameraAndFiles());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertFalse(PermissionChecker.hasPermissions(host, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}));

        grant(all);
        // Kept so the checks below can prove that no new request is made once everything is
        // granted.
        Object asked = shadowOf(host).getLastRequestedPermission();
        assertTrue(permis.permis());
        assertTrue(permis.cameraAndFiles());
        assertTrue(permis.files());
        assertTrue(PermissionChecker.hasPermissions(host, all));
        assertSame(asked, shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void deviceCfgReadsIdNameTimeZoneAndKeyHashes() throws Exception {
        Host host = host();
        // The device id, name and zone flag are cached statically, so all three are cleared first
        // to make the getters read the settings set below.
        reset(DeviceCfg.class, "deviceId", null);
        reset(DeviceCfg.class, "deviceName", null);
        reset(DeviceCfg.class, "timeZoneInit", false);
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Settings.Secure.putString(host.getContentResolver(), "bluetooth_name", "Ann's phone");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            assertEquals("a1b2c3", DeviceCfg.getDeviceId(host));
            // The name is the device model, then " - ", then the bluetooth name setting.
            assertEquals(Build.MODEL + " - Ann's phone", DeviceCfg.getDeviceName(host));
            // The zone is given in minutes: -5 hours × 60 = -300.
            assertEquals(-300, (int) DeviceCfg.getTimeZone());
        } finally {
            TimeZone.setDefault(zone);
            // Cleared in finally so the cached -300 does not outlive the changed default zone.
            reset(DeviceCfg.class, "timeZoneInit", false);
        }
        // Kept for the process.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        // The id read above is kept even after the setting changes.
        assertEquals("a1b2c3", DeviceCfg.getDeviceId(host));
        reset(DeviceCfg.class, "deviceName", null);

        // The hashes are those of the last signing certificate, Base64 with a line end.
        assertNull(DeviceCfg.getHashKey());
        PackageInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3}), new Signature(new byte[]{7, 8, 9})};
        // The expected value is built with the JDK encoder and then given a "\n", because the
        // library's value ends with a line end.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(new byte[]{7, 8, 9})) + "\n";
        assertEquals(sha1, DeviceCfg.getHashKey());
        assertEquals(sha1, DeviceCfg.getSHA());
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(new byte[]{7, 8, 9})) + "\n",
                DeviceCfg.getSHA256());
    }

    @Test
    public void turkishDates() {
        // Dates come out as day, month name, year, and convertDate keeps an "HH:mm" time after the
        // date.
        assertEquals("05 Mart 2020", Dates.getdate("2020-03-05"));
        assertEquals("31 Aralık 2020", Dates.getdateSql("2020-12-31T23:59:00"));
        assertEquals("07 Ocak 2001 08:15", Dates.convertDate("2001-01-07 08:15"));
        // Text that is not a date is returned unchanged.
        assertEquals("yesterday", Dates.convertDate("yesterday"));
        // A zone where it is now about noon, so the day and the two hours before are safe.
        TimeZone zone = TimeZone.getDefault();
        // Picks a whole-hour offset in -12..11 that makes local time about noon. With UTC hour 3,
        // (12 - 3 + 36) % 24 - 12 = 9, so GMT+09 gives local 12. With UTC hour 20, the result is
        // -8, so GMT-08 also gives 12. Near noon, the hour minus two stays on the same day and has
        // two digits.
        int offset = (12 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
        // "%+03d" writes a sign and two digits, for example "GMT+09:00" or "GMT-08:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            Calendar now = Calendar.getInstance();
            String today = String.format("%d-%02d-%02d ", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            String yesterday = String.format("%d-%02d-%02d ", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH) - 1);
            // At local 12:xx this builds "today 10:59".
            assertEquals("2 Saat Önce", Dates.convertDate(today + (now.get(Calendar.HOUR_OF_DAY) - 2) + ":59"));
            // The expected text puts a line break between the day word and the time.
            assertEquals("Dün\n09:30", Dates.convertDate(yesterday + "09:30"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Countdown reads System.currentTimeMillis, which is the moved clock once its package is instrumented. */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "com.telnenor.api.manra")
    public void countdownFiresOnceOrTicksEverySecond() {
        int[] fired = {0};
        // After 1000 ms a second start restarts the full 2 seconds. So nothing fires 1999 ms
        // later, and it fires once 1 ms after that.
        Countdown once = new Countdown(() -> fired[0]++, 2);
        once.start();
        later(1000);
        once.start();
        later(1999);
        assertEquals(0, fired[0]);
        later(1);
        assertEquals(1, fired[0]);
        once.start();
        // Cancelling right after a start stops it, so 5000 more ms add no firing.
        once.cancel();
        later(5000);
        assertEquals(1, fired[0]);

        List<String> ticks = new ArrayList<>();
        // A 3-second countdown ticks at 0, 1, 2 and 3 seconds. The text gives elapsed time as m:ss
        // and the count left falls from 3 to 0. Advancing 10000 ms yields only these four ticks,
        // so ticking stops at 0.
        new Countdown(3, (minutes, seconds, left, text) -> ticks.add(text + " " + left), null).start();
        later(10000);
        assertEquals(List.of("0:00 3", "0:01 2", "0:02 1", "0:03 0"), ticks);
    }

    @Test
    public void filesPreferencesLogsStringsTextAndEmails() {
        Host host = host();
        Files files = new Files();
        files.createJson("notes", "a.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", files.readJson("notes", "a.json"));
        // Writing the same name again replaces the content; it does not append.
        files.createJson("notes", "a.json", "[]");
        assertEquals("[]", files.readJson("notes", "a.json"));
        assertNull(files.readJson("notes", "none.json"));
        File dir = new File(Environment.getExternalStorageDirectory(), "made/deep");
        files.create(dir);
        // create makes the nested "made/deep" path in one call.
        assertTrue(dir.isDirectory() && files.exists(dir) && Files.exists(dir.getPath()));
        files.delete(dir);
        assertFalse(files.exists(dir));

        Shared shared = new Shared(host);
        shared.newEntry("b", true);
        shared.newEntry("f", 1.5f);
        shared.newEntry("i", 3);
        shared.newEntry("l", 4L);
        shared.newEntry("s", "x");
        assertTrue(shared.getBoolean("b"));
        // The float is read through a new Shared instance, so stored values persist beyond the
        // instance that wrote them.
        assertEquals(1.5f, new Shared(host).getFloat("f"), 0);
        assertEquals(3, shared.getInt("i"));
        assertEquals(4L, shared.getLong("l"));
        assertEquals("x", shared.getString("s"));
        shared.remove("s");
        assertNull(shared.getString("s"));
        shared.removeAll();
        // After removeAll, missing keys read as false and 0, while a removed string reads as null.
        assertFalse(shared.getBoolean("b"));
        assertEquals(0, shared.getInt("i"));

        Config.setLog(false);
        Logs.i("L13", "off");
        Config.setLog(true);
        Logs.i("L13", "a", "b", "c");
        // Only one entry exists because the call made while logging was off wrote nothing. The tag
        // gains a "Manra : " prefix, and the arguments are joined with " , ".
        assertEquals(1, ShadowLog.getLogsForTag("Manra : L13").size());
        assertEquals("a , b , c", ShadowLog.getLogsForTag("Manra : L13").get(0).msg);

        assertEquals("OK", Strings.getString(host, "ok"));
        // A name with no string resource comes back as the name itself, while a missing drawable
        // gives null.
        assertEquals("no_such", Strings.getString(host, "no_such"));
        assertNotNull(Strings.getDrawable(host, "app_icon"));
        assertNull(Strings.getDrawable(host, "no_such"));

        Text text = new Text();
        assertEquals("123", text.onlyNumber("a1b2c3"));
        // Both the digit and the lower-case letter are dropped from "Ab1C".
        assertEquals("AC", text.onlyText("Ab1C"));
        assertArrayEquals(new String[]{"a", "b", "c"}, text.getTit("a-b-c", "-"));

        assertTrue(ManraHelper.isValidEmail("ann@mail.com"));
        // An address without a dotted domain fails, and empty or null input returns false instead
        // of throwing.
        assertFalse(ManraHelper.isValidEmail("ann@mail"));
        assertFalse(ManraHelper.isValidEmail(""));
        assertFalse(ManraHelper.isValidEmail(null));
    }

    @Test
    public void connectionStatesAndSound() {
        Host host = host();
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(Connection.Connection(host));
        shadowOf(manager).setActiveNetworkInfo(null);
        // No active network counts as offline.
        assertFalse(Connection.Connection(host));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // isConnection is true while Wi-Fi is only connecting, even with mobile disconnected. It
        // is false once both are disconnected.
        assertTrue(Connection.isConnection(host));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Connection.isConnection(host));

        // The device plays the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.getPackageName() + "/" + R.raw.keystore),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Sound.playSound(R.raw.keystore);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        later(1000);
        // END, which a MediaPlayer reaches only after release, shows the player is released when
        // the 1000 ms playback completes.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void loopjPostSendsThePackageName() throws Exception {
        Host host = host();
        try (RequestCacheTest.Server server = new RequestCacheTest.Server()) {
            // The handlers are empty because only the sent request is checked.
            new LoopjPost().get(server.url("/raw"), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, String body) {
                }

                @Override
                public void onFailure(int status, Header[] headers, String body, Throwable error) {
                }
            });
            idleUntil("request", () -> server.hits.size() == 1);
            // Each request carries the app's package name in an AppPackage header.
            assertEquals(host.getPackageName(), server.last().headers.getFirst("AppPackage"));
        }
    }
}
