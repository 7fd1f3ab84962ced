/*
 * Fragment base that keeps its root view for findView() lookups and forwards setFragment() to the
 * helper registered in AppHelper, doing nothing when none is registered.
 */
package com.telnenor.api.android;

import android.support.v4.app.Fragment;
import android.view.View;

public class ManraFragment extends Fragment implements FragmentHelper {
    View mainView = null;

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public View getMainView() {
        return mainView;
    }

    @Override
    public void setFragment(Fragment fragment) {
        if (AppHelper.getFragmentHelper() != null) {
            AppHelper.getFragmentHelper().setFragment(fragment);
        }
    }

    /**
     * setMainView() must have been called first, otherwise getMainView() is null and this throws
     * NullPointerException.
     */
    public final <T extends View> T findView(int id) {
        return getMainView().findViewById(id);
    }
}
