/*
 * Tests ProVersion's purchase, restore and purchase-update paths on a plain Robolectric Activity.
 * The result is read from the latest toast after the main looper idles, and the pro flag from the
 * saved preferences. Under this host a purchase ends without payment and a restore finds nothing,
 * while a PURCHASED update turns pro on.
 */
package com.ixrovex;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProVersionTest extends TemelTest {
    /**
     * Each test instance gets its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String sonUyari() {
        // The toast is posted, so the looper is idled before it is read.
        bosta();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void satinAlmaOdemesizBiterVeProSurumuAcmaz() {
        new ProVersion(activity).satinAl(activity, 0);
        assertEquals("Ödeme işlemi iptal edildi", sonUyari());
        assertFalse(Kayit.getProVersionState(tercihler));
    }

    @Test
    public void geriYuklemeSatinAlmaBulamaz() {
        new ProVersion(activity).isBuySoloPrinter();
        assertEquals("Satın alma bulunamadı", sonUyari());
        assertFalse(Kayit.getProVersionState(tercihler));
    }

    @Test
    public void tamamlananSatinAlmaOnaylanirKaydedilirVeYenidenSatinAlinmaz() {
        ProVersion pro = new ProVersion(activity);
        List<String> onaylanan = new ArrayList<>();
        // getPurchaseToken is overridden to record every read; exactly one read is expected while
        // the update is handled.
        Purchase satinAlma = new Purchase("jeton", Purchase.PurchaseState.PURCHASED, false) {
            @Override
            public String getPurchaseToken() {
                onaylanan.add(super.getPurchaseToken());
                return super.getPurchaseToken();
            }
        };
        pro.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(satinAlma));
        assertEquals(List.of("jeton"), onaylanan);
        assertTrue(Kayit.getProVersionState(tercihler));

        // Once pro is saved, a new purchase request only reports success.
        pro.satinAl(activity, 0);
        assertEquals("Satın alma başarılı", sonUyari());
    }
}
