package com.ixrovex;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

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

        UsbDevice cihaz = usbYaziciTak();
        ByteArrayOutputStream okunan = usbCikisi();
        dugme.performClick();
        izinVer(cihaz);
        byte[] b = kesimeKadar(okunan);
        assertEquals(384 / 8, rasterler(b).get(0)[0]);
        assertTrue(icerir(b, "NOVA"));
        assertTrue(icerir(b, "1P0https://apps.vendor.example/dev"));

        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("host_connected", true));
        saniye();
        assertEquals("POS-58", ((TextView) ekran.findViewById(R.id.textViewSecilenBtCihazAdi)).getText().toString());
        assertEquals("Acme", ((TextView) ekran.findViewById(R.id.textViewSecilenBtCihazAdresi)).getText().toString());
    }
}
