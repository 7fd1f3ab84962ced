/*
 * Robolectric tests drive the media picker dialog, the popup toast activity, the styled toasts and
 * stored-object reading through a host activity. Gallery answers MediaStore queries with files
 * that gallery() writes to external storage, so the picker lists exactly what a test created;
 * open() shows the picker and returns its view once it exists. The popup test shares the static
 * fields shown and controller between popup(), which builds the started ToastActivity and notes
 * the time, and closesAfter(), which measures the close time from that moment. popup() must
 * therefore run right after each show() and before its closesAfter().
 */
package com.telnenor.api;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnenor.api.media.GetMedia;
import com.telnenor.api.media.Media;
import com.telnenor.api.media.MediaType;
import com.telnenor.api.media.SelectedMedia;
import com.telnenor.api.toast.ToastActivity;
import com.telnenor.api.toast.ToastMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.welvevan.videochat.AppHost.grant;
import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.AppHost.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** L5 media picker, L6 popup toast activity, L7 styled toasts and stored objects. */
@RunWith(RobolectricTestRunner.class)
public class MediaToastTest {
    /** The device's MediaStore: image and video rows pointing at files on external storage. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test cannot hand
         * files to it; gallery() refills it and every query reads it.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only a _data path and an _id are offered, whatever projection is asked for; _id is
            // the row count so far plus one, so three rows get ids 1, 2 and 3.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id"});
            // A URI path containing /video/ selects .mp4 files and any other path selects the
            // remaining files, notes.txt included; a path not starting with /external yields an
            // empty cursor.
            boolean videos = uri.getPath().contains("/video/");
            if (uri.getPath().startsWith("/external"))
                for (File file : files)
                    if (file.getName().endsWith(".mp4") == videos)
                        cursor.addRow(new Object[]{file.getPath(), cursor.getCount() + 1});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it has nothing to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts the files (name, age in minutes) on external storage and in the MediaStore. */
    static void gallery(Object... nameAndAge) throws IOException {
        // Cleared first so files from an earlier call do not stay listed, since the list is
        // static.
        Gallery.files.clear();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Arguments come in pairs of name and age; ("a.jpg", 1) writes DCIM/a.jpg dated 60000 ms
        // ago. An odd count throws when the missing age is read.
        for (int i = 0; i < nameAndAge.length; i += 2) {
            File file = new File(dcim, (String) nameAndAge[i]);
            // Each file gets distinct content that names it, so its bytes are never empty.
            Files.write(file.toPath(), ("data of " + file.getName()).getBytes());
            // The age sets the modification time; the first test expects images newest first:
            // new_photo at 5 minutes, funny at 10, old_photo at 30.
            file.setLastModified(System.currentTimeMillis() - 60000L * (Integer) nameAndAge[i + 1]);
            Gallery.files.add(file);
        }
        // Registers Gallery under the media authority so MediaStore content URIs reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** The names shown in the picker's list, once laid out. */
    static List<String> shown(RecyclerView list) {
        // Reads only the attached child rows, so the result is what is laid out rather than the
        // whole adapter; each name comes from the row's R.id.nma text.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nma)).getText().toString());
        return names;
    }

    static DialogFragment dialog(HostUtilTest.Host host, String tag) {
        // Null until the fragment transaction has run, which is why the callers wait on it.
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View open(HostUtilTest.Host host, SelectedMedia selected) {
        // Every caller opens the picker for all media with the same arguments; the root view is
        // returned only after waiting until the dialog_media fragment and its view both exist.
        GetMedia.newInstance(host, host.getSupportFragmentManager(), "Pick")
                .show("OK", "Cancel", MediaType.ALL, true, 2, 3, selected);
        idleUntil("picker", () -> dialog(host, "dialog_media") != null && dialog(host, "dialog_media").getView() != null);
        return dialog(host, "dialog_media").getView();
    }

    @Test
    public void pickerListsImagesAndVideosAndReturnsTheSelection() throws IOException {
        HostUtilTest.Host host = HostUtilTest.host();
        gallery("old_photo.jpg", 30, "clip01.mp4", 20, "funny.gif", 10, "new_photo.png", 5, "a.jpg", 1, "notes.txt", 2);
        // Collects each list delivery so the test can check that save produces exactly one.
        List<List<Media>> picked = new ArrayList<>();
        SelectedMedia selected = new SelectedMedia() {
            @Override
            public void onMedia(Media media) {
                // The picker opened by open() must deliver lists; a single-item callback fails the
                // test.
                throw new AssertionError("one item delivered in multiple mode");
            }

            @Override
            public void onMediaList(List<Media> media) {
                picked.add(media);
            }
        };
        View view = open(host, selected);
        // Without file access the picker asks for it and lists nothing.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, view.findViewById(R.id.media_view).getVisibility());
        // Granting in the shadow and then replaying the callback with 0, PERMISSION_GRANTED, for
        // both permissions lets the picker go on as if the user had accepted.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                shadowOf(host).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});

        RecyclerView list = view.findViewById(R.id.galery_items);
        TabLayout tabs = view.findViewById(R.id.tabs);
        // Three image rows are expected, ordered by age from 5 to 30 minutes, although the
        // provider returns five non-video rows.
        idleUntil("images", () -> list.getChildCount() == 3);
        assertEquals(List.of("new_photo.png", "funny.gif", "old_photo.jpg"), shown(list));
        // At most two: the third tap is refused, a second tap on an item takes it back.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        // Trace: tap 0 picks new_photo, tap 1 picks funny, tap 2 is refused at two, tap 1 again
        // drops funny, and tap 2 now picks old_photo, leaving two images.
        assertEquals("Images (2)", tabs.getTabAt(0).getText().toString());
        tabs.getTabAt(1).select();
        idleUntil("videos", () -> shown(list).equals(List.of("clip01.mp4")));
        list.getChildAt(0).performClick();
        // The video tap is refused because the two-item limit counts across both tabs, so the tab
        // shows no count.
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());

        view.findViewById(R.id.save).performClick();
        assertEquals(1, picked.size());
        List<String> paths = new ArrayList<>();
        for (Media media : picked.get(0))
            paths.add(new File(media.getPath()).getName());
        // The delivered list holds the two images in the order they were picked and no video.
        assertEquals(List.of("new_photo.png", "old_photo.jpg"), paths);
        idleUntil("closed", () -> dialog(host, "dialog_media") == null);
    }

    @Test
    public void imagePickerListsItsImagesWhateverTheirNames() throws IOException {
        HostUtilTest.Host host = HostUtilTest.host();
        // Granted before showing, so the picker lists at once without a permission round trip.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        gallery("old_photo.jpg", 30, "funny.gif", 10, "my photo.png", 5);
        GetMedia.newInstance(host, host.getSupportFragmentManager(), "Pick")
                .show("OK", "Cancel", MediaType.IMAGE, true, 1, 3, null);
        idleUntil("picker", () -> dialog(host, "dialog_media") != null && dialog(host, "dialog_media").getView() != null);
        RecyclerView list = dialog(host, "dialog_media").getView().findViewById(R.id.galery_items);
        // my photo.png, whose name contains a space, is listed like the others; funny.gif is not
        // among the rows expected for this media type.
        idleUntil("images", () -> shown(list).equals(List.of("my photo.png", "old_photo.jpg")));
    }

    @Test
    public void deniedFileAccessIsNotAskedAgain() {
        HostUtilTest.Host host = HostUtilTest.host();
        View view = open(host, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both permissions.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        // The same request object is still the latest, which proves no second request followed the
        // denial.
        assertSame(asked, shadowOf(host).getLastRequestedPermission());
        assertEquals(View.GONE, view.findViewById(R.id.media_view).getVisibility());
    }

    @Test
    public void popupShowsTitleMessageAndViewsAndClosesAfterClampedTimeOrDismiss() {
        HostUtilTest.Host host = HostUtilTest.host();
        TextView extra = new TextView(host);
        ToastMessage first = ToastMessage.create(host).setTitle("Hello").setMessage("World").addView(extra).setDurationMillis(100);
        first.show();
        ToastActivity popup = popup();
        // Kept because the next popup() call overwrites the shared controller and this popup is
        // destroyed later.
        ActivityController<ToastActivity> firstPopup = controller;
        assertEquals("Hello", ((TextView) popup.findViewById(R.id.main_view).findViewById(R.id.title)).getText().toString());
        assertEquals("World", ((TextView) popup.findViewById(R.id.main_view).findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.main_view).findViewById(R.id.title).getVisibility());
        // The added view is moved into the popup's views container.
        assertSame(popup.findViewById(R.id.views), extra.getParent());
        // 0.1 s is raised to half a second, a minute cut to ten seconds.
        closesAfter(popup, 500);

        ToastMessage.create(host).setMessage("Bye").setDurationMillis(60000).show();
        popup = popup();
        // No title was set, so the title view is hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.main_view).findViewById(R.id.title).getVisibility());
        closesAfter(popup, 10000);

        ToastMessage toast = ToastMessage.create(host).setMessage("Soon");
        toast.show();
        popup = popup();
        // dismiss() finishes the popup at once, before its timer runs out.
        toast.dismiss();
        assertTrue(popup.isFinishing());

        // Shown again once its first popup is gone, the message shows its views there.
        firstPopup.destroy();
        first.show();
        // popup() takes the next started intent, so this checks that a new activity was launched
        // and holds the extra view.
        assertSame(popup().findViewById(R.id.views), extra.getParent());
    }

    /**
     * Uptime at which the latest popup was built; closesAfter counts its delay from here.
     */
    private static long shown;
    /**
     * Controller of the latest popup, replaced by each popup() call.
     */
    private static ActivityController<ToastActivity> controller;

    /** Open until shortly before the time after showing, closed shortly after it. */
    private static void closesAfter(ToastActivity popup, long millis) {
        // Advances to 50 ms before the deadline: with shown at 1000, millis 500 and uptime now
        // 1010, it waits 440 ms to reach 1450.
        later(shown + millis - 50 - SystemClock.uptimeMillis());
        assertFalse(popup.isFinishing());
        // A further 100 ms lands 50 ms past the deadline, by which point the popup must be
        // finishing.
        later(100);
        assertTrue(popup.isFinishing());
    }

    /** The popup activity that the toast started, created as the system would. */
    private static ToastActivity popup() {
        // Taken before the activity is built so the close time is measured from when the popup
        // appears.
        shown = SystemClock.uptimeMillis();
        // Consumes the next started intent, so each show() needs exactly one popup() call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToastActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is started from the application rather than from an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() drives create, start, resume and visible, as a real launch would.
        controller = Robolectric.buildActivity(ToastActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void styledToastsShowTheirBackgroundAndIconAndStoredObjectsReadBack() {
        HostUtilTest.Host host = HostUtilTest.host();
        // Icon id 0 means no icon, so the toast's image view is hidden.
        ManraApi.setAppIconResId(0);
        ManraApi.errorMessage("Wrong");
        View view = ShadowToast.getLatestToast().getView();
        assertEquals(host.getColor(R.color.api_error), ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        assertEquals("Wrong", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.toast_image).getVisibility());
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
        assertEquals(50, ShadowToast.getLatestToast().getYOffset());

        ManraApi.setAppIconResId(R.drawable.app_icon);
        ManraApi.successMessage(R.string.ok);
        view = ShadowToast.getLatestToast().getView();
        assertEquals(host.getColor(R.color.api_success), ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        assertEquals("OK", ((TextView) view.findViewById(R.id.message)).getText().toString());
        ImageView icon = view.findViewById(R.id.toast_image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Set back to 0 so the icon does not carry over into the calls below.
        ManraApi.setAppIconResId(0);
        // No text, or an unknown text id, shows nothing.
        ManraApi.errorMessage(0);
        ManraApi.successMessage((String) null);
        // Only the two styled toasts above count, because a text id of 0 and a null string each
        // show nothing.
        assertEquals(2, ShadowToast.shownToastCount());

        // Entries are JSON strings parsed into the given class; malformed JSON and an absent key
        // both give null.
        ManraApi.getShared().newEntry("reply", "{\"name\":\"ann\",\"n\":3}");
        assertEquals(3, ManraApi.getObject("reply", RequestCacheTest.Reply.class).n);
        ManraApi.getShared().newEntry("broken", "{\"n\":");
        assertNull(ManraApi.getObject("broken", RequestCacheTest.Reply.class));
        assertNull(ManraApi.getObject("missing", RequestCacheTest.Reply.class));
    }
}
