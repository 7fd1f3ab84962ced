package com.welvevan.videochat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.telnenor.api.fragments.SkusDialog;
import com.welvevan.videochat.fragments.ChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.ChatCallTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A14: the balance, set_credit, the insufficient-credit dialog with its ad and packs, packs and VIP behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    private MainActivity app;
    private String device;

    @After
    public void unpaid() {
        BillingClient.paid = false;
    }

    /** A ready user with a gender filter (a search costs 3) and no credit. */
    private ChatFragment start() {
        device = name("dev");
        Peer.signIn(device).api("newToken", "user_name", name("cre"), "gender", 1, "birthday", "1/6/2000", "f_gender", "0");
        app = AppHost.start(device);
        assertEquals("10", balance());
        Peer.admin("setCredit", "user_id", Session.getUser().getId(), "credit", 0);
        idleUntil("set_credit", () -> balance().equals("0"));
        return AppHost.chat(app);
    }

    private String balance() {
        return ((TextView) AppHost.chat(app).getView().findViewById(R.id.main_credit).findViewById(R.id.credit)).getText().toString();
    }

    private JsonUser server() {
        return new com.google.gson.Gson().fromJson(Peer.signIn(device).api("newToken"), JsonUser.class);
    }

    static class JsonUser {
        int credit, authority;
    }

    /** A search it can't pay opens the insufficient-credit dialog. */
    private AlertDialog insufficient(ChatFragment chat) {
        AppHost.swipe(chat.getView().findViewById(R.id.main_view), true);
        idleUntil("insufficient credit", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(TypeHelper.ONLINE, chat.getLocalStatus());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void balanceFollowsSetCreditAndWatchedAdAddsItsReward() {
        ChatFragment chat = start();
        insufficient(chat).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("reward on screen", () -> balance().equals("1"));
        assertEquals(1, server().credit);
    }

    private ListView packs() {
        idleUntil("packs", () -> app.getSupportFragmentManager().findFragmentByTag(SkusDialog.TAG) != null
                && ((SkusDialog) app.getSupportFragmentManager().findFragmentByTag(SkusDialog.TAG)).getView() != null);
        return ((SkusDialog) app.getSupportFragmentManager().findFragmentByTag(SkusDialog.TAG)).getView().findViewById(com.telnenor.api.R.id.skus_list);
    }

    /**
     * Not installed from Play (as the start runs it): the licence error shows and billing never
     * starts, so no pack is listed and neither a pack nor the VIP offer adds anything, even when
     * the store would have been paid.
     */
    @Test
    public void notFromPlayTheLicenceErrorShowsAndPacksAndVipAddNothing() {
        ChatFragment chat = start();
        assertTrue(ShadowToast.showedToast("LICENSE_ERROR"));
        BillingClient.paid = true;
        insufficient(chat).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = packs();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        app.buy("credit_10");
        app.buySub("vip_1");
        AppHost.idle(300);
        assertEquals("0", balance());
        assertEquals(0, server().credit + server().authority);
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().isEmpty());
    }
}
