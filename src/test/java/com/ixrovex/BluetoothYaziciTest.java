/*
 * Tests choosing, connecting and releasing Bluetooth printers from the paired-device list, and the
 * test print. Rows are found by the address they show, and connection progress is read from
 * YaziciSinifi's static flags while acl stands in for the system's connect broadcasts. Printed
 * bytes come from the socket that btYazici reads. kesimeKadar takes them up to the cut command,
 * and rasterler or icerir then check them.
 */
package com.ixrovex;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BluetoothYaziciTest extends TemelTest {

    /**
     * Only the rows the RecyclerView has laid out are searched, not every adapter position; an
     * AssertionError follows if none shows the address.
     */
    private static View satir(MainActivity a, String adres) {
        RecyclerView liste = a.findViewById(R.id.btPairRv);
        for (int i = 0; i < liste.getChildCount(); i++) {
            View satir = liste.getChildAt(i);
            if (adres.contentEquals(((TextView) satir.findViewById(R.id.textViewCardBtDeviceAddress)).getText())) return satir;
        }
        throw new AssertionError("no row for " + adres);
    }

    private static int gorunum(MainActivity a, String adres, int id) {
        return satir(a, adres).findViewById(id).getVisibility();
    }

    @Test
    public void satiraDokunmaKaydederBagliOlaniBirakirBaskasinaGecer() throws Exception {
        BluetoothDevice a = eslesmisCihaz(ADRES_A, "Yazıcı A");
        eslesmisCihaz(ADRES_B, "Yazıcı B");
        adapter.enable();
        MainActivity ekran = baslat();

        // A tap on a row saves its address at once. A connect attempt starts within the next
        // second, and sonunda polls for it for up to five seconds.
        satir(ekran, ADRES_A).performClick();
        assertEquals(ADRES_A, Kayit.getBtDeviceAddress(tercihler));
        saniye();
        sonunda(YaziciSinifi::isBtBaglaniyormu);
        saniye();
        // While the connection is being made, the row shows its progress bar.
        assertEquals(View.VISIBLE, gorunum(ekran, ADRES_A, R.id.progressBar));

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, a);
        saniye();
        assertEquals(View.VISIBLE, gorunum(ekran, ADRES_A, R.id.imageViewCardCheckCircleIcon));
        assertNotNull(((ImageView) satir(ekran, ADRES_A).findViewById(R.id.imageViewCardCheckCircleIcon)).getColorFilter());

        // A tap on the row of the connected device clears the saved address and starts a
        // disconnect, which shows the progress bar again until the disconnect broadcast arrives.
        satir(ekran, ADRES_A).performClick();
        assertNull(Kayit.getBtDeviceAddress(tercihler));
        assertTrue(YaziciSinifi.isBtBaglantiKopuyormu());
        saniye();
        assertEquals(View.VISIBLE, gorunum(ekran, ADRES_A, R.id.progressBar));
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, a);
        assertFalse(YaziciSinifi.isBtConnected());

        satir(ekran, ADRES_A).performClick();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, a);
        // A tap on another row while A is connected saves B and starts releasing A.
        satir(ekran, ADRES_B).performClick();
        assertEquals(ADRES_B, Kayit.getBtDeviceAddress(tercihler));
        assertTrue(YaziciSinifi.isBtBaglantiKopuyormu());
    }

    @Test
    public void yenidenBaglanmaIsiKayitliCihaziBluetoothAcikkenBaglar() throws Exception {
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        Kayit.setBtDevice(tercihler, cihaz);
        baslat();
        saniye();
        // The reconnect work runs off the main looper, so real time is given before the negative
        // check; without it the check could pass only because the thread had not run yet.
        Thread.sleep(300);
        assertFalse(YaziciSinifi.isBtBaglaniyormu());

        adapter.enable();
        saniye();
        sonunda(YaziciSinifi::isBtBaglaniyormu);
        // Robolectric hands out one shared socket, so a socket made with a new UUID reports the
        // connection the app made.
        assertTrue(cihaz.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID()).isConnected());
    }

    /** Presses the test print button: what reached the printer, up to the cut. */
    private byte[] testCiktisi(MainActivity ekran, ByteArrayOutputStream okunan) throws Exception {
        // kesimeKadar also empties the buffer, so each call sees only its own print.
        ekran.findViewById(R.id.buttonTestBtYazdir).performClick();
        return kesimeKadar(okunan);
    }

    /** Starts the app with the device saved: the reconnect thread connects it within a second. */
    private MainActivity bagliEkran(BluetoothDevice cihaz) throws Exception {
        Kayit.setBtDevice(tercihler, cihaz);
        adapter.enable();
        MainActivity ekran = baslat();
        saniye();
        sonunda(YaziciSinifi::isBtBaglaniyormu);
        return ekran;
    }

    @Test
    public void bluetoothTestCiktisiLogoYaziVeQrKodGonderir() throws Exception {
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        ByteArrayOutputStream okunan = btYazici(cihaz);
        byte[] b = testCiktisi(bagliEkran(cihaz), okunan);

        List<int[]> rasterler = rasterler(b);
        assertEquals(1, rasterler.size());
        // There is exactly one raster of 48 bytes a row, that is 384 dots at 58mm. "1P0" and "1Q0"
        // are the ESC/POS QR code function bytes, store data and then print, and the stored text
        // is the store page.
        assertEquals(384 / 8, rasterler.get(0)[0]);
        assertTrue(icerir(b, "ACME"));
        assertTrue(icerir(b, "1P0https://play.google.com/store/apps/details?id=com.example.printerapp"));
        assertTrue(icerir(b, "1Q0"));
    }

    @Test
    public void seksenMilimetredeGoruntuDahaGenisBasilir() throws Exception {
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        ByteArrayOutputStream okunan = btYazici(cihaz);
        MainActivity ekran = bagliEkran(cihaz);
        int en58 = rasterler(testCiktisi(ekran, okunan)).get(0)[0];

        ((Spinner) ekran.findViewById(R.id.spinner_paper_size)).setSelection(1);
        // The new paper width is saved only after the looper has idled. The same test print then
        // comes out at 62 bytes a row, 496 dots, against 48.
        bosta();
        assertEquals(80, Kayit.getPaperWidth(tercihler));
        assertEquals(48, en58);
        assertEquals(496 / 8, rasterler(testCiktisi(ekran, okunan)).get(0)[0]);
    }
}
