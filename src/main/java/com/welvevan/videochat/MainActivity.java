package com.welvevan.videochat;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.telnenor.api.ManraApi;
import com.telnenor.api.Permis;
import com.telnenor.api.android.AppHelper;
import com.telnenor.api.android.PurchaseActivity;
import com.telnenor.api.classes.NewPurchase;
import com.telnenor.api.manra.PermissionChecker;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.classes.Credits;
import com.welvevan.videochat.classes.User;
import com.welvevan.videochat.fragments.ChatFragment;
import com.welvevan.videochat.fragments.MessagesFragment;
import com.welvevan.videochat.fragments.ProfileFragment;
import com.welvevan.videochat.fragments.SearchUserFragment;
import com.welvevan.videochat.fragments.UserChatsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.welralin.webrtcclient.Helper;

/**
 * The start: signs the device in, loads the server lists, connects the socket and then hosts the
 * chat, messages and profile tabs in one frame under the bottom navigation.
 */
public class MainActivity extends PurchaseActivity implements Helper.Command {
    private static final String TAG = "MainActivity";
    private static final int PERMISSIONS_REQUEST = 2;

    public BottomNavigationView navigation;
    /**
     * Made once, when the socket is ready, and shown again on every visit of the chat tab, so its
     * call client is made only once.
     */
    private ChatFragment chatFragment;
    private PermissionChecker.VerifyPermissionsCallback permissionsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.setMainActivity(this);
        ManraApi.setAppIconResId(R.drawable.app_icon);
        setContentView(R.layout.activity_main);
        setFrameLayoutId(R.id.frame);
        AppHelper.setFragmentHelper(this);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        // The tabs need the signed-in user, so they stay hidden until the chat opens.
        navigationGone();
        new Permis(this).cameraAndFiles();
        new Request<User>()
                .listener(User.class, new Listener<User>() {
                    @Override
                    public void onData(User user) {
                        onLogin(user);
                    }
                })
                .post(AppUrl.REGISTER_OR_LOGIN);
    }

    private void onLogin(User user) {
        Session.setUser(user);
        ManraApi.addHeaders("UserId", user.getId());
        ManraApi.addHeaders("UserSessionToken", user.getToken());
        ConfigSync.sync();
        GiftSync.sync();
        CountrySync.sync();
        LanguageSync.sync();
        Helper.newInstance(user.getId(), AppUrl.SOCKET, this);
        startPurchases();
        // A socket that is still connected from an earlier start in this process sends no new
        // onReady.
        if (Helper.getClient().connected())
            showChat();
    }

    /**
     * The packs and subscriptions on sale come from the server; the store check stays on.
     */
    private void startPurchases() {
        setRelease();
        new Request<Credits>()
                .listener(Credits.class, new Listener<Credits>() {
                    @Override
                    public void onData(Credits credits) {
                        addInApps(credits.getInapps());
                        addSubscriptions(credits.getSubs());
                        startPurchaseSync(null);
                    }
                })
                .get(AppUrl.GET_CREDITS);
    }

    private void showChat() {
        if (chatFragment == null)
            navigation.setSelectedItemId(R.id.nav_chat);
    }

    /**
     * Each tab starts a fresh back stack.
     */
    private void showTab(int itemId) {
        clearFragments();
        if (itemId == R.id.nav_message) {
            setFragment(MessagesFragment.newInstance());
        } else if (itemId == R.id.nav_profile) {
            setFragment(ProfileFragment.newInstance(Session.getUser().getId()));
        } else {
            if (chatFragment == null)
                chatFragment = ChatFragment.newInstance();
            setFragment(chatFragment);
        }
    }

    @Override
    public void onReady(String id) {
        Log.d(TAG, "onReady: " + id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChat();
            }
        });
    }

    @Override
    public void onConnectionServer() {
        Log.d(TAG, "onConnectionServer: ");
    }

    @Override
    public void onDisconnectServer() {
        Log.d(TAG, "onDisconnectServer: ");
    }

    /**
     * Leaving from the chat tab's root tells the server first and closes when it answers.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && chatFragment != null && chatFragment.isAdded()) {
            chatFragment.leave(new LeaveListener() {
                @Override
                public boolean onLeave() {
                    finish();
                    return true;
                }
            });
            return;
        }
        super.onBackPressed();
    }

    public void setUserCredit(int credit) {
        User user = Session.getUser();
        user.setCredit(credit);
        Session.setUser(user);
    }

    /**
     * Spends locally at once; the server's set_credit corrects the balance afterwards.
     */
    public void creditSpend(int credit) {
        setUserCredit(Session.getUser().getCredit() - credit);
    }

    /**
     * Reports credit earned from a rewarded ad; the balance is the one the server returns.
     */
    public void sendCredit(int credit, RequestHelper.FinishListener finishListener) {
        new Request<User>()
                .listener(User.class, new Listener<User>() {
                    @Override
                    public void onData(User user) {
                        setUserCredit(user.getCredit());
                    }
                })
                .addParam("credit", credit)
                .finishListener(finishListener)
                .post(AppUrl.NEW_TOKEN);
    }

    /**
     * Saves filter or profile fields on the server and keeps the user it returns.
     */
    public void newToken(Map<String, String> params) {
        Request<User> request = new Request<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            request.addParam(param.getKey(), param.getValue());
        }
        request.listener(User.class, new Listener<User>() {
            @Override
            public void onData(User user) {
                Session.setUser(user);
            }
        }).post(AppUrl.NEW_TOKEN);
    }

    /**
     * A bought pack or subscription is credited by the server; packs are then consumed so they can
     * be bought again.
     */
    @Override
    public void onNewPurchase(final NewPurchase newPurchase) {
        super.onNewPurchase(newPurchase);
        new Request<User>()
                .listener(User.class, new Listener<User>() {
                    @Override
                    public void onData(User user) {
                        Session.setUser(user);
                        if (chatFragment != null && chatFragment.getView() != null)
                            chatFragment.setCreditView();
                        if (BillingClient.SkuType.INAPP.equals(newPurchase.getSkuItem().getType()))
                            consume(newPurchase);
                    }
                })
                .addParam("sku", newPurchase.getSkuItem().getSkuId())
                .addParam("token", newPurchase.getToken())
                .post(AppUrl.GOOGLE_PURCHASE);
    }

    public void buySub(String skuId) {
        buySubscription(skuId);
    }

    /**
     * Calls back at once when everything is granted, otherwise after the user answers the request.
     */
    public void checkPermissions(String[] permissions, PermissionChecker.VerifyPermissionsCallback callback) {
        if (PermissionChecker.hasPermissions(this, permissions)) {
            callback.onPermissionAllGranted();
            return;
        }
        permissionsCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST || permissionsCallback == null)
            return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        PermissionChecker.VerifyPermissionsCallback callback = permissionsCallback;
        permissionsCallback = null;
        // Empty arrays mean the request was interrupted: a cancellation, not a grant.
        if (denied.isEmpty() && permissions.length > 0)
            callback.onPermissionAllGranted();
        else
            callback.onPermissionDeny(denied.toArray(new String[0]));
    }

    public void showProfile(Long userId) {
        setFragment(ProfileFragment.newInstance(userId));
    }

    public void showSearchUser() {
        setFragment(SearchUserFragment.newInstance());
    }

    public void showUserChats() {
        setFragment(UserChatsFragment.newInstance());
    }

    public void navigationGone() {
        navigation.setVisibility(View.GONE);
    }

    public void navigationVisible() {
        navigation.setVisibility(View.VISIBLE);
    }

    public void killApp() {
        finishAffinity();
    }
}
