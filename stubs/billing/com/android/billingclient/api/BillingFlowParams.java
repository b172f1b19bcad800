/*
 * stubs/: stand-in for the Play billing client (not served by any registry here), with only what
 * ProVersion calls. It answers unpaid: no purchase is ever made through it.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
