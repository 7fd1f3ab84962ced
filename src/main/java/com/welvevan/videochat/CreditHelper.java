/*
 * Checks whether the session user has enough credit for an action and, when not, offers ways to
 * get more. The one-argument creditControl only shows an error message. The two-argument form
 * shows a dialog: its buy button opens the main activity's purchase dialog, and its ad button
 * loads a rewarded ad, shows it once ready and passes the reward amount to the caller's CreditAdd.
 * Both return true at once when credit suffices and false otherwise; any reward comes later, only
 * through the callback.
 */
package com.welvevan.videochat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telnenor.api.ManraApi;
import com.telnenor.api.admob.Admob;
import com.telnenor.api.admob.Reward;
import com.telnenor.api.admob.RewardListener;

/**
 * Class for check or handle the credit settings
 */
public class CreditHelper {

    private static final String TAG = "CreditHelper";

    /**
     * Kept in a static field so the isReady callback can reach the Reward that newReward returns;
     * a second ad request replaces it.
     */
    private static Reward reward;

    public static void showCredits() {
        // Requires Session to hold a main activity; passes 0 and the packets title to its SKU
        // dialog.
        Session.getMainActivity().showSkusDialog(0, ManraApi.getContext().getString(R.string.packets));
    }

    /**
     * Receives the credit amount granted by a finished rewarded ad.
     */
    public interface CreditAdd {
        void credit(int credit);
    }

    public static boolean creditControl(final int credit, final CreditAdd creditAdd) {
        if (creditAdd == null)
            return creditControl(credit);
        else {
            // Credit equal to the cost passes, e.g. credit 10 for a cost of 10 returns true with
            // no dialog.
            if (Session.getUser().getCredit() >= credit)
                return true;
            new AlertDialog.Builder(ManraApi.getContext())
                    .setTitle(ManraApi.getContext().getString(R.string.insufficient_credit))
                    .setMessage(ManraApi.getContext().getString(R.string.insufficient_credit_info))
                    .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showCredits();
                        }
                    })
                    .setNegativeButton(R.string.show_ad, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "onClick: ");
                            reward = Admob.newReward(ManraApi.getContext(), ManraApi.getContext().getString(R.string.admob_reward), new RewardListener() {
                                @Override
                                public void isReady(boolean ready) {
                                    Log.d(TAG, "isReady: " + ready);
                                    // Shows the ad only once loading reports ready; a false result
                                    // leaves nothing shown.
                                    if (ready)
                                        reward.show();
                                }

                                @Override
                                public void finish(boolean rewarded, int credit) {
                                    Log.d(TAG, "finish: " + rewarded + " " + credit);
                                    // Only a rewarded finish passes the credit on; adding it to
                                    // the user is left to the callback.
                                    if (rewarded)
                                        creditAdd.credit(credit);
                                }
                            });
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show().show();
            // Returns false right after showing the dialog; its buttons act later and do not
            // change this result.
            return false;
        }
    }

    public static boolean creditControl(int credit) {
        if (Session.getUser().getCredit() >= credit)
            return true;
        else {
            ManraApi.errorMessage(ManraApi.getContext().getString(R.string.insufficient_credit));
            return false;
        }
    }
}
