/*
 * stubs/: stand-in for the Play billing client (not served by any registry here), with only what
 * ProVersion calls. It answers unpaid: no purchase is ever made through it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setup finishes OK; each product asked for is found; the billing flow ends with no payment
 * (USER_CANCELED); the purchase history is empty; an acknowledgement answers OK.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.skusList) skuDetailsList.add(new SkuDetails(sku));
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED);
        listener.onPurchasesUpdated(cancelled, null);
        return cancelled;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), Collections.emptyList());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
