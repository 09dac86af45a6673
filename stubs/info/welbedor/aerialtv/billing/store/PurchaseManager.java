// Stand-in for the app-store billing service, which is not rebuilt here. It always answers
// unpaid: no price is known and a purchase never goes through.
package info.welbedor.aerialtv.billing.store;

import android.app.Activity;

import info.welbedor.common.billing.PurchaseCallback;

public class PurchaseManager {
    private static volatile boolean purchased = false;

    private PurchaseManager() {
    }

    /** False unless a test has set it. */
    public static boolean isPurchased() {
        return purchased;
    }

    /** No price is known without the store. */
    public static String getPrice() {
        return null;
    }

    /**
     * There is no store to pay through, so the purchase always fails: the user is never charged
     * and never unlocked.
     */
    public static void startPurchase(Activity activity, PurchaseCallback callback) {
        callback.onFailed();
    }

    /**
     * For tests only: only a test's own call may set the purchased state. App code never calls
     * this.
     */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
