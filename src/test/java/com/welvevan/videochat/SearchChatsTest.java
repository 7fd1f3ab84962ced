package com.welvevan.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.welvevan.videochat.fragments.ProfileFragment;
import com.welvevan.videochat.fragments.SearchUserFragment;
import com.welvevan.videochat.fragments.UserChatsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.ChatCallTest.name;
import static com.welvevan.videochat.FilterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A10 user search and A11 chat history, opened from the chat screen's settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchChatsTest {
    private Peer peer;

    @After
    public void close() {
        if (peer != null)
            peer.close();
    }

    @Test
    public void searchDebouncesShowsNotFoundSkipsBlankAndOpensProfile() {
        String bob = name("sb");
        peer = Peer.ready(name("dev"), bob, TypeHelper.MAN);
        MainActivity app = AppHost.start(name("dev"));
        SearchUserFragment search = (SearchUserFragment) menu(app, R.id.menu_search_user);
        SearchView field = search.getView().findViewById(R.id.text);
        TextView message = search.getView().findViewById(R.id.message);
        RecyclerView list = search.getView().findViewById(R.id.list);

        // Quick typing: only the last text is searched, so the unmatched first text never shows
        // its not-found line nor empties the list.
        field.setQuery("zq" + bob, false);
        field.setQuery(bob.substring(0, 4), false);
        field.setQuery(bob, false);
        AppHost.later(390);
        assertEquals(0, list.getAdapter().getItemCount());
        idleUntil("result", () -> row(list, 0) != null);
        AppHost.idle(500);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(bob, text(row(list, 0), R.id.user_name));

        String none = "zz" + bob;
        field.setQuery(none, false);
        idleUntil("not found", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.not_founds, none), message.getText().toString());

        // A blank query would match every user if it were sent. An answer to the text before it
        // is not shown under it.
        field.setQuery(bob.substring(1), true);
        field.setQuery("   ", false);
        AppHost.idle(800);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, message.getVisibility());

        field.setQuery(bob, false);
        idleUntil("result again", () -> row(list, 0) != null);
        row(list, 0).performClick();
        profile(app, bob);

        // Text typed just before leaving the search is not searched once it is gone.
        app.onBackPressed();
        idleUntil("search again", () -> AppHost.current(app) == search && search.getView() != null);
        ((SearchView) search.getView().findViewById(R.id.text)).setQuery("zz", false);
        app.onBackPressed();
        AppHost.later(400);
        idleUntil("chat screen", () -> AppHost.chat(app) != null);
    }

    @Test
    public void chatsListCallLengthReportStaysAndOpensProfile() {
        // Both users keep to a country of their own, so users of other runs never pair with them.
        String dev = name("dev"), bob = name("cb"), zone = name("z");
        Object[] filter = {"country", zone, "f_country", "[\"" + zone + "\"]"};
        Peer.ready(dev, name("ca"), TypeHelper.WOMAN).api("newToken", filter);
        MainActivity app = AppHost.start(dev);
        peer = Peer.ready(name("dev"), bob, TypeHelper.MAN);
        peer.api("newToken", filter);
        peer.connect();
        AppHost.swipe(AppHost.chat(app).getView().findViewById(R.id.main_view), true);
        idleUntil("searching", () -> AppHost.chat(app).getLocalStatus() == TypeHelper.SEARCHING);
        peer.emit("user_status", "user_id", peer.id, "status", 2);
        long callId = ((JSONObject) peer.await("onCommand", "new_call")[2]).optLong("id");
        idleUntil("call", () -> AppHost.chat(app).getLocalStatus() == TypeHelper.IN_CHAT);
        peer.emit("add_time", "call_id", callId, "second", 3725);
        peer.emit("finishChat", "chat_id", callId, "user_id", peer.id);
        idleUntil("online", () -> AppHost.chat(app).getLocalStatus() == TypeHelper.ONLINE);

        RecyclerView list = menu(app, R.id.menu_chats).getView().findViewById(R.id.list);
        idleUntil("chats", () -> row(list, 0) != null);
        assertEquals(bob, text(row(list, 0), R.id.user_name));
        assertTrue(text(row(list, 0), R.id.user_extra).matches("01:02:0\\d"));
        View report = row(list, 0).findViewById(R.id.report);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        assertEquals(View.GONE, report.getVisibility());

        // Opened again, the list comes from the server, which keeps the chat reported.
        AppHost.idle(500);
        app.onBackPressed();
        idleUntil("chat screen", () -> AppHost.chat(app) != null);
        RecyclerView again = menu(app, R.id.menu_chats).getView().findViewById(R.id.list);
        idleUntil("chats again", () -> row(again, 0) != null);
        assertEquals(View.GONE, row(again, 0).findViewById(R.id.report).getVisibility());
        row(again, 0).performClick();
        profile(app, bob);
    }

    /** Taps the chat screen's settings button and the menu item; returns the screen it opens. */
    static android.support.v4.app.Fragment menu(MainActivity app, int item) {
        AppHost.chat(app).getView().findViewById(R.id.settings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idleUntil("menu screen", () -> AppHost.current(app) instanceof SearchUserFragment
                || AppHost.current(app) instanceof UserChatsFragment);
        return AppHost.current(app);
    }

    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Waits for the profile screen showing this user. */
    static void profile(MainActivity app, String userName) {
        idleUntil("profile of " + userName, () -> AppHost.current(app) instanceof ProfileFragment
                && AppHost.current(app).getView() != null
                && userName.equals(text(AppHost.current(app).getView(), R.id.user_name)));
    }
}
