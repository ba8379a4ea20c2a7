// Stand-in for Google Play Billing Library 3's BillingClient, which is published only on
// Google's own repository. It plays the Play store with three pieces of state: the answer to a
// connection, the answer to a payment (unpaid unless a test's own call sets it) and the purchases
// owned and not yet consumed. Calls are answered directly, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static int connectionAnswer = BillingResponseCode.OK;
    private static int paymentAnswer = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    /** For tests: the answer to the next connections, OK or BILLING_UNAVAILABLE. */
    public static void setConnectionAnswer(int responseCode) {
        connectionAnswer = responseCode;
    }

    /** For tests: PURCHASED or PENDING pays the next flows; any other state leaves them unpaid. */
    public static void setPaymentAnswer(int purchaseState) {
        paymentAnswer = purchaseState;
    }

    /** For tests: a purchase owned and not consumed, as if an earlier flow had been cut short. */
    public static Purchase addOwnedPurchase(String sku, int purchaseState) {
        Purchase purchase = new Purchase(sku, purchaseState, UUID.randomUUID().toString());
        owned.add(purchase);
        return purchase;
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = connectionAnswer == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(new BillingResult(connectionAnswer));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            if (sku == null || sku.trim().isEmpty()) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR), null);
                return;
            }
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.skuDetails.getSku();
        if (findOwned(sku, null) != null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (paymentAnswer != Purchase.PurchaseState.PURCHASED && paymentAnswer != Purchase.PurchaseState.PENDING) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            List<Purchase> bought = new ArrayList<Purchase>();
            bought.add(addOwnedPurchase(sku, paymentAnswer));
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findOwned(null, params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            owned.remove(purchase);
            code = BillingResponseCode.OK;
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    private static Purchase findOwned(String sku, String token) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
