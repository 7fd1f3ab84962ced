/*
 * Base activity that initializes ManraApi before the support-library onCreate. It swaps fragments
 * into a container whose id is set with setFrameLayoutId(); while that id is 0,
 * setFragment(Fragment) does nothing.
 */
package com.telnenor.api.android;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.telnenor.api.ManraApi;

public class ManraActivity extends AppCompatActivity implements FragmentHelper {
    private String TAG = "ManraActivity";
    private boolean first = true;
    private int frameLayoutId = 0;

    /**
     * The first fragment after creation or clearFragments() replaces the container without a
     * back-stack entry, so it cannot be popped; later fragments are added to the back stack. A
     * null fragment is ignored.
     */
    @Override
    public void setFragment(Fragment fragment) {
        if (getFrameLayoutId() == 0)
            return;

        if (fragment != null) {
            if (first) {
                getSupportFragmentManager().beginTransaction().replace(getFrameLayoutId(), fragment).commit();
                first = false;
            } else {
                getSupportFragmentManager().beginTransaction().replace(getFrameLayoutId(), fragment).addToBackStack(null).commit();
            }
        }

    }

    public void setFragment(int id, Fragment fragment) {
        if (id == 0)
            return;

        getSupportFragmentManager().beginTransaction().replace(id, fragment).addToBackStack(null).commit();
    }

    /**
     * Requests one pop per back-stack entry, then re-arms the first-fragment rule so the next
     * setFragment() again skips the back stack.
     */
    public void clearFragments() {
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
        first = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ManraApi.initialize(this);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
    }

    public void setFrameLayoutId(int frameLayoutId) {
        this.frameLayoutId = frameLayoutId;
    }

    public int getFrameLayoutId() {
        return frameLayoutId;
    }

    public void restartApp() {
        finish();
        startActivity(getIntent());
    }

    public Context getContext() {
        return ManraActivity.this;
    }
}
