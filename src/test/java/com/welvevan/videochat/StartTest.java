/*
 * Drives the app in Robolectric against the running backend through the AppHost helpers, and
 * checks what shows on screen and what Session, ConfigSync and GiftSync hold. Peer.admin sends
 * server commands from outside the app, and Helper's shared socket client is cut to make the app
 * lose its connection. The menu helper taps the chat screen's settings button, fires the shadow
 * popup's click listener with the chosen item, then idles briefly so the item's action runs before
 * the test looks for its result.
 */
package com.welvevan.videochat;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnenor.api.ManraApi;
import com.telnenor.api.fragments.SkusDialog;
import com.welvevan.videochat.fragments.ChatFragment;
import com.welvevan.videochat.fragments.MessagesFragment;
import com.welvevan.videochat.fragments.ProfileFragment;
import com.welvevan.videochat.fragments.SearchUserFragment;
import com.welvevan.videochat.fragments.UserChatsFragment;
import com.welvevan.videochat.fragments.UserEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.welralin.webrtcclient.Helper;

import static com.welvevan.videochat.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A1, A15, A16: the start signs a new device in and opens the chat, the tabs switch, a second
 * start keeps the user; the settings menu; server commands and a lost socket.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newDeviceSignsInOpensChatSwitchesTabsAndKeepsUserOnNextStart() {
        String device = ChatCallTest.name("start");
        MainActivity app = AppHost.start(device);
        ChatFragment chat = AppHost.chat(app);
        // The id is kept so the second start on this device can be checked against it.
        long id = Session.getUser().getId();
        // The signed-in user is also saved as JSON in the shared preferences under AppKey.USER, so
        // its text holds the same id.
        assertTrue(ManraApi.getShared().getString(AppKey.USER).contains("\"id\":" + id));
        assertEquals("10", text(chat.getView(), R.id.credit));
        // A new profile isn't ready for calls, so the edit dialog opens first.
        assertNotNull(chat.getChildFragmentManager().findFragmentByTag(UserEditFragment.TAG));
        // Gift 9 has no drawable and is dropped; the lists came with the configs.
        assertEquals(8, GiftSync.getGifts().size());
        // This mail address also fills the recipient of the mail intent in the settings menu test.
        assertEquals("support@mail.example", ConfigSync.get(AppKey.CONTACT_MAIL, ""));

        app.navigation.setSelectedItemId(R.id.nav_message);
        idleUntil("messages tab", () -> AppHost.current(app) instanceof MessagesFragment);
        app.navigation.setSelectedItemId(R.id.nav_profile);
        idleUntil("profile tab", () -> AppHost.current(app) instanceof ProfileFragment);
        // Both other tabs were visited first, so the chat fragment comes back here rather than
        // opening for the first time.
        app.navigation.setSelectedItemId(R.id.nav_chat);
        // Back on the chat tab, its first view and Menu show as on the first visit.
        idleUntil("chat tab", () -> AppHost.current(app) == chat && chat.getView() != null
                && chat.getView().findViewById(R.id.first_view).getVisibility() == View.VISIBLE
                && chat.getView().findViewById(R.id.settings).getVisibility() == View.VISIBLE);

        // A second start with the same device name must find the stored user and not sign up a new
        // one.
        MainActivity again = AppHost.start(device);
        assertEquals(id, (long) Session.getUser().getId());
        assertNotNull(AppHost.chat(again));
    }

    @Test
    public void settingsMenuOpensSearchChatsCreditsMailAndPages() {
        MainActivity app = AppHost.start(ChatCallTest.name("menu"));
        View settings = AppHost.chat(app).getView().findViewById(R.id.settings);

        menu(settings, R.id.menu_search_user);
        idleUntil("search", () -> AppHost.current(app) instanceof SearchUserFragment);
        app.onBackPressed();
        menu(settings, R.id.menu_chats);
        idleUntil("chats", () -> AppHost.current(app) instanceof UserChatsFragment);
        app.onBackPressed();
        idleUntil("chat", () -> AppHost.chat(app) != null);
        // The settings view is looked up again, because after the back presses the one found
        // before may no longer belong to the shown chat view.
        settings = AppHost.chat(app).getView().findViewById(R.id.settings);

        menu(settings, R.id.menu_credit);
        // The credit item opens a SkusDialog on the activity's fragment manager, not as a screen
        // of its own.
        idleUntil("packs", () -> app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SkusDialog));

        menu(settings, R.id.menu_mail);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The mail item starts a chooser, and the send intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        menu(settings, R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        menu(settings, R.id.menu_terms_of_use);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("terms"));
    }

    @Test
    public void serverCommandsUpdateConfigAndCreditAndLostSocketGoesOffline() {
        MainActivity app = AppHost.start(ChatCallTest.name("cmd"));
        View view = AppHost.chat(app).getView();
        long id = Session.getUser().getId();

        Peer.admin("setConfig", "key", AppKey.CONFIG_LAST_USER_SKIP_TIME, "value", "7");
        idleUntil("config", () -> ConfigSync.get(AppKey.CONFIG_LAST_USER_SKIP_TIME, 0) == 7);
        // The value is set to 5 without waiting, since only the change to 7 is checked.
        Peer.admin("setConfig", "key", AppKey.CONFIG_LAST_USER_SKIP_TIME, "value", "5");

        Peer.admin("setCredit", "user_id", id, "credit", 42);
        idleUntil("credit", () -> "42".equals(text(view, R.id.credit)));
        assertEquals(42, Session.getUser().getCredit());

        assertEquals(View.VISIBLE, view.findViewById(R.id.settings).getVisibility());
        // Cutting the shared socket client must take the app offline, and the settings button is
        // hidden while offline.
        Helper.getClient().disconnect();
        idleUntil("offline", () -> view.findViewById(R.id.settings).getVisibility() == View.GONE);
    }

    private static void menu(View settings, int itemId) {
        settings.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Idles for 100 ms so that fragments, dialogs or started activities exist before the
        // caller checks them.
        AppHost.idle(100);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
