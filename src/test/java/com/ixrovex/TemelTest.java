package com.ixrovex;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host's part (paired devices, ACL broadcasts) and a printer's end of the pipe. */
@RunWith(RobolectricTestRunner.class)
public abstract class TemelTest {
    static final String ADRES_A = "00:11:22:33:44:55", ADRES_B = "00:11:22:33:44:66";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final SharedPreferences tercihler = app.getSharedPreferences(Kayit.sPName, 0);
    private final Set<BluetoothDevice> eslesmis = new HashSet<>();

    @Before
    public void durumuSifirla() {
        // YaziciSinifi keeps its state in static fields, which outlive a test.
        YaziciSinifi.setIsBtConnected(false);
        YaziciSinifi.setBtBaglaniyormu(false);
        YaziciSinifi.setBtBaglantiKopuyormu(false);
    }

    @After
    public void baglanmaIsleriniDurdur() {
        // On a device they end with the app's process; here one JVM runs every test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BtBaglanThread && ((BtBaglanThread) thread).handler != null) {
                ((BtBaglanThread) thread).handler.getLooper().quit();
            }
        }
    }

    BluetoothDevice eslesmisCihaz(String adres, String ad) {
        BluetoothDevice cihaz = adapter.getRemoteDevice(adres);
        shadowOf(cihaz).setName(ad);
        eslesmis.add(cihaz);
        shadowOf(adapter).setBondedDevices(eslesmis);
        return cihaz;
    }

    MainActivity baslat() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bosta();
        return activity;
    }

    static void bosta() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void saniye() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The system's broadcast, which Robolectric does not send when a socket connects or closes. */
    void acl(String action, BluetoothDevice cihaz) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, cihaz));
        bosta();
    }

    /** What reaches the printer's end of the RFCOMM socket, which Robolectric hands out as one shared socket. */
    static ByteArrayOutputStream btYazici(BluetoothDevice cihaz) throws Exception {
        InputStream sink = shadowOf(cihaz.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        return topla(() -> sink);
    }

    /** Reads, as the printer would, what the app sends; the pipe holds 1024 bytes until read. */
    static ByteArrayOutputStream topla(Supplier<InputStream> kaynak) {
        ByteArrayOutputStream okunan = new ByteArrayOutputStream();
        Thread okuyucu = new Thread(() -> {
            try {
                InputStream in;
                while ((in = kaynak.get()) == null) Thread.sleep(10);
                byte[] tampon = new byte[4096];
                for (int n; (n = in.read(tampon)) > 0; ) {
                    synchronized (okunan) {
                        okunan.write(tampon, 0, n);
                    }
                }
            } catch (Exception e) {
                // the pipe closed with the test
            }
        });
        okuyucu.setDaemon(true);
        okuyucu.start();
        return okunan;
    }

    /** Waits until the bytes end with the cut command, GS V 1, and takes them: the next print starts afresh. */
    static byte[] kesimeKadar(ByteArrayOutputStream okunan) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            synchronized (okunan) {
                byte[] b = okunan.toByteArray();
                if (b.length >= 3 && b[b.length - 3] == 0x1D && b[b.length - 2] == 0x56 && b[b.length - 1] == 1) {
                    okunan.reset();
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no cut command arrived");
    }

    /** Each GS v 0 raster in the bytes: {bytes a row, rows, dark dots}. */
    static List<int[]> rasterler(byte[] b) {
        List<int[]> liste = new ArrayList<>();
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30 && b[i + 3] == 0) {
                int en = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8, boy = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8, koyu = 0;
                for (int j = i + 8; j < i + 8 + en * boy; j++) koyu += Integer.bitCount(b[j] & 0xFF);
                liste.add(new int[]{en, boy, koyu});
                i += 7 + en * boy;
            }
        }
        return liste;
    }

    /** A USB printer as the host lists it: a printer-class interface with a bulk OUT endpoint. */
    UsbDevice usbYaziciTak() {
        UsbInterface arayuz = new UsbInterface(0, 0, "yazici", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        arayuz.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration ayar = new UsbConfiguration(1, "ayar", 0, 50);
        ayar.setInterfaces(new Parcelable[]{arayuz});
        UsbDevice cihaz = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Acme", "POS-58", "1.0",
                new UsbConfiguration[]{ayar}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String paket) {
                return "1";
            }
        });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cihaz, true);
        return cihaz;
    }

    /** The user's yes to the permission dialog, sent as the system does, through the app's PendingIntent. */
    void izinVer(UsbDevice cihaz) throws Exception {
        PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION"), 0).send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_DEVICE, cihaz).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        bosta();
    }

    static ByteArrayOutputStream usbCikisi() {
        return topla(usbAkisi());
    }

    /** The bulk endpoint's pipe, opened when the app's USB connection claims the printer interface. */
    static Supplier<InputStream> usbAkisi() {
        ReflectionHelpers.setStaticField(YaziciSinifi.class, "usbConnection", null);
        return () -> {
            Object baglanti = ReflectionHelpers.getStaticField(YaziciSinifi.class, "usbConnection");
            Object usb = baglanti == null ? null : ReflectionHelpers.getField(baglanti, "usbDeviceConnection");
            return usb == null ? null : ReflectionHelpers.getField(Shadow.extract(usb), "outgoingDataPipedInputStream");
        };
    }

    static boolean icerir(byte[] b, String metin) {
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).contains(metin);
    }

    static void sonunda(Supplier<Boolean> kosul) throws InterruptedException {
        for (int i = 0; i < 500 && !kosul.get(); i++) Thread.sleep(10);
        assertTrue(kosul.get());
    }
}
