/*
 * A two-outcome callback with no data: the purchase either succeeded or failed.
 */
package info.welbedor.common.billing;

/**
 * Outcome of a purchase started with the store.
 */
public interface PurchaseCallback {
    void onPurchased();

    void onFailed();
}
