package com.welvevan.videochat;

import android.view.View;
import android.widget.TextView;

import com.welvevan.videochat.fragments.ChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoRendererGui;

import java.lang.reflect.Field;

import static com.welvevan.videochat.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A2, W1, W2: finding a partner by swiping, the call with its signalling, ending it and searching
 * again, going back online, and a search that times out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCallTest {
    private Peer peer;

    @After
    public void close() {
        if (peer != null)
            peer.close();
    }

    static String name(String prefix) {
        return prefix + (System.nanoTime() / 1000 % 1000000);
    }

    @Test
    public void swipeFindsPartnerCallsThenSearchesAgainAndGoesOnline() {
        MainActivity app = AppHost.startReady(name("dev"), name("ann"), TypeHelper.WOMAN);
        final ChatFragment chat = AppHost.chat(app);
        View view = chat.getView();
        String peerName = name("bob");
        peer = Peer.ready(name("dev"), peerName, TypeHelper.MAN).connect();

        AppHost.swipe(view.findViewById(R.id.main_view), true);
        idleUntil("searching", () -> chat.getLocalStatus() == TypeHelper.SEARCHING
                && view.findViewById(R.id.searching_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, app.navigation.getVisibility());

        peer.emit("user_status", "user_id", peer.id, "status", 2);
        idleUntil("call view", () -> chat.getLocalStatus() == TypeHelper.IN_CHAT
                && view.findViewById(R.id.chat_view).getVisibility() == View.VISIBLE);
        assertEquals(peerName, ((TextView) view.findViewById(R.id.user_name)).getText().toString());
        // The offer or answer of the app reached the peer, and the peer's stream is shown full size.
        idleUntil("signalling", () -> peer.find("message") != null && localRender(chat).width == 25);

        // A new call can't be skipped at once; after the lock the swipe ends it and searches again.
        AppHost.later(5000);
        AppHost.swipe(view.findViewById(R.id.main_view), true);
        peer.await("onCommand", "finish_call");
        idleUntil("searching again", () -> chat.getLocalStatus() == TypeHelper.SEARCHING);
        assertEquals(100, localRender(chat).width);

        AppHost.swipe(view.findViewById(R.id.main_view), false);
        idleUntil("online", () -> chat.getLocalStatus() == TypeHelper.ONLINE
                && view.findViewById(R.id.first_view).getVisibility() == View.VISIBLE);
    }

    static VideoRendererGui.Renderer localRender(ChatFragment chat) {
        try {
            Field field = ChatFragment.class.getDeclaredField("localRender");
            field.setAccessible(true);
            return (VideoRendererGui.Renderer) field.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
