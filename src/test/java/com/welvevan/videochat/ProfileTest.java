/*
 * Tests profile editing, another user's profile, follows and followers, and picture upload. Each
 * test starts the app on a new device and checks both the screen and the fields the backend
 * stored, read through FilterTest.server. The helpers read an EditText's error, tap one row of the
 * single-choice country or language dialog, answer the pending permission request through the
 * activity's result, read gift counts from the gift list, and send gifts from a connected Peer.
 * Peers whose sockets are opened go into peers, so @After closes them after each test.
 */
package com.welvevan.videochat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.telnenor.api.ManraApi;
import com.telnenor.api.media.MediaFragment;
import com.welvevan.videochat.fragments.CountryLanguageFragment;
import com.welvevan.videochat.fragments.MessagessFragment;
import com.welvevan.videochat.fragments.ProfileFragment;
import com.welvevan.videochat.fragments.UserFollowersFragment;
import com.welvevan.videochat.fragments.UserEditFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.ChatCallTest.name;
import static com.welvevan.videochat.FilterTest.find;
import static com.welvevan.videochat.FilterTest.open;
import static com.welvevan.videochat.FilterTest.server;
import static com.welvevan.videochat.FilterTest.tap;
import static com.welvevan.videochat.FilterTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A7 edit own profile, A8 profile screen, A9 follows / followers, L11 as the edit dialog uses it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Only peers that called connect need to go here; close on an unconnected peer does nothing.
     */
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void close() {
        peers.forEach(Peer::close);
    }

    static String error(EditText e) {
        // Returns null when no error is shown, otherwise the error's text.
        return e.getError() == null ? null : e.getError().toString();
    }

    /** Taps one row of the single-choice country/language dialog, which closes it. */
    static void pickOne(MainActivity app, int row) {
        // Rows appear only after layout, so this waits for more than three; the tapped row closes
        // the dialog itself, with no save.
        RecyclerView list = open(app, CountryLanguageFragment.class).findViewById(R.id.items);
        idleUntil("rows", () -> list.getChildCount() > 3);
        list.getChildAt(row).performClick();
        AppHost.idle(100);
    }

    @Test
    public void newUserEditsProfileAndUserNameIsChecked() {
        String device = name("pdev"), taken = name("tak"), mine = name("me");
        // A second user takes this name first, so saving it later is refused.
        Peer.ready(name("pdev"), taken, TypeHelper.MAN);
        MainActivity app = AppHost.start(device);
        View edit = open(app, UserEditFragment.class);
        EditText userName = edit.findViewById(R.id.edit_user_name), fullName = edit.findViewById(R.id.edit_name);

        fullName.setText("Ann Lee");
        userName.setText("abc");
        tap(edit, R.id.save_name);
        // "abc" is rejected on the device with invalid_user_name_1, and after 300 ms the server's
        // name is still "null", so the full name was not sent either.
        assertEquals(app.getString(R.string.invalid_user_name_1), error(userName));
        AppHost.idle(300);
        assertEquals("null", server(device, "name"));

        userName.setText(taken);
        // The server refuses the taken name with invalid_user_name_2, yet it stores the full name,
        // while user_name stays "null".
        tap(edit, R.id.save_user_name);
        idleUntil("taken", () -> app.getString(R.string.invalid_user_name_2).equals(error(userName)));
        assertEquals("\"Ann Lee\"", server(device, "name"));
        assertEquals("null", server(device, "user_name"));

        userName.setText(mine);
        tap(edit, R.id.save_user_name);
        // A successful save disables the field; the wait uses that and then checks the server
        // value.
        idleUntil("user name saved", () -> !userName.isEnabled());
        assertEquals("\"" + mine + "\"", server(device, "user_name"));
        assertNull(error(userName));

        tap(edit, R.id.woman);
        // Women are stored as the number 0, so the JSON text is a bare "0".
        idleUntil("gender", () -> server(device, "gender").equals("0"));
        assertEquals(R.drawable.checked, FilterTest.background(edit, R.id.woman));

        tap(edit, R.id.country_icon);
        // Row 1 of the country list is Turkey ("tr"), but row 1 of the language list is German
        // ("de"): the two lists are ordered differently.
        pickOne(app, 1);
        idleUntil("country", () -> server(device, "country").equals("\"tr\""));
        tap(edit, R.id.language_icon);
        pickOne(app, 1);
        idleUntil("language", () -> server(device, "language").equals("\"de\""));
        // After the language save, the idle confirms that it did not change the country already
        // stored.
        AppHost.idle(300);
        assertEquals("\"tr\"", server(device, "country"));
        assertEquals("Turkey", text(edit, R.id.country));
        assertEquals("German", text(edit, R.id.language));

        tap(edit, R.id.edit_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((ShadowDatePickerDialog) shadowOf(picker)).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 1995, 2, 5);
        idleUntil("birthday shown", () -> text(edit, R.id.birthday).equals("5/3/1995"));
        // Only checks that some birthday was stored, not its exact value.
        assertFalse(server(device, "birthday").equals("0"));
    }

    @Test
    public void birthdayUnder14LogsOutAndClosesTheApp() {
        MainActivity app = AppHost.start(name("pdev"));
        tap(open(app, UserEditFragment.class), R.id.edit_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((ShadowDatePickerDialog) shadowOf(picker)).getOnDateSetListenerCallback()
                .onDateSet(picker.getDatePicker(), Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        idleUntil("min age", () -> app.getString(R.string.min_age).equals(AppHost.toast()));
        // The min_age toast comes with the request headers cleared, i.e. the user is logged out.
        assertTrue(ManraApi.getHeaders().isEmpty());
        // The activity does not finish straight away; AppHost.later(2000) runs the delayed close.
        assertFalse(app.isFinishing());
        AppHost.later(2000);
        assertTrue(app.isFinishing());
    }

    @Test
    public void pictureIsPickedAfterStoragePermissionAndUploaded() throws Exception {
        String device = name("pdev");
        MainActivity app = AppHost.start(device);
        File photo = new File(app.getFilesDir(), "photo1.jpg");
        // A few arbitrary bytes; the test only checks that the same bytes come back after the
        // upload.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        // Serves the "media" authority: a query on the external images URI returns one row with
        // the file's path in _data and id 1, and any other URI returns an empty cursor.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{"_data", "_id"});
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                    c.addRow(new Object[]{photo.getPath(), 1});
                return c;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues v) {
                return null;
            }

            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }

            public int update(Uri uri, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        View edit = open(app, UserEditFragment.class);
        // While the start's request is open, Android cancels a second one: nothing opens.
        tap(edit, R.id.add_icon);
        // The permission request made at start is still open, so this tap opens no MediaFragment.
        assertNull(find(app.getSupportFragmentManager(), MediaFragment.class));
        // Answers the start's request with a denial, which clears it so the next tap can ask
        // again.
        answer(app, false);
        tap(edit, R.id.add_icon);
        // This second request is granted, and the media picker opens.
        answer(app, true);
        RecyclerView items = open(app, MediaFragment.class).findViewById(com.telnenor.api.R.id.galery_items);
        // Exactly one row, because the provider lists only the one photo.
        idleUntil("media", () -> items.getChildCount() == 1);
        items.getChildAt(0).performClick();
        tap(open(app, MediaFragment.class), com.telnenor.api.R.id.save);
        // The server stores the image before its answer gives the app the user with the icon.
        idleUntil("image", () -> !server(device, "image").equals("null") && Session.getUser().getMiddleIcon() != null);
        try (InputStream in = new URL(Session.getUser().getMiddleIcon()).openStream()) {
            // Downloads the icon URL and compares it byte for byte with the photo file.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    /** Answers the open permission request as the user would, through the system's result. */
    static void answer(MainActivity app, boolean grant) {
        // In Robolectric the permission request shows up as an activity started for result, and
        // its intent carries the requested names.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // One result per requested name, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant)
            AppHost.grant(names);
        // Delivers RESULT_OK with the names and results extras, the form the platform's permission
        // request returns.
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        AppHost.idle(200);
    }

    static String[] counts(RecyclerView list) {
        // One entry per child view on screen, in child order, so only visible rows are counted.
        String[] out = new String[list.getChildCount()];
        for (int i = 0; i < out.length; i++)
            out[i] = text(list.getChildAt(i), R.id.count);
        return out;
    }

    static void gift(Peer from, Peer to, int id) {
        // Sent over the giver's socket, so the giver must have called connect.
        from.emit("sendGift", "sender_user_id", from.id, "owner_user_id", to.id, "gift_id", id);
    }

    @Test
    public void anotherUsersProfileFollowsMessagesAndSortsGifts() {
        String otherName = name("oth");
        Peer other = Peer.ready(name("pdev"), otherName, TypeHelper.WOMAN);
        // Country "de" and language "tr" show as Germany and Turkish on the profile below.
        other.api("newToken", "country", "de", "language", "tr");
        Peer giver = Peer.ready(name("pdev"), name("giv"), TypeHelper.MAN).connect();
        peers.add(giver);
        // Sets the giver's credit and buys vip_1, so the gifts can be paid for.
        Peer.admin("setCredit", "user_id", giver.id, "credit", 100);
        giver.api("googlePurchase", "sku", "vip_1", "token", name("tok"));
        // Gift 4 (type 5) once sorts as 5, gift 2 three times as 3, gift 1 once as 1.
        for (int id : new int[]{1, 2, 2, 2, 4})
            gift(giver, other, id);
        // Waits for the set_credit command with 83, which arrives only after the five gifts have
        // been processed, so the profile loads with every gift in place.
        giver.await("onCommand", "set_credit", 83);

        MainActivity app = AppHost.startReady(name("pdev"), name("me"), TypeHelper.MAN);
        app.showProfile(other.id);
        AppHost.idle(100);
        View v = AppHost.current(app).getView();
        idleUntil("profile", () -> text(v, R.id.user_name).equals(otherName));
        assertEquals("Germany", text(v, R.id.country));
        assertEquals("Turkish", text(v, R.id.language));
        RecyclerView gifts = v.findViewById(R.id.gifts);
        idleUntil("gifts", () -> gifts.getChildCount() == 3);
        // The rows come in sort order gift 4, gift 2, gift 1, so their counts read 1, 3, 1.
        assertArrayEquals(new String[]{"1", "3", "1"}, counts(gifts));

        tap(v, R.id.follower_view);
        // On another user's profile, tapping the follower count does not leave the profile.
        assertTrue(AppHost.current(app) instanceof ProfileFragment);
        tap(v, R.id.send_message);
        // Messaging a user you do not follow is refused with a toast.
        assertEquals(app.getString(R.string.you_must_follow), AppHost.toast());
        // The label shows the next action: the first tap follows (label "Unfollow", count 1), the
        // second unfollows ("Follow", 0) and the third follows again. Each count is checked on
        // screen and on the other user's server profile.
        for (String label : new String[]{"Unfollow", "Follow", "Unfollow"}) {
            tap(v, R.id.follow);
            assertEquals(label, text(v, R.id.follow));
            String count = label.equals("Follow") ? "0" : "1";
            idleUntil("followers " + count, () -> text(v, R.id.follower_count).equals(count)
                    && other.api("getProfile").getAsJsonObject().getAsJsonObject("user").get("follower_count").getAsString().equals(count));
        }
        tap(v, R.id.send_message);
        // Now that the user is followed, send_message opens the conversation and also selects the
        // messages tab.
        idleUntil("conversation", () -> AppHost.current(app) instanceof MessagessFragment);
        assertEquals(R.id.nav_message, app.navigation.getSelectedItemId());

        // Left before its answer comes, the profile draws nothing: no listener fails on a screen
        // that is gone.
        app.showProfile(other.id);
        app.getSupportFragmentManager().executePendingTransactions();
        app.navigation.setSelectedItemId(R.id.nav_chat);
        AppHost.idle(500);
        assertTrue(ShadowLog.getLogsForTag("Request").stream().noneMatch(l -> l.msg.contains("attached")));
    }

    @Test
    public void aSaveAnsweredAfterTheDialogClosedKeepsTheUserItReturns() {
        String taken = name("tak");
        Peer.ready(name("pdev"), taken, TypeHelper.MAN);
        MainActivity app = AppHost.start(name("pdev"));
        View edit = open(app, UserEditFragment.class);
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Ann Lee");
        ((EditText) edit.findViewById(R.id.edit_user_name)).setText(taken);
        // Clicked and then dismissed at once, so the answer arrives after the dialog is gone. The
        // name is taken, yet the user the server returns carries the full name, and the session
        // keeps it.
        edit.findViewById(R.id.save_user_name).performClick();
        ((UserEditFragment) find(app.getSupportFragmentManager(), UserEditFragment.class)).dismiss();
        idleUntil("user kept", () -> "Ann Lee".equals(Session.getUser().getName()));
    }

    @Test
    public void ownProfileEditsAndListsFollowsAndFollowers() {
        String device = name("pdev"), followed = name("fol"), follower = name("fer");
        Peer a = Peer.ready(name("pdev"), followed, TypeHelper.WOMAN), b = Peer.ready(name("pdev"), follower, TypeHelper.MAN);
        MainActivity app = AppHost.startReady(device, name("me"), TypeHelper.MAN);
        Peer me = Peer.signIn(device);
        // The app's user follows a and is followed by b, so both of its counts become 1.
        me.api("follow", "user_id", a.id);
        b.api("follow", "user_id", me.id);

        app.navigation.setSelectedItemId(R.id.nav_profile);
        AppHost.idle(100);
        View v = AppHost.current(app).getView();
        idleUntil("counts", () -> text(v, R.id.follow_count).equals("1") && text(v, R.id.follower_count).equals("1"));
        // On the user's own profile the follow button reads edit_profile and opens the edit
        // dialog, which is dismissed at once; send_message is hidden.
        assertEquals(app.getString(R.string.edit_profile), text(v, R.id.follow));
        assertEquals(View.GONE, v.findViewById(R.id.send_message).getVisibility());
        tap(v, R.id.follow);
        ((UserEditFragment) find(app.getSupportFragmentManager(), UserEditFragment.class)).dismiss();

        // Each case holds a view id as text, the expected title and the one user expected in the
        // list; the id is parsed back below.
        String[][] cases = {{"" + R.id.follow_view, "Following", followed}, {"" + R.id.follower_view, "Followers", follower}};
        for (String[] c : cases) {
            // Goes back to the profile tab in each round, because the previous round ended on the
            // listed user's profile.
            app.navigation.setSelectedItemId(R.id.nav_profile);
            AppHost.idle(100);
            View own = AppHost.current(app).getView();
            idleUntil("own profile", () -> text(own, R.id.follow_count).equals("1"));
            tap(own, Integer.parseInt(c[0]));
            View list = open(app, UserFollowersFragment.class);
            assertEquals(c[1], text(list, R.id.title));
            RecyclerView rows = list.findViewById(R.id.list);
            idleUntil("rows", () -> rows.getChildCount() == 1);
            assertEquals(c[2], text(rows.getChildAt(0), R.id.user_name));
            // Tapping the only row opens that user's profile, which is identified by its
            // user_name.
            rows.getChildAt(0).performClick();
            AppHost.idle(100);
            View profile = AppHost.current(app).getView();
            idleUntil("their profile", () -> text(profile, R.id.user_name).equals(c[2]));
        }
    }
}
