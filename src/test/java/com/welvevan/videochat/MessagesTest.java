package com.welvevan.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevan.videochat.fragments.MessagesFragment;
import com.welvevan.videochat.fragments.MessagessFragment;
import com.welvevan.videochat.fragments.ProfileFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.ChatCallTest.name;
import static com.welvevan.videochat.SearchChatsTest.row;
import static com.welvevan.videochat.FilterTest.text;
import static org.junit.Assert.assertEquals;

/** A12 conversations tab, A13 conversation thread and W3 its chat channel (SocketMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private Peer peer;
    private String bob, device;
    private MainActivity app;

    @After
    public void close() {
        if (peer != null)
            peer.close();
    }

    /** The app's user on a new device and a connected peer; the app is started by the test. */
    private Peer users() {
        device = name("dev");
        Peer me = Peer.signIn(device);
        bob = name("mb");
        peer = Peer.ready(name("dev"), bob, TypeHelper.MAN).connect();
        return me;
    }

    @Test
    public void tabListsConversationsOpensOneAndProfileMessageOpensConversation() {
        Peer me = users();
        say(me, "hi");
        String carl = name("mc");
        long carlId = Peer.ready(name("dev"), carl, TypeHelper.MAN).id;
        app = AppHost.start(device);
        app.showProfile(carlId);
        SearchChatsTest.profile(app, carl);
        View profile = AppHost.current(app).getView();
        profile.findViewById(R.id.follow).performClick();
        profile.findViewById(R.id.send_message).performClick();
        thread(carl);

        RecyclerView list = tab().getView().findViewById(R.id.list);
        idleUntil("conversations", () -> row(list, 0) != null);
        assertEquals(bob, text(row(list, 0), R.id.user_name));
        assertEquals("hi", text(row(list, 0), R.id.message));
        row(list, 0).performClick();
        // Before the conversation's header comes, a line from the socket is left to the first
        // page and a tap on send keeps the text.
        app.getSupportFragmentManager().executePendingTransactions();
        MessagessFragment early = (MessagessFragment) AppHost.current(app);
        early.onMessage("{\"id\":1,\"message\":\"x\"}");
        View bar = (View) early.getView().findViewById(R.id.send_message).getParent();
        ((TextView) bar.findViewById(R.id.message)).setText("soon");
        bar.findViewById(R.id.send_message).performClick();
        assertEquals("soon", text(bar, R.id.message));
        MessagessFragment thread = thread(bob);
        RecyclerView lines = thread.getView().findViewById(R.id.list);
        // The line shows and the empty page after it has come, so no answer of this test is left
        // to reach the list once the next test has dropped the user.
        idleUntil("hi and the end of the conversation", () -> "hi".equals(bottom(lines)) && (Boolean) AppHost.field(thread, "isFinishList"));
    }

    @Test
    public void threadOpensOnNewestPagesOlderWhenScrolledUpAndShowsPeerMessagesLive() {
        Peer me = users();
        peer.api("follow", "user_id", me.id);
        for (int i = 1; i <= 25; i++)
            say(me, "m" + i);
        idleUntil("sent", () -> texts(peer).size() == 25);
        app = AppHost.start(device);
        RecyclerView list = open().getView().findViewById(R.id.list);
        // The server sends 20 at a time, newest first; the newest shows at the bottom, by the input.
        idleUntil("first page", () -> "m25".equals(bottom(list)));
        AppHost.idle(500);
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolled up to the oldest loaded line, the page before it comes.
        list.scrollToPosition(19);
        idleUntil("older page", () -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        idleUntil("oldest line", () -> row(list, 24) != null && "m1".equals(text(row(list, 24), R.id.message)));

        say(me, "live");
        idleUntil("live message at the bottom", () -> "live".equals(bottom(list)));
        AppHost.idle(500);
        assertEquals(26, list.getAdapter().getItemCount());
    }

    /** The text of the lowest row on screen. */
    private static String bottom(RecyclerView list) {
        View low = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (low == null || list.getChildAt(i).getBottom() > low.getBottom())
                low = list.getChildAt(i);
        return low == null ? null : text(low, R.id.message);
    }

    @Test
    public void sendCostsByFollowRefusesLowCreditAndBlankAndShowsNewCredit() {
        Peer me = users();
        Peer.admin("setCredit", "user_id", me.id, "credit", 1);
        say(me, "hi");
        app = AppHost.start(device);
        View thread = open().getView();
        assertEquals("1", credit(thread));

        send(thread, "   ");
        send(thread, "one");
        idleUntil("one", () -> texts(peer).contains("one"));
        idleUntil("balance", () -> credit(thread).equals("0"));
        send(thread, "two");
        assertEquals(app.getString(R.string.insufficient_credit), AppHost.toast());

        // Once the other user is followed a message costs nothing.
        me.api("follow", "user_id", peer.id);
        View again = open().getView();
        send(again, "three");
        idleUntil("three", () -> texts(peer).contains("three"));
        assertEquals("[hi, one, three]", texts(peer).toString());
        assertEquals("0", credit(again));

        // Each new line moves the rows on; each stays on its author's side, own lines on the right.
        say(me, "yo");
        RecyclerView list = again.findViewById(R.id.list);
        idleUntil("yo", () -> sides(list).toString().contains("yo"));
        AppHost.idle(500);
        assertEquals("[<yo, >one, >three]", sides(list).toString());
    }

    /** The rows on screen by text, each marked with its side: "<" left, ">" right. */
    private static Set<String> sides(RecyclerView list) {
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            boolean right = (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            rows.add((right ? ">" : "<") + text(row, R.id.message));
        }
        return rows;
    }

    /** The peer writes to the app's user. */
    private void say(Peer me, String text) {
        peer.emit("sendChatMessage", "user_id", peer.id, "other_id", me.id, "message", text);
    }

    private MessagesFragment tab() {
        android.support.v4.app.Fragment before = AppHost.current(app);
        app.navigation.findViewById(R.id.nav_message).performClick();
        idleUntil("messages tab", () -> AppHost.current(app) instanceof MessagesFragment
                && AppHost.current(app) != before && AppHost.current(app).getView() != null);
        return (MessagesFragment) AppHost.current(app);
    }

    /** Opens the conversation with the peer from the tab. */
    private MessagessFragment open() {
        RecyclerView list = tab().getView().findViewById(R.id.list);
        idleUntil("conversations", () -> row(list, 0) != null);
        row(list, 0).performClick();
        return thread(bob);
    }

    private MessagessFragment thread(String userName) {
        idleUntil("thread with " + userName, () -> AppHost.current(app) instanceof MessagessFragment
                && userName.equals(text(AppHost.current(app).getView(), R.id.user_name)));
        return (MessagessFragment) AppHost.current(app);
    }

    /** Types into the input bar (its field shares the id of the rows' text) and taps send. */
    private static void send(View thread, String text) {
        View bar = (View) thread.findViewById(R.id.send_message).getParent();
        ((TextView) bar.findViewById(R.id.message)).setText(text);
        bar.findViewById(R.id.send_message).performClick();
        assertEquals("", text(bar, R.id.message));
    }

    private static String credit(View thread) {
        return text(thread.findViewById(R.id.user_credit), R.id.credit);
    }

    /** The texts of the chat messages the peer received (its own included), in order. */
    static List<String> texts(Peer peer) {
        List<String> texts = new ArrayList<>();
        synchronized (peer.events) {
            for (Object[] e : peer.events)
                if (e[0].equals("chatMessage"))
                    texts.add(((JSONObject) e[1]).optString("message"));
        }
        return texts;
    }
}
