/*
 * Drives PrintServis as the print spooler would. A discovery session lists the printers, and a job
 * is built by hand from a PrintJobInfo and a proxy IPrintServiceClient that hands over a PDF drawn
 * with PDFBox and records the states the service reports. After the looper idles, output is read
 * from the Bluetooth socket or the USB pipe and broken into rasters to check page heights, page
 * widths and copies. Toasts and started activities are checked for the cases that print nothing.
 */
package com.ixrovex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintServisTest extends TemelTest {
    private PrintServis servis;
    private PrinterDiscoverySession oturum;
    /**
     * States passed to setPrintJobState, in call order; JUnit makes a new instance for each test,
     * so the list starts empty.
     */
    private final List<Integer> durumlar = new ArrayList<>();

    @Before
    public void servisiBaslat() {
        servis = Robolectric.buildService(PrintServis.class).create().get();
        oturum = servis.onCreatePrinterDiscoverySession();
    }

    private PrinterInfo yazici(String tur) {
        // Each call starts discovery again and picks the first printer whose name ends with the
        // given type; get fails if there is none.
        oturum.onStartPrinterDiscovery(new ArrayList<>());
        return oturum.getPrinters().stream().filter(y -> y.getName().endsWith(tur)).findFirst().get();
    }

    /** A page 200 x 300 pt with a black bar 40 pt wide and the given height, one a height. */
    private static byte[] pdf(int... yukseklikler) throws Exception {
        try (PDDocument belge = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int boy : yukseklikler) {
                PDPage sayfa = new PDPage(new PDRectangle(200, 300));
                belge.addPage(sayfa);
                try (PDPageContentStream cizim = new PDPageContentStream(belge, sayfa)) {
                    // PDF coordinates start bottom left; x 80 with a width of 40 centers the bar
                    // on the 200 pt page.
                    cizim.addRect(80, 100, 40, boy);
                    cizim.fill();
                }
            }
            belge.save(out);
            return out.toByteArray();
        }
    }

    /** A queued job as the spooler hands it on, the spooler's side answering through IPrintServiceClient. */
    private PrintJob is(PrinterInfo yazici, String rulo, int kopya, byte[] pdf) {
        PrintJobInfo bilgi = new PrintJobInfo();
        bilgi.setId(new PrintJobId());
        bilgi.setPrinterId(yazici.getId());
        bilgi.setState(PrintJobInfo.STATE_QUEUED);
        bilgi.setCopies(kopya);
        // The media size must be one that the printer advertises; get fails otherwise.
        PrintAttributes.MediaSize olcu = yazici.getCapabilities().getMediaSizes().stream().filter(m -> m.getId().equals(rulo)).findFirst().get();
        bilgi.setAttributes(new PrintAttributes.Builder().setMediaSize(olcu).build());
        PrintDocumentInfo belge = new PrintDocumentInfo.Builder("belge.pdf").build();
        belge.setDataSize(pdf.length);
        bilgi.setDocumentInfo(belge);
        // The proxy answers every client call. writePrintJobData writes the PDF into the
        // descriptor the service passes, and setPrintJobState records its second argument. Methods
        // that return boolean get true and all others get null.
        IPrintServiceClient kuyruk = (IPrintServiceClient) Proxy.newProxyInstance(IPrintServiceClient.class.getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (vekil, yontem, arg) -> {
                    if (yontem.getName().equals("writePrintJobData")) {
                        new FileOutputStream(((ParcelFileDescriptor) arg[0]).getFileDescriptor()).write(pdf);
                    } else if (yontem.getName().equals("setPrintJobState")) {
                        durumlar.add((Integer) arg[1]);
                    }
                    return yontem.getReturnType() == boolean.class ? true : null;
                });
        // The PrintJob constructor is not public, so it is called through reflection with the
        // service as the Context.
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, servis),
                ClassParameter.from(PrintJobInfo.class, bilgi), ClassParameter.from(IPrintServiceClient.class, kuyruk));
    }

    /** A paired, saved Bluetooth printer with Bluetooth on: what reaches it. */
    private ByteArrayOutputStream kayitliBtYazici() throws Exception {
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        Kayit.setBtDevice(tercihler, cihaz);
        adapter.enable();
        return btYazici(cihaz);
    }

    private static int[] boylar(byte[] b) {
        // Keeps only the row count of each raster, one entry for each printed page.
        return rasterler(b).stream().mapToInt(r -> r[1]).toArray();
    }

    @Test
    public void kesifUcYaziciyiKayitliRuloVeCihazAdiylaVerirOturumBitinceKaldirir() {
        Kayit.setPaperWidth(tercihler, 80);
        Kayit.setBtDevice(tercihler, eslesmisCihaz(ADRES_A, "Yazıcı A"));
        // The Bluetooth printer's description is the saved device's name.
        assertEquals("Yazıcı A", yazici("Bluetooth").getDescription());
        // All three printers share the same capabilities: the saved 80 mm width becomes the
        // default roll, 58 mm is still offered, and the default is 203 dpi monochrome. Ending the
        // session removes them.
        assertEquals(3, oturum.getPrinters().size());
        for (PrinterInfo y : oturum.getPrinters()) {
            PrinterCapabilitiesInfo yetenek = y.getCapabilities();
            assertEquals("roll80mm", yetenek.getDefaults().getMediaSize().getId());
            assertTrue(yetenek.getMediaSizes().stream().anyMatch(m -> m.getId().equals("roll58mm")));
            assertEquals(203, yetenek.getDefaults().getResolution().getHorizontalDpi());
            assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, yetenek.getDefaults().getColorMode());
        }
        oturum.onDestroy();
        assertTrue(oturum.getPrinters().isEmpty());
    }

    @Test
    public void bluetoothIsiKayitliCihazaBaglanirKirpilmisSayfalariKopyaSayisincaBasar() throws Exception {
        ByteArrayOutputStream okunan = kayitliBtYazici();
        PrintJob is = is(yazici("Bluetooth"), "roll58mm", 2, pdf(20, 40));
        servis.onPrintJobQueued(is);
        bosta();

        // 1100 px wide pages; the bars (220 x 110 and 220 x 220 px) keep a dot of margin.
        assertArrayEquals(new int[]{111, 221, 111, 221}, boylar(kesimeKadar(okunan)));
        assertTrue(is.isCompleted());
    }

    @Test
    public void kayitliBluetoothCihaziYoksaUyarirVeUygulamayiAcar() throws Exception {
        servis.onPrintJobQueued(is(yazici("Bluetooth"), "roll58mm", 1, pdf(20)));
        bosta();
        assertEquals("Lütfen programdan cihaz seçiniz!", ShadowToast.getTextOfLatestToast());
        // With no device saved, the job prints nothing; a toast asks for a device and the app's
        // main screen is opened.
        Intent acilan = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), acilan.getComponent().getClassName());
    }

    @Test
    public void ruloEtiketiSayfaEniniSecerVeKagitGenisliginiKaydeder() throws Exception {
        ByteArrayOutputStream okunan = kayitliBtYazici();
        servis.onPrintJobQueued(is(yazici("Bluetooth"), "roll80mm", 1, pdf(20)));
        bosta();

        // Printing on the 80 mm roll also saves 80 as the paper width.
        assertEquals(80, Kayit.getPaperWidth(tercihler));
        // 1560 px wide page: the 40 pt bar is 312 px, against 220 px at 1100.
        int[] raster = rasterler(kesimeKadar(okunan)).get(0);
        // The 312 px bar plus one dot of margin on each side is 314 dots, rounded up to whole
        // bytes: 40 bytes a row.
        assertEquals((314 + 7) / 8, raster[0]);
    }

    @Test
    public void usbIsiSayfalariIzindenSonraBasar() throws Exception {
        UsbDevice cihaz = usbYaziciTak();
        // The pipe reader is set up before queueing, because the app's USB connection opens only
        // after permission.
        ByteArrayOutputStream okunan = usbCikisi();
        servis.onPrintJobQueued(is(yazici("Usb"), "roll58mm", 2, pdf(20, 40)));
        bosta();
        // Nothing prints until permission is granted; after that the rows match the Bluetooth
        // case.
        izinVer(cihaz);
        assertArrayEquals(new int[]{111, 221, 111, 221}, boylar(kesimeKadar(okunan)));
    }

    @Test
    public void wifiIsiYakindaUyarisiVerir() throws Exception {
        servis.onPrintJobQueued(is(yazici("WiFi"), "roll58mm", 1, pdf(20)));
        bosta();
        // A WiFi job prints nothing and only shows this toast.
        assertEquals("Yakında hizmetinizde", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iptalIstegiIsiIptalEder() throws Exception {
        PrintJob is = is(yazici("Bluetooth"), "roll58mm", 1, pdf(20));
        servis.onRequestCancelPrintJob(is);
        assertTrue(is.isCancelled());
        // Cancelling reports exactly one state, STATE_CANCELED.
        assertEquals(List.of(PrintJobInfo.STATE_CANCELED), durumlar);
    }
}
