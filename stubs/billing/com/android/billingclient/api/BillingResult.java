/*
 * stubs/: stand-in for the Play billing client (not served by any registry here), with only what
 * ProVersion calls. It answers unpaid: no purchase is ever made through it.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
