/*
 * stubs/: stand-in for the Play billing client (not served by any registry here), with only what
 * ProVersion calls. It answers unpaid: no purchase is ever made through it.
 */
package com.android.billingclient.api;

/** Only a caller of PurchasesUpdatedListener (a test) builds one: the stand-in never does. */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String purchaseToken, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
