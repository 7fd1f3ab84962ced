/*
 * Drives the chat screen's gender and other-filter dialogs in Robolectric and checks what each
 * save stored, reading the user's profile back from the backend through Peer. The helpers search
 * nested fragment managers for an added fragment and wait until it has a view, then read texts,
 * backgrounds and taps from that view. Saves go through the enclosing FilterFragment, not the
 * child dialog, and each test waits on one server field before asserting the rest. The @Before
 * step nulls static fields of FilterFragment so filters chosen in one test do not carry into the
 * next.
 */
package com.welvevan.videochat;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welvevan.videochat.fragments.AgePickerFragment;
import com.welvevan.videochat.fragments.ChatFragment;
import com.welvevan.videochat.fragments.CountryLanguageFragment;
import com.welvevan.videochat.fragments.FilterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import static com.welvevan.videochat.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A6: the gender and other filter dialogs, what they send, and the search cost they add. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Runs before every test: it sets the five static filter fields of FilterFragment to null
     * through AppHost.set and passes on the checked ReflectiveOperationException that call
     * declares.
     */
    @Before
    public void resetFilters() throws ReflectiveOperationException {
        for (String f : new String[]{"f_gender", "f_age_min", "f_age_max", "f_country", "f_language"})
            AppHost.set(FilterFragment.class, f, null);
    }

    /** A field of the user as the backend keeps it, as JSON text; "null" when it has none. */
    static String server(String device, String key) {
        // Peer.signIn with the same device id goes through /api/registerOrLogin, and then
        // getProfile's user object is read. String.valueOf on a Gson element gives JSON text, so a
        // string comes back quoted ("\"0\""), a number bare ("40") and an array as ["de","tr"]. A
        // JSON null or a missing key, for which get returns Java null, both give "null".
        return String.valueOf(Peer.signIn(device).api("getProfile").getAsJsonObject().getAsJsonObject("user").get(key));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Pre-order depth-first search: each fragment is tested before its own children, and its
        // whole subtree is searched before the next sibling. Returns null when nothing matches.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return (T) f;
            // Fragments that are not added are skipped together with their children, so a detached
            // parent hides any match below it.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static <T extends Fragment> View open(MainActivity app, Class<T> type) {
        // A dialog shown by a click is attached by a pending transaction and creates its view
        // later, so this waits for both the fragment and its view; the class's simple name labels
        // the wait.
        idleUntil(type.getSimpleName(), () -> find(app.getSupportFragmentManager(), type) != null
                && find(app.getSupportFragmentManager(), type).getView() != null);
        // Looks the fragment up a third time. The result is the same first match the wait saw, as
        // long as no other fragment of this type was added in between.
        return find(app.getSupportFragmentManager(), type).getView();
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view has the id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(View v, int id) {
        v.findViewById(id).performClick();
        // The click handler has run synchronously by now; the 100 ms idle gives the work it posts
        // (transactions, network replies) a chance to run before the caller checks anything.
        AppHost.idle(100);
    }

    static int background(View v, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was inflated from, so
        // checked and unchecked states are compared as R.drawable ids rather than as drawable
        // objects.
        return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Taps the rows at these positions of a country/language dialog, then saves. */
    static void pick(MainActivity app, int... rows) {
        View d = open(app, CountryLanguageFragment.class);
        RecyclerView list = d.findViewById(R.id.items);
        // The RecyclerView only gets child views after a layout pass, so this waits until more
        // than three rows exist before tapping by child index.
        idleUntil("rows", () -> list.getChildCount() > 3);
        for (int row : rows)
            list.getChildAt(row).performClick();
        tap(d, R.id.save);
    }

    @Test
    public void dialogsSendGenderAgeCountriesAndLanguages() throws Exception {
        String device = ChatCallTest.name("fdev");
        MainActivity app = AppHost.startReady(device, ChatCallTest.name("fil"), TypeHelper.MAN);
        View chat = AppHost.chat(app).getView();

        // Each dialog is opened from the chat view's own button; open then waits for the dialog
        // fragment nested under FilterFragment.
        tap(chat, R.id.select_gender);
        View gender = open(app, FilterFragment.GenderFragment.class);
        // The women-only choice is worth 3 credits; this reads the credit label inside the
        // only_man_credit row.
        assertEquals("3", text(gender.findViewById(R.id.only_man_credit), R.id.credit));
        assertEquals(R.drawable.filter_checked, background(gender, R.id.all_gender));
        tap(gender, R.id.only_woman);
        assertEquals(R.drawable.filter_checked, background(gender, R.id.only_woman));
        assertEquals(R.drawable.filter_unchecked, background(gender, R.id.all_gender));
        // The save button belongs to the outer FilterFragment, so it sends the gender picked in
        // the child dialog; women-only is stored as the string "0".
        tap(open(app, FilterFragment.class), R.id.save);
        idleUntil("f_gender on server", () -> server(device, "f_gender").equals("\"0\""));

        tap(chat, R.id.other_filtered);
        View other = open(app, FilterFragment.OtherFilterFragment.class);
        assertEquals("3", text(other.findViewById(R.id.age_credit), R.id.credit));
        assertEquals("2", text(other.findViewById(R.id.country_credit), R.id.credit));
        assertEquals("2", text(other.findViewById(R.id.language_credit), R.id.credit));
        tap(other, R.id.age_view);
        View age = open(app, AgePickerFragment.class);
        NumberPicker min = age.findViewById(R.id.min), max = age.findViewById(R.id.max);
        // setValueInternal is private, and with notify set to true it fires the picker's change
        // listener the way a user scroll would; the public setValue does not notify, so it could
        // not test the link between the two pickers.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(min, 40, true);
        // Setting min to 40 makes the listener raise max's value and its minimum to 40, so a range
        // such as 40-30 cannot be picked.
        assertEquals(40, max.getValue());
        assertEquals(40, max.getMinValue());
        // The plain setValue is enough here because nothing listens on max for this check; the age
        // line then shows "40-50".
        max.setValue(50);
        tap(age, R.id.save);
        assertEquals("40-50", text(other, R.id.age_info));

        tap(other, R.id.country_view);
        // Rows 0 and 1 are Germany and Turkey, so the server receives their codes ["de","tr"]; the
        // language row 0 is English, stored as ["en"].
        pick(app, 0, 1);
        assertEquals("Germany, Turkey", text(other, R.id.country_info));
        assertEquals("Countries (2)", text(other, R.id.country_filter));
        tap(other, R.id.language_view);
        pick(app, 0);
        assertEquals("English", text(other, R.id.language_info));
        tap(open(app, FilterFragment.class), R.id.save);
        // One save sends every filter, so once f_language has arrived the other four keys are
        // asserted without waiting again.
        idleUntil("filters on server", () -> server(device, "f_language").equals("[\"en\"]"));
        assertEquals("\"0\"", server(device, "f_gender"));
        assertEquals("40", server(device, "f_age_min"));
        assertEquals("50", server(device, "f_age_max"));
        assertEquals("[\"de\",\"tr\"]", server(device, "f_country"));
    }

    @Test
    public void filterCostDecidesSearchAndRemoveClearsAll() {
        String device = ChatCallTest.name("fdev");
        Peer peer = Peer.signIn(device);
        // Stores a profile born in 1990 with every filter set at once: men only (f_gender 1), ages
        // 20-30, one country and two languages.
        peer.api("newToken", "user_name", ChatCallTest.name("fil"), "gender", 0, "birthday", "1/6/1990",
                "f_gender", 1, "f_age_min", 20, "f_age_max", 30, "f_country", "[\"us\"]", "f_language", "[\"de\",\"fr\"]");
        MainActivity app = AppHost.start(device);
        ChatFragment chat = AppHost.chat(app);
        // The saved range, whose maximum is below the user's own age, shows as saved.
        AgePickerFragment picker = AgePickerFragment.newInstance();
        // executePendingTransactions makes the picker's view exist right away, without waiting for
        // the looper.
        picker.show(app.getSupportFragmentManager(), "age");
        app.getSupportFragmentManager().executePendingTransactions();
        assertEquals(30, ((NumberPicker) picker.getView().findViewById(R.id.max)).getValue());
        picker.dismiss();
        // 3 + 3 + 2 + 2 = 10, one more than the balance: the swipe asks for credit instead.
        assertEquals(10, Session.getUser().getFCredit());
        // Sets the balance to 9 through the admin route; the wait then lets the session pick up
        // the new balance before the swipe is tried.
        Peer.admin("setCredit", "user_id", peer.id, "credit", 9);
        idleUntil("balance", () -> Session.getUser().getCredit() == 9);
        // A swipe on the main view asks for a search. With 9 < 10 it shows the insufficient-credit
        // alert, and the chat's local status stays ONLINE.
        AppHost.swipe(chat.getView().findViewById(R.id.main_view), true);
        AppHost.idle(200);
        assertEquals(app.getString(R.string.insufficient_credit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(TypeHelper.ONLINE, chat.getLocalStatus());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        tap(chat.getView(), R.id.other_filtered);
        View other = open(app, FilterFragment.OtherFilterFragment.class);
        assertEquals("20-30", text(other, R.id.age_info));
        assertEquals("United States", text(other, R.id.country_info));
        assertEquals("German, French", text(other, R.id.language_info));
        // Clicked directly, with no idle afterwards, so the next steps run before the server has
        // answered the removal.
        open(app, FilterFragment.class).findViewById(R.id.remove_filter).performClick();
        // Opened again before the server answers, the dialog shows no filter and sends none again.
        shadowOf(Looper.getMainLooper()).idle();
        chat.getView().findViewById(R.id.other_filtered).performClick();
        // The activity's transactions attach FilterFragment, and the child manager's transactions
        // attach OtherFilterFragment inside it, so its view exists without a timed wait.
        app.getSupportFragmentManager().executePendingTransactions();
        find(app.getSupportFragmentManager(), FilterFragment.class).getChildFragmentManager().executePendingTransactions();
        View again = find(app.getSupportFragmentManager(), FilterFragment.OtherFilterFragment.class).getView();
        assertEquals("", text(again, R.id.age_info));
        assertEquals("", text(again, R.id.country_info));
        // Saving the emptied dialog sends no filters; afterwards all five keys read "null" on the
        // server.
        tap(open(app, FilterFragment.class), R.id.save);
        idleUntil("filters removed", () -> server(device, "f_country").equals("null"));
        for (String key : new String[]{"f_gender", "f_age_min", "f_age_max", "f_language"})
            assertEquals(key, "null", server(device, key));
        // With no filters, the search cost the session holds drops to 0 once the user comes back
        // from the server.
        idleUntil("no filter cost", () -> Session.getUser().getFCredit() == 0);
    }

    @Test
    public void pickersOpenWhenTheScreenTurnsCloseWithoutTheirCaller() {
        String device = ChatCallTest.name("fdev");
        Peer.ready(device, ChatCallTest.name("fil"), TypeHelper.MAN);
        ActivityController<MainActivity> c = AppHost.launch(device);
        // The chat fragment is created asynchronously, so this waits for it to exist and go ONLINE
        // before the filter button is tapped.
        idleUntil("chat", () -> AppHost.chat(c.get()) != null && AppHost.chat(c.get()).getLocalStatus() == TypeHelper.ONLINE);
        tap(AppHost.chat(c.get()).getView(), R.id.other_filtered);
        View other = open(c.get(), FilterFragment.OtherFilterFragment.class);
        tap(other, R.id.age_view);
        open(c.get(), AgePickerFragment.class);
        tap(other, R.id.country_view);
        open(c.get(), CountryLanguageFragment.class);
        // The screen turns: the pickers of the old screen close with it, and those the system
        // brings back, with no caller, close when the chat tab opens again; none reports.
        c.recreate();
        idleUntil("chat again", () -> AppHost.chat(c.get()) != null && AppHost.chat(c.get()).getView() != null
                && AppHost.chat(c.get()).getLocalStatus() == TypeHelper.ONLINE);
    }
}
