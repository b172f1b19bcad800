/*
 * stubs/: stand-in for the Play billing client (not served by any registry here), with only what
 * ProVersion calls. It answers unpaid: no purchase is ever made through it.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
