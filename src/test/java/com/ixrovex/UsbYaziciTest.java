/*
 * Drives the USB branch of the main screen's test print under Robolectric. With no USB printer
 * attached, it expects a warning toast. It then prints through fake USB printers, each click
 * followed by izinVer for that device, in four steps: a printer with no OUT endpoint, a full print
 * checked byte by byte up to the cut, a USB state broadcast that refreshes the shown printer, and
 * a printer that stops taking data mid-print. All steps share one activity and one button, so they
 * run in this order.
 */
package com.ixrovex;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UsbYaziciTest extends TemelTest {

    @Test
    public void usbTestCiktisiIzindenSonraGonderilirYaziciYoksaUyarir() throws Exception {
        MainActivity ekran = baslat();
        ((TabLayout) ekran.findViewById(R.id.tablayoutConnectionType)).getTabAt(1).select();
        saniye();
        View dugme = ekran.findViewById(R.id.buttonTest);
        dugme.performClick();
        bosta();
        assertEquals("USB yazıcı bulunamadı", ShadowToast.getTextOfLatestToast());

        // The first print, on a printer with no OUT endpoint to open: nothing is printed, nothing breaks.
        ReflectionHelpers.setStaticField(YaziciSinifi.class, "escPosUsbPrinter", null);
        UsbDevice cihaz = usbYaziciTak();
        cihaz.getInterface(0).setEndpoints(new Parcelable[0]);
        dugme.performClick();
        izinVer(cihaz);

        cihaz = usbYaziciTak();
        ByteArrayOutputStream okunan = usbCikisi();
        dugme.performClick();
        izinVer(cihaz);
        byte[] b = kesimeKadar(okunan);
        // A raster holds one bit per dot, so a 384-dot print line takes 384 / 8 = 48 bytes. The
        // first value of the first raster must equal that row width.
        assertEquals(384 / 8, rasterler(b).get(0)[0]);
        assertTrue(icerir(b, "NOVA"));
        assertTrue(icerir(b, "1P0https://apps.vendor.example/dev"));

        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("host_connected", true));
        saniye();
        // The two text views normally used for the chosen Bluetooth device's name and address must
        // show these two labels after the broadcast.
        assertEquals("POS-58", ((TextView) ekran.findViewById(R.id.textViewSecilenBtCihazAdi)).getText().toString());
        assertEquals("Acme", ((TextView) ekran.findViewById(R.id.textViewSecilenBtCihazAdresi)).getText().toString());

        // The printer is pulled out after a byte: the print stops, the app stays up.
        Supplier<InputStream> akis = usbAkisi();
        new Thread(() -> {
            try {
                while (akis.get() == null) Thread.sleep(10);
                akis.get().read();
            } catch (Exception e) {
                // the printer is gone
            }
        }).start();
        dugme.performClick();
        izinVer(cihaz);
    }
}
