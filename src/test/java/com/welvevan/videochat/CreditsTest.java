package com.welvevan.videochat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telnenor.api.fragments.SkusDialog;
import com.welvevan.videochat.fragments.ChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.ChatCallTest.name;
import static org.junit.Assert.assertEquals;

/** A14: the balance, set_credit, the insufficient-credit dialog with its ad and packs, packs and VIP bought. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    private MainActivity app;
    private String device;

    @After
    public void consumeAll() {
        BillingClient.paid = false;
        BillingClient billing = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS})
            for (Purchase p : billing.queryPurchases(type).getPurchasesList())
                billing.consumeAsync(p.getPurchaseToken(), (code, token) -> { });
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

    private void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleUntil("packs closed", () -> app.getSupportFragmentManager().findFragmentByTag(SkusDialog.TAG) == null);
    }

    @Test
    public void packsAndVipAreBoughtOnlyWhenPaid() {
        ChatFragment chat = start();
        insufficient(chat).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = packs();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("credit_100", ((TextView) row.findViewById(com.telnenor.api.R.id.sku_title)).getText().toString());
        assertEquals("3.99 USD", ((TextView) row.findViewById(com.telnenor.api.R.id.sku_price)).getText().toString());

        // Unpaid: the flow is cancelled and nothing is added.
        tap(list, 0);
        app.buySub("vip_1");
        AppHost.idle(300);
        assertEquals("0", balance());
        assertEquals(0, server().credit + server().authority);

        // Paid: the pack adds its credit and is consumed; the subscription makes a VIP and stays owned.
        BillingClient.paid = true;
        chat.getView().findViewById(R.id.main_credit).performClick();
        tap(packs(), 0);
        idleUntil("pack credited", () -> balance().equals("10"));
        app.buySub("vip_1");
        idleUntil("vip", () -> Session.getUser().controlAuth(5));
        JsonUser user = server();
        assertEquals(10, user.credit);
        assertEquals(5, user.authority);
        BillingClient billing = BillingClient.newBuilder(app).build();
        idleUntil("pack consumed", () -> billing.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        assertEquals("vip_1", billing.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).getSku());
    }
}
