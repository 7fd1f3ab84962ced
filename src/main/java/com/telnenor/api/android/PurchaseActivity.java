/*
 * Base activity for in-app billing built on BillingManager. A subclass registers product and
 * subscription ids with addInApps() and addSubscriptions(), may call setRelease(), then calls
 * startPurchaseSync() with the license key. That call creates the BillingManager with these lists
 * and with this activity as its listener. buy() and buySubscription() silently do nothing until
 * the sync has started and the billing client reports a usable code. The listener callbacks here
 * only log, leaving any reaction to subclasses.
 */
package com.telnenor.api.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telnenor.api.ManraApi;
import com.telnenor.api.PurchaseHelper;
import com.telnenor.api.billingApi.billing.BillingManager;
import com.telnenor.api.classes.NewPurchase;
import com.telnenor.api.classes.SkuItem;
import com.telnenor.api.fragments.SkusDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseActivity extends ManraActivity implements PurchaseHelper, BillingManager.BillingUpdatesListener {
    /**
     * False by default, so startPurchaseSync() skips the installer check until setRelease() is
     * called.
     */
    boolean release = false;
    /**
     * Set true by startPurchaseSync() and by onBillingSync(true); nothing here sets it back to
     * false.
     */
    boolean isSynced = false;
    private String appLicenseKey = null;
    private String TAG = "ActivityBillingManager";
    private BillingManager mBillingManager;
    /**
     * Ids collected before startPurchaseSync(), which passes these list objects to the
     * BillingManager constructor.
     */
    private List<String> inAppsList = new ArrayList<>();
    private List<String> subscriptions = new ArrayList<>();

    public boolean isSynced() {
        return isSynced;
    }

    public void setRelease() {
        this.release = true;
    }

    @Override
    public void onBillingSync(boolean status) {
        Log.d(TAG, "onBillingSync: " + status);
        if (status)
            this.isSynced = status;
    }

    @Override
    public void onBillingSync(List<SkuItem> inApp, List<SkuItem> subs) {
        Log.d(TAG, "onBillingSync: inApps.size() " + inApp.size() + " subs.size() " + subs.size());
    }

    @Override
    public void onInventory(List<NewPurchase> inventory) {
        Log.d(TAG, "onInventory: purchases.size() " + inventory.size());
    }

    @Override
    public void onNewPurchase(NewPurchase newPurchase) {
        Log.d(TAG, "onNewPurchase: ");
    }

    @Override
    public void onConsume(NewPurchase newPurchase) {
        Log.d(TAG, "onConsume: " + newPurchase.getSkuItem().getSkuId() + " " + newPurchase.getToken());
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.d(TAG, "onBillingClientSetupFinished: ");
    }

    @Override
    public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
        Log.d(TAG, "onConsumeFinished: " + token + " " + result);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: ");
    }

    /**
     * In release mode, an installer other than the Play store stops the sync. The store page opens
     * if an app can handle it, a LICENSE_ERROR toast shows, and no BillingManager is created, so
     * the getters below would throw. Otherwise the synced flag is set before the manager is built.
     */
    public void startPurchaseSync(String licenseKey) {
        Log.d(TAG, "startPurchaseSync: ");
        this.appLicenseKey = licenseKey;
        if (release && !checkInstaller()) {

            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            Toast.makeText(this, "LICENSE_ERROR", Toast.LENGTH_SHORT).show();
            return;
        }

        isSynced = true;
        mBillingManager = new BillingManager(this, this, this, this.appLicenseKey, inAppsList, subscriptions);
    }

    /**
     * Needs the BillingManager from a successful startPurchaseSync(); before that mBillingManager
     * is null.
     */
    public List<SkuItem> getSkuItems() {
        return mBillingManager.getSkuItems();
    }

    public void consume(NewPurchase newPurchase) {
        mBillingManager.consume(newPurchase);
    }

    public List<SkuItem> getInApps() {
        return mBillingManager.getInApps();
    }

    public List<SkuItem> getSubs() {
        return mBillingManager.getSubs();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ManraApi.initialize(this);
        super.onCreate(savedInstanceState);
    }

    public void addInApps(String... skuIds) {
        inAppsList.addAll(Arrays.asList(skuIds));
    }

    public void addInApps(List<String> skuIds) {
        inAppsList.addAll(skuIds);
    }

    public void addSubscriptions(String... skuIds) {
        subscriptions.addAll(Arrays.asList(skuIds));
    }

    public void addSubscriptions(List<String> skuIds) {
        subscriptions.addAll(skuIds);
    }

    /**
     * Requires a non-null id, a started sync and a manager whose response code is numerically
     * greater than SERVICE_DISCONNECTED. A failed check returns silently, and only the first two
     * checks log. The id is bought as an INAPP product.
     */
    public void buy(String skuId) {
        if (skuId == null) {
            Log.d(TAG, "buy: sku is null");
            return;
        }
        if (!isSynced()) {
            Log.d(TAG, "buy: not synced");
            return;
        }
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            mBillingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);
        }
    }

    /**
     * Same checks as buy(), but starts a SUBS purchase flow.
     */
    public void buySubscription(@Nullable String skuId) {
        if (skuId == null) {
            Log.d(TAG, "buySubscrıptıons: sku is null");
            return;
        }
        if (!isSynced()) {
            Log.d(TAG, "buySubscrıptıons: not synced");
            return;
        }
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > BillingClient.BillingResponse.SERVICE_DISCONNECTED)
            mBillingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.SUBS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the recorded installer is one of the two listed packages; a null installer
     * returns false.
     */
    private boolean checkInstaller() {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Opens SkusDialog with this activity's fragment manager, passing the text id and size through
     * unchanged.
     */
    public void showSkusDialog(int textId, String textSize) {
        SkusDialog.newDialog(getSupportFragmentManager(), this, textId, textSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
