/*
 * Wraps the billing client for a single one-time in-app product and keeps the unlocked state in
 * shared preferences through Kayit. The constructor connects and, on success, loads the product
 * details list asynchronously; satinAl later indexes that list and only shows an error toast if it
 * hasn't arrived. Purchase results come back through onPurchasesUpdated, which acknowledges new
 * purchases and sets the pro flag. isBuySoloPrinter restores the flag from purchase history.
 */
package com.ixrovex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class ProVersion implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Starts empty and is replaced by the details query result, which the library may deliver as
     * null; satinAl treats null or empty as not loaded.
     */
    private List<SkuDetails> skuInAppDetayListesi = new ArrayList<>();

    public ProVersion(Context context){
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = context.getSharedPreferences("KayitliDegiskenler", 0);

        // Pending purchases are enabled. Such purchases still reach onPurchasesUpdated, where they
        // are skipped until their state is PURCHASED.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product details are queried only after a successful setup, with the single
                // product id requested as a one-time INAPP item.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<> ();
                    skuList.add("buy_solo_printer");
                    //Tek seferde alım için inapp tek seferde alım işlemleri için kullanılan metot
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    skuInAppDetayListesi = skuDetailsList;
                                }
                            });
                } else Toast.makeText(context, "Hata oluştu. Lütfen geri bildirimde bulununuz!", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only a toast is shown; no reconnect is attempted here.
                Toast.makeText(context, "Ödeme sistemi yüklenirken hata oluştu. Lütfen geri bildirimde bulununuz!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Indexes the loaded details list. Only one product id is requested, so id 0 is the only index
     * that can exist, and any other value throws IndexOutOfBoundsException.
     */
    private SkuDetails getSkuDetailId(int id){
        SkuDetails id_purchase;
        id_purchase = skuInAppDetayListesi.get(id);
        return id_purchase;
    }

    /**
     * If the flag is already set, only the success message is shown. Otherwise the purchase screen
     * is launched for the product at index id, and the result arrives in onPurchasesUpdated.
     */
    public void satinAl(Activity activity,int id){
        BillingFlowParams billingFlowParams;
        if (Kayit.getProVersionState(sharedPreferences)){
            Toast.makeText(context, R.string.satinAlmaBasarili, Toast.LENGTH_SHORT).show();
        } else {
            if (skuInAppDetayListesi == null || skuInAppDetayListesi.size() <= 0)
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(getSkuDetailId(id))
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        }
    }

    /**
     * Queries history only while the flag is unset. Any INAPP history record, whatever its product
     * id, sets the flag and shows success; a failed or empty result shows the failure message.
     */
    public void isBuySoloPrinter(){
        StringBuilder sb = new StringBuilder();
        if (!Kayit.getProVersionState(sharedPreferences)) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(
                                BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchaseHistoryRecordList != null
                                    && purchaseHistoryRecordList.size() > 0) {
                                for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                    sb.append(purchase.getSku() + "\n");
                                    Kayit.setProVersionState(sharedPreferences, true);
                                    Toast.makeText(context, R.string.satinAlmaBasarili, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, R.string.satinAlmaBasarisiz, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each PURCHASED item is acknowledged if it hasn't been already, and the flag is set right
        // away without waiting for the acknowledge result. Only cancellation gets a message; other
        // failure codes show nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                AcknowledgePurchaseParams acknowledge;
                if (!purchase.isAcknowledged()) {
                    acknowledge = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledge, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                        }
                    });
                }
                Kayit.setProVersionState(sharedPreferences, true);
                Toast.makeText(context, "Satın alma işleminiz başarıyla gerçekleşti.", Toast.LENGTH_SHORT).show();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(context, "Ödeme işlemi iptal edildi", Toast.LENGTH_SHORT).show();
        }
    }
}
