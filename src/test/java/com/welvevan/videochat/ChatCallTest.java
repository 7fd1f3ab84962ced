/*
 * Plays a video chat between the app and a second user driven through Peer, then checks the app's
 * screen, its ChatFragment state, toasts, log lines and the events the peer recorded. Most tests
 * begin with call(), which makes two ready users sharing a private country filter, starts the app
 * for one and uses pair() to bring both into a call. A forward swipe puts the app into searching,
 * and the peer's user_status 2 then matches them. AppHost.idleUntil turns the looper in real time,
 * while AppHost.later moves the clock past timed locks and scheduled searches. The peer opened by
 * call() is closed after each test.
 */
package com.welvevan.videochat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevan.videochat.fragments.ChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.VideoRendererGui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A2–A5, W1, W2: the video chat screen with a second user played by the test. Both users filter
 * on a country code of their own, so users of other runs on the shared backend never pair with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCallTest {
    /**
     * peer is the other side of the call; me is the app's own user, kept for server queries such
     * as userChats and getFollowers.
     */
    private Peer peer, me;
    private ChatFragment chat;
    private View view;
    private String appName, peerName;
    /** The country filter of this test's users, which keeps other runs' users apart. */
    private String[] filter;

    /**
     * peer stays null in tests that never call call(), such as the early-swipe test, so the null
     * check keeps this from throwing; extra users like carl are closed by their own test.
     */
    @After
    public void close() {
        if (peer != null)
            peer.close();
    }

    static String name(String prefix) {
        // Microseconds modulo a million give a six-digit suffix: nanoTime 123456789012 gives
        // 123456789 µs, then 456789, so name("z") is "z456789".
        return prefix + (System.nanoTime() / 1000 % 1000000);
    }

    /** Starts the app, swipes into a search and lets the peer search too: they are in a call. */
    private MainActivity call() {
        // Frames follow the clock, so view animations (live lines, gifts) take their time instead
        // of ending within one looper pass.
        ShadowChoreographer.setPaused(true);
        String zone = name("z"), device = name("dev");
        // Key and value pairs for newToken: country is the zone and f_country is a JSON array
        // holding it, e.g. ["z456789"]; the (Object[]) casts below spread them as varargs instead
        // of passing one array.
        filter = new String[]{"country", zone, "f_country", "[\"" + zone + "\"]"};
        appName = name("ann");
        peerName = name("bob");
        // The profile is made ready on this device before the app starts, so AppHost.start finds a
        // user that can search at once.
        me = Peer.ready(device, appName, TypeHelper.WOMAN);
        me.api("newToken", (Object[]) filter);
        MainActivity app = AppHost.start(device);
        chat = AppHost.chat(app);
        view = chat.getView();
        // The peer gets its own device and connects only after the app is online, so its search is
        // the one that pairs with the app's.
        peer = Peer.ready(name("dev"), peerName, TypeHelper.MAN);
        peer.api("newToken", (Object[]) filter);
        peer.connect();
        pair(app);
        return app;
    }

    /** Swipes into a search and lets the peer search too: they are in a call. */
    private void pair(MainActivity app) {
        // Forward means right to left, per AppHost.swipe.
        AppHost.swipe(view.findViewById(R.id.main_view), true);
        idleUntil("searching", () -> chat.getLocalStatus() == TypeHelper.SEARCHING
                && view.findViewById(R.id.searching_view).getVisibility() == View.VISIBLE);
        // The bottom navigation is hidden while searching.
        assertEquals(View.GONE, app.navigation.getVisibility());
        // Status 2 is searching, the same value searches() counts in the app's log.
        peer.emit("user_status", "user_id", peer.id, "status", 2);
        idleUntil("call view", () -> chat.getLocalStatus() == TypeHelper.IN_CHAT
                && view.findViewById(R.id.chat_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void swipeFindsPartnerCallsThenSearchesAgainTimesOutAndGoesOnline() {
        call();
        assertEquals(peerName, text(R.id.user_name));
        // The offer or answer of the app reached the peer, and the peer's stream is shown full size.
        idleUntil("signalling", () -> peer.find("message") != null && localRender(chat).width == 25);

        // A new call can't be skipped at once; after the lock the swipe ends it and searches again,
        // once: nothing is left to search after the call's end.
        AppHost.later(5000);
        // Counted before the swipe so the later check proves exactly one new search.
        long searches = searches();
        AppHost.swipe(view.findViewById(R.id.main_view), true);
        // The skip reached the peer as finish_call before the app searched again.
        peer.await("onCommand", "finish_call");
        idleUntil("searching again", () -> chat.getLocalStatus() == TypeHelper.SEARCHING);
        // The local renderer went from width 25 in the call back to 100.
        assertEquals(100, localRender(chat).width);
        // Moves the clock past any search the ended call scheduled; the count must still have
        // grown by only one.
        AppHost.later(3000);
        assertEquals(searches + 1, searches());
        // Nobody else searches: the server's time-out brings the first view back with its message
        // and the Menu.
        idleUntil("time-out", () -> view.findViewById(R.id.first_view).getVisibility() == View.VISIBLE
                && chat.getLocalStatus() == TypeHelper.ONLINE);
        assertEquals(chat.getString(R.string.seek_time_out), toast());
        assertEquals(View.VISIBLE, view.findViewById(R.id.settings).getVisibility());

        AppHost.swipe(view.findViewById(R.id.main_view), true);
        idleUntil("searching", () -> chat.getLocalStatus() == TypeHelper.SEARCHING);
        AppHost.swipe(view.findViewById(R.id.main_view), false);
        idleUntil("online", () -> chat.getLocalStatus() == TypeHelper.ONLINE
                && view.findViewById(R.id.first_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backSwipeInCallGoesOnlineAndBackPressInCallLeaves() {
        MainActivity app = call();
        // Passes the lock on ending a fresh call, so the back swipe is obeyed.
        AppHost.later(5000);
        AppHost.swipe(view.findViewById(R.id.main_view), false);
        idleUntil("online", () -> chat.getLocalStatus() == TypeHelper.ONLINE
                && view.findViewById(R.id.first_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, app.navigation.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.settings).getVisibility());

        // The same peer is paired again; a back press during the call finishes the activity.
        pair(app);
        app.onBackPressed();
        idleUntil("left", app::isFinishing);
    }

    @Test
    public void aQuickNewPairingIsNotEndedByTheSearchThatTheLastCallScheduled() {
        // carl searches before the skip, so the app's next search pairs with carl at once.
        call();
        Peer carl = Peer.ready(name("dev"), name("carl"), TypeHelper.MAN);
        carl.api("newToken", (Object[]) filter);
        carl.connect().emit("user_status", "user_id", carl.id, "status", 2);
        // The first call's id, compared below to tell the carl call from it.
        Long first = chat.getCall().getId();
        AppHost.later(5000);
        AppHost.swipe(view.findViewById(R.id.main_view), true);
        idleUntil("call with carl", () -> chat.getCall() != null && !first.equals(chat.getCall().getId())
                && chat.getLocalStatus() == TypeHelper.IN_CHAT);
        // Gives the search scheduled by the ended call time to fire; it must neither end the call
        // with carl nor send carl finish_call.
        AppHost.later(3000);
        AppHost.idle(500);
        carl.close();
        assertEquals(TypeHelper.IN_CHAT, chat.getLocalStatus());
        assertNull(carl.find("onCommand", "finish_call"));
    }

    @Test
    public void liveLinesShowOnBothSidesEscapedAtMostFiveAndBlankNotSent() {
        call();
        TextView message = view.findViewById(R.id.message);
        ViewGroup lines = view.findViewById(R.id.messages);
        // The first click only opens the message field; a click with text sends the line and hides
        // the field.
        view.findViewById(R.id.send_message).performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        message.setText("<b>hi</b>");
        view.findViewById(R.id.send_message).performClick();
        assertEquals(View.INVISIBLE, message.getVisibility());
        peer.await("onCommand", "live_message");
        idleUntil("own line", () -> lines.getChildCount() == 1);
        // The line shows the markup as typed, not as bold text.
        assertEquals(appName + " <b>hi</b>", ((TextView) lines.getChildAt(0)).getText().toString());

        peer.emit("sendLiveMessage", "sender_user_id", peer.id, "owner_user_id", me.id, "message", "yo");
        idleUntil("peer's line", () -> lines.getChildCount() == 2);
        assertEquals(peerName + " yo", ((TextView) lines.getChildAt(1)).getText().toString());

        // A blank line is dropped; of six lines the oldest goes.
        view.findViewById(R.id.send_message).performClick();
        // The blank line is dropped; with "hi", "yo" and 3 to 6 the screen would have six lines,
        // so "hi" goes and "yo" becomes the first child.
        for (String line : new String[]{"  ", "3", "4", "5", "6"}) {
            message.setText(line);
            message.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        idleUntil("six lines at the peer", () -> count(peer, "onCommand", "live_message") == 6);
        idleUntil("last line", () -> ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString().equals(appName + " 6"));
        assertEquals(5, lines.getChildCount());
        assertEquals(peerName + " yo", ((TextView) lines.getChildAt(0)).getText().toString());
    }

    @Test
    public void giftsByAuthoritySpendCreditAndShowOnOtherSide() {
        call();
        view.findViewById(R.id.show_gifts).performClick();
        idleUntil("gift bar", () -> view.findViewById(R.id.gift_items_view).getVisibility() == View.VISIBLE);
        // A normal user: no gift of type 10, 15 or 20 (ids 5-7); id 9 has no drawable.
        RecyclerView bar = view.findViewById(R.id.gift_items);
        List<String> names = new ArrayList<>();
        // Each position is bound and its drawable's resource name read, so the list shows which
        // gifts a normal user is offered.
        for (int i = 0; i < bar.getAdapter().getItemCount(); i++)
            names.add(view.getResources().getResourceEntryName(shadowOf(((ImageView) gift(bar, i).findViewById(R.id.image)).getDrawable()).getCreatedFromResId()));
        assertEquals(Arrays.asList("gift_1", "gift_2", "gift_3", "gift_4", "gift_8"), names);

        // Position 2 is gift_3; the balance goes from 10 to 5, and the shown 5 comes from the
        // server's set_credit.
        gift(bar, 2).performClick();
        peer.await("onCommand", "new_gift", 3);
        idleUntil("balance from set_credit", () -> ((TextView) view.findViewById(R.id.main_credit).findViewById(R.id.credit)).getText().toString().equals("5"));
        // Position 4 is gift_8, which the remaining 5 cannot pay, so the credit stays unchanged.
        gift(bar, 4).performClick();
        assertEquals(chat.getString(R.string.insufficient_credit), toast());
        assertEquals(5, Session.getUser().getCredit());

        // Gifts to the app: an icon rises in the normal layer, the GIF plays once in the VIP layer.
        Peer.admin("setCredit", "user_id", peer.id, "credit", 100);
        ViewGroup normal = view.findViewById(R.id.normal_gift_item), vip = view.findViewById(R.id.vip_gift_item);
        peer.emit("sendGift", "gift_id", 1, "sender_user_id", peer.id, "owner_user_id", me.id);
        idleUntil("icon", () -> normal.getChildCount() == 1);
        peer.emit("sendGift", "gift_id", 8, "sender_user_id", peer.id, "owner_user_id", me.id);
        idleUntil("gif", () -> vip.getChildCount() == 1);
        // The VIP layer empties after one loop of the GIF; with the choreographer paused this
        // takes clock time.
        idleUntil("gif loop over", () -> vip.getChildCount() == 0);
    }

    @Test
    public void refusedVipGiftLeadsToVipOfferAtCallEnd() {
        call();
        view.findViewById(R.id.show_gifts).performClick();
        // Position 3 is gift_4, refused to a normal user with no credit taken.
        gift(view.findViewById(R.id.gift_items), 3).performClick();
        assertEquals(chat.getString(R.string.unauth_gift), toast());
        assertEquals(10, Session.getUser().getCredit());

        // Element 2 of the new_call event is the call's JSON; its id is sent back as a string to
        // end that call.
        String callId = String.valueOf(((org.json.JSONObject) peer.await("onCommand", "new_call")[2]).optLong("id"));
        peer.emit("finishChat", "chat_id", callId, "user_id", peer.id);
        idleUntil("VIP offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.vip_1_title), shadowOf(offer).getTitle().toString());
        // The offer's positive button starts the vip_1 purchase, which the billing manager's log
        // shows it refusing.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not installed from Play, billing never started: the purchase stops there. No new search.
        idleUntil("vip_1 refused", () -> ShadowLog.getLogsForTag("ActivityBillingManager").stream().anyMatch(l -> l.msg.equals("buySubscrıptıons: not synced")));
        // Closing the offer leaves the app online, without a new search.
        assertEquals(TypeHelper.ONLINE, chat.getLocalStatus());
        assertEquals(View.VISIBLE, view.findViewById(R.id.first_view).getVisibility());
    }

    @Test
    public void likeAndReportOncePerCallFollowAndUnfollow() {
        call();
        // A second like or report in the same call only gives the already-done toast.
        view.findViewById(R.id.like).performClick();
        assertEquals(chat.getString(R.string.you_liked, peerName), toast());
        view.findViewById(R.id.like).performClick();
        assertEquals(chat.getString(R.string.you_already_like), toast());
        view.findViewById(R.id.report).performClick();
        assertEquals(chat.getString(R.string.reported), toast());
        view.findViewById(R.id.report).performClick();
        assertEquals(chat.getString(R.string.already_reported), toast());
        // The server's latest chat record keeps the report.
        idleUntil("report kept", () -> me.api("userChats").getAsJsonArray().get(0).getAsJsonObject().get("is_reported").getAsBoolean());

        assertEquals("+", text(R.id.follow));
        // Following also sent the peer one new_like; the button shows ✓ until the second click
        // unfollows.
        view.findViewById(R.id.follow).performClick();
        peer.await("onCommand", "follow_show");
        assertEquals(1, count(peer, "onCommand", "new_like"));
        idleUntil("follow kept", () -> following().contains(peerName));
        assertEquals("✓", text(R.id.follow));
        view.findViewById(R.id.follow).performClick();
        assertEquals("+", text(R.id.follow));
        idleUntil("follow removed", () -> !following().contains(peerName));

        // The other side ends the call: the follow button shows until the next search, but the
        // call it was for is over.
        String callId = String.valueOf(((org.json.JSONObject) peer.await("onCommand", "new_call")[2]).optLong("id"));
        // After the call ends, the visible follow button sends nothing more: follow_show stays at
        // one and no follow is stored.
        peer.emit("finishChat", "chat_id", callId, "user_id", peer.id);
        idleUntil("call over", () -> chat.getLocalStatus() == TypeHelper.ONLINE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.follow).getVisibility());
        view.findViewById(R.id.follow).performClick();
        AppHost.idle(500);
        assertEquals(1, count(peer, "onCommand", "follow_show"));
        assertFalse(following().contains(peerName));
    }

    @Test
    public void aSwipeBeforeTheCallClientIsMadeIsIgnored() {
        String device = name("dev");
        Peer.ready(device, name("ann"), TypeHelper.WOMAN);
        // launch returns before sign-in, so the looper can be turned one task at a time.
        MainActivity app = AppHost.launch(device).get();
        // One task at a time up to the chat screen's view; the client is made a task later.
        long end = System.currentTimeMillis() + 20000;
        // Stops as soon as the chat view exists, before the task that makes the call client runs;
        // each task is followed by a 1 ms pause.
        while (AppHost.chat(app) == null || AppHost.chat(app).getView() == null) {
            assertFalse("chat view", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            LockSupport.parkNanos(1000000);
        }
        ChatFragment early = AppHost.chat(app);
        // Status 0 is the fragment's state before it goes online.
        assertEquals(0, early.getLocalStatus());
        // The swipe is ignored instead of starting a search; the fragment then comes online on its
        // own.
        AppHost.swipe(early.getView().findViewById(R.id.main_view), true);
        idleUntil("online", () -> early.getLocalStatus() == TypeHelper.ONLINE
                && early.getView().findViewById(R.id.first_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSignallingMessageOfAnotherTypeIsLeftAlone() throws Exception {
        call();
        // The app's own signalling id, taken from the from field of a message it sent the peer.
        String app = ((org.json.JSONObject) peer.await("message")[1]).getString("from");
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on other threads are collected instead of lost; the finally block restores
        // the former handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            peer.emit("message", "to", app, "type", "remove", "payload", new org.json.JSONObject());
            // The WebRtcClient log shows the message was read; the extra half second lets any
            // later failure surface.
            idleUntil("message read", () -> ShadowLog.getLogsForTag("WebRtcClient").stream().anyMatch(l -> l.msg.startsWith("onMessage type remove")));
            AppHost.idle(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
        assertEquals(TypeHelper.IN_CHAT, chat.getLocalStatus());
    }

    /** How many times the app has sent the searching status (user_status 2). */
    private static long searches() {
        // Counts over the whole test's log, so callers compare a value taken before with one taken
        // after.
        return ShadowLog.getLogsForTag("ChatFragment").stream().filter(l -> l.msg.equals("setStatus: 2")).count();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String following() {
        // The users me follows, as JSON text; callers look for the peer's name in it.
        return me.api("getFollowers", "user_id", me.id, "is_followers", false).toString();
    }

    /** A gift bar item as the adapter binds it. */
    static View gift(RecyclerView bar, int position) {
        // Binds a fresh holder of view type 0 outside layout, so positions not on screen can be
        // read; each call makes a new item view.
        RecyclerView.ViewHolder holder = bar.getAdapter().createViewHolder(bar, 0);
        bar.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int count(Peer peer, Object... start) {
        int n = 0;
        // Locked because the peer records events while the test reads them.
        synchronized (peer.events) {
            for (Object[] e : peer.events)
                if (Arrays.asList(e).subList(0, Math.min(e.length, start.length)).toString().equals(Arrays.asList(start).toString()))
                    n++;
        }
        return n;
    }

    static VideoRendererGui.Renderer localRender(ChatFragment chat) {
        // localRender is a private field of the fragment, read by reflection.
        return (VideoRendererGui.Renderer) AppHost.field(chat, "localRender");
    }
}
