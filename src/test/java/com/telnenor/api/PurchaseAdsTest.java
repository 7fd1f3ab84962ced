/*
 * Robolectric tests run the purchase activity's billing flow and the Admob helper's banner,
 * interstitial timer and rewarded ad. BillingClient's static paid flag decides whether a buy goes
 * through, and Host records each billing callback as a string in events, so the order of sync,
 * purchases and consumes can be compared as a list. unpaid() clears that flag and stops the
 * interstitial timer after each test, so neither carries into the next one.
 */
package com.telnenor.api;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.telnenor.api.admob.Admob;
import com.telnenor.api.admob.Reward;
import com.telnenor.api.admob.RewardListener;
import com.telnenor.api.android.PurchaseActivity;
import com.telnenor.api.classes.NewPurchase;
import com.telnenor.api.classes.SkuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L9 purchases (store check, sync, buy, consume) and L10 ads (banner, interstitial queue, reward). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {

    /** A purchase host that records what billing reports. */
    public static class Host extends PurchaseActivity {
        /**
         * Holds the purchase objects in arrival order so the test can consume exactly those
         * objects.
         */
        final List<String> events = new ArrayList<>();
        final List<NewPurchase> bought = new ArrayList<>();

        @Override
        public void onBillingSync(List<SkuItem> inApp, List<SkuItem> subs) {
            // Both lists are written as id=price brackets, for example sync [pack_a=1.99
            // USD][sub_a=1.99 USD].
            events.add("sync " + ids(inApp) + ids(subs));
        }

        @Override
        public void onNewPurchase(NewPurchase p) {
            bought.add(p);
            events.add("new " + p.getSkuItem().getSkuId() + " " + p.getSkuItem().getType());
        }

        @Override
        public void onConsume(NewPurchase p) {
            events.add("consumed " + p.getSkuItem().getSkuId());
        }

        static String ids(List<SkuItem> items) {
            List<String> ids = new ArrayList<>();
            for (SkuItem i : items) ids.add(i.getSkuId() + "=" + i.getPrice());
            return ids.toString();
        }
    }

    @After
    public void unpaid() {
        BillingClient.paid = false;
        Admob.stopInterstitial();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so that posted callbacks arrive before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releaseNotFromPlayShowsTheLicenceErrorAndStartsNoBilling() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.setRelease();
        host.addInApps("pack_a");

        // Not from Play: the licence error, the store page when something opens it, no billing.
        host.startPurchaseSync("key");
        assertEquals("LICENSE_ERROR", ShadowToast.getTextOfLatestToast());
        // No activity is started while nothing resolves the store page; once a resolver is
        // registered, the same call opens it.
        assertNull(shadowOf(host).getNextStartedActivity());
        Uri store = Uri.parse("https://play.google.com/store/apps/details?id=" + host.getPackageName());
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.applicationInfo = new ApplicationInfo();
        page.activityInfo.packageName = page.activityInfo.applicationInfo.packageName = "store";
        page.activityInfo.name = "store.Page";
        // Registering an activity for the details-page VIEW intent makes the store link resolve.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), page);
        ShadowToast.reset();
        host.startPurchaseSync("key");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getData());
        assertEquals("LICENSE_ERROR", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isSynced());
        BillingClient.paid = true;
        // Even with paid set, buying after the failed check adds no event, because billing never
        // started.
        host.buy("pack_a");
        idle();
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void withoutReleaseSyncsTheListsBuysOnlyWhenPaidAndConsumes() {
        // The library's default skips the store check.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.addInApps("pack_a", "pack_b");
        host.addSubscriptions("sub_a");
        host.startPurchaseSync("key");
        idle();
        // Each list is priced and reported once, in-app items first and subscriptions second.
        assertEquals("sync [pack_a=1.99 USD, pack_b=2.99 USD][sub_a=1.99 USD]", host.events.get(0));
        host.buy("pack_b");
        idle();
        // An unpaid buy adds nothing, so only the sync event is present.
        assertEquals(1, host.events.size());
        BillingClient.paid = true;
        host.buy("pack_b");
        host.buySubscription("sub_a");
        idle();
        // bought holds pack_b and then sub_a, the order of the two paid buys.
        host.consume(host.bought.get(0));
        host.consume(host.bought.get(1));
        idle();
        assertEquals(List.of("new pack_b inapp", "new sub_a subs", "consumed pack_b", "consumed sub_a"),
                host.events.subList(1, 5));
    }

    private static long adsOpened() {
        // Counts the interstitials that opened by the Admob log line for each opening.
        return ShadowLog.getLogsForTag("Admob").stream().filter(l -> l.msg.equals("onAdOpened: ")).count();
    }

    @Test
    public void bannerShowsWhenLoadedInterstitialsFollowTheirQueueRewardPays() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LinearLayout slot = new LinearLayout(host);
        Admob.addBanner(slot, host, "banner");
        assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
        idle();
        assertEquals(View.VISIBLE, slot.getChildAt(0).getVisibility());

        // The countdown runs on the looper's clock: ads at 30 s, then every 60 s.
        Admob.newInterstitial(host, "interstitial", 30, 60);
        // Trace: no ad at 29 s, the first at 30 s, still one at 89 s, the second at 90 s, still
        // two at 149 s, the third at 150 s.
        long[] waits = {29, 1, 59, 1, 59, 1};
        long[] opened = {0, 1, 1, 2, 2, 3};
        for (int i = 0; i < waits.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waits[i]));
            assertEquals("after wait " + i, opened[i], adsOpened());
        }

        final List<String> reward = new ArrayList<>();
        Reward ad = Admob.newReward(host, "reward", new RewardListener() {
            public void finish(boolean ok, int amount) {
                reward.add(ok + " " + amount);
            }

            public void isReady(boolean ready) {
                reward.add("ready " + ready);
            }
        });
        // The reward ad is not loaded yet, so show() fails; after idling it reports ready and
        // shows.
        assertFalse(ad.show());
        idle();
        assertTrue(ad.show());
        idle();
        // Expected order: ready, then a paid finish of amount 1, then a false finish of 0.
        assertEquals(List.of("ready true", "true 1", "false 0"), reward);
    }
}
