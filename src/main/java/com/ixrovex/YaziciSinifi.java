/*
 * Drives ESC/POS receipt printers over Bluetooth and USB through the escposprinter library.
 * Connection state lives in static fields shared by every instance: a static receiver fed by
 * Bluetooth ACL broadcasts marks the link up or down, and a USB state receiver tracks the
 * host-connected flag. Bluetooth printing runs on the calling thread: btCihazConnectIslemleri
 * opens the link, then btYazdirmaIslemleri builds a printer and prints an ordered map of images
 * and texts. USB printing is asynchronous: usbYazdirmaIslemleri stores the map and asks for device
 * permission, and usbReceiver prints it once permission is granted.
 */
package com.ixrovex;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class YaziciSinifi {

    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Holds a connection object from the start, so btTestYazdir, btYazdirmaIslemleri and
     * btCihazDisconnectIslemleri can dereference this field before any connect call has replaced
     * it.
     */
    private static BluetoothConnection bluetoothConnection = new BluetoothConnection(null);
    private static EscPosPrinter escPosBtPrinter, escPosUsbPrinter;
    private static boolean isBtConnected = false, isUsbConnected = false;
    private static BluetoothDevice bluetoothDevice = null;
    /**
     * btBaglaniyormu is true from the start of a connect attempt until an ACL broadcast arrives or
     * connect throws. btBaglantiKopuyormu is true from a disconnect request until the next ACL
     * broadcast.
     */
    private static boolean btBaglaniyormu = false, btBaglantiKopuyormu = false;
    private static UsbConnection usbConnection = null;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION", TAG = "";
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    /**
     * These static accessors let other code read or override the shared flags. The broadcast
     * receiver also rewrites them on each ACL event, so a value set here lasts only until the next
     * event.
     */
    public static boolean isBtBaglaniyormu() {
        return btBaglaniyormu;
    }

    public static boolean isBtBaglantiKopuyormu() {
        return btBaglantiKopuyormu;
    }

    public static void setBtBaglantiKopuyormu(boolean btBaglantiKopuyormu) {
        YaziciSinifi.btBaglantiKopuyormu = btBaglantiKopuyormu;
    }

    public static void setIsBtConnected(boolean isBtConnected) {
        YaziciSinifi.isBtConnected = isBtConnected;
    }

    public static void setBtBaglaniyormu(boolean btBaglaniyormu) {
        YaziciSinifi.btBaglaniyormu = btBaglaniyormu;
    }

    public static boolean isBtConnected() {
        return isBtConnected;
    }

    public static boolean isUsbConnected() {
        return isUsbConnected;
    }

    public static BluetoothDevice getBtDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns null until usbReceiver has created a connection after a permission grant.
     */
    public UsbDevice getUsbDevice() {
        if (usbConnection == null) return null;
        return usbConnection.getDevice();
    }

    //region Kontrol (bağlanma vs.) işlemleri
    private static final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive: giriş tespit");
            String action = intent.getAction();
            Log.e(TAG, "onReceive: devicee" + action);
            // Only a connect event sets isBtConnected to true, so a successful connect() call
            // alone does not mark the link as up.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.e(TAG, "BroadcastReceiver: device connect");
                isBtConnected = true;
                btBaglaniyormu = false;
                btBaglantiKopuyormu = false;
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.e(TAG, "BroadcastReceiver: Device has disconnected");
                isBtConnected = false;
                bluetoothDevice = null;
                btBaglaniyormu = false;
                btBaglantiKopuyormu = false;
            }
        }
    };

    /**
     * Each construction registers the shared static receiver on the application context, so it
     * keeps receiving events after the passed context goes away.
     */
    public YaziciSinifi(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(Kayit.sPName, Context.MODE_PRIVATE);
        //region bluetooth connect, disconnect için
        IntentFilter bluetooth = new IntentFilter();
        bluetooth.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetooth.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetooth.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.getApplicationContext().registerReceiver(bluetoothStateReceiver, bluetooth);
        //endregion
    }

    public void btCihazKayit(BluetoothDevice bluetoothDevice) {
        Log.e(TAG, "");
        // A null device is passed here by btCihazDisconnectIslemleri to clear the stored printer.
        Kayit.setBtDevice(sharedPreferences, bluetoothDevice);
    }

    public void bluetoothAc() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * A second call while an attempt is pending returns at once. An existing link is torn down
     * first, so only one Bluetooth connection is kept. connect() blocks the caller, and the flag
     * set here is cleared either by the ACL broadcast or in the catch block when the attempt
     * fails.
     */
    public synchronized void btCihazConnectIslemleri(BluetoothDevice blueDevice) {
        if (btBaglaniyormu) return;
        if (isBtConnected()) btCihazDisconnectIslemleri();
        btBaglaniyormu = true;
        bluetoothConnection = new BluetoothConnection(blueDevice);
        Log.e(TAG, "btCihazBaglanmaIslemleri: ");
        try {
            bluetoothConnection.connect();
            Log.e(TAG, "bağlantı: " + bluetoothConnection.isConnected());
        } catch (EscPosConnectionException e) {
            btBaglaniyormu = false;
            e.printStackTrace();
            Log.e(TAG, "hata: " + e);
        }
    }

    /**
     * Searches only bonded devices and returns null when no bonded device has the given address.
     */
    public BluetoothDevice getBtDeviceWithAddress(String address) {
        Set<BluetoothDevice> eslesmisCihazlar = YaziciSinifi.eslesmisBtCihazlistesi();
        for (BluetoothDevice device : eslesmisCihazlar) {
            Log.e(TAG, "btCihazConnectIslemleri: " + device.getAddress());
            if (device.getAddress().equals(address))
                return device;
        }
        return null;
    }

    public synchronized void btCihazConnectIslemleri(String macAdres) {
        btCihazConnectIslemleri(getBtDeviceWithAddress(macAdres));
    }

    /**
     * Paper width defaults to 48 mm with 32 characters per line, so an unknown stored setting
     * prints like the 58 setting. The 80 setting gives 62 mm and 42 characters. Both use 203 dpi.
     * If the printer cannot be built, escPosBtPrinter becomes null, which btYazdirmaIslemleri
     * checks before printing.
     */
    public void escPosPrinterBtBaglantisi(BluetoothConnection bluetoothConnection) {
        try {
            int paperWidth = 48; //mm cinsinden değer
            int characterLimiti = 32;
            if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth58) {
                paperWidth = 48; //mm cinsinden değer
                characterLimiti = 32;
            } else if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth80) {
                paperWidth = 62; //mm cinsinden değer
                characterLimiti = 42;
            }
            escPosBtPrinter = new EscPosPrinter(bluetoothConnection, 203, paperWidth, characterLimiti);
        } catch (EscPosConnectionException e) {
            escPosBtPrinter = null;
            e.printStackTrace();
        }
    }

    public void escPosPrinterBtBaglantisi() {
        if (bluetoothConnection == null) return;
        escPosPrinterBtBaglantisi(bluetoothConnection);
    }

    /**
     * Only the request is made here. isBtConnected and the device stay set until the ACL
     * disconnect broadcast clears them.
     */
    public void btCihazDisconnectIslemleri() {
        btCihazKayit(null);
        btBaglantiKopuyormu = true;
        bluetoothConnection.disconnect();
    }

    public void btTestYazdir() {
        if (!bluetoothConnection.isConnected()) {
            Log.e(TAG, "istenmeyen yer: ");
            return;
        }
        LinkedHashMap<String, Object> dataToPrint = new LinkedHashMap<>();
        dataToPrint.put("img1", BitmapFactory.decodeResource(context.getResources(), R.drawable.solo_printer_simge_yazici));
        dataToPrint.put("text1", "[C]<font size='medium'><b>ACME</b>LABS</font>\n" +
                "[C]<font size='medium'>Acme Printer Test Page</font>\n" +
                "[L]\n" +
                "[C]<qrcode size='15'>https://play.google.com/store/apps/details?id=com.example.printerapp</qrcode>\n");
        btYazdirmaIslemleri(dataToPrint);
    }

    /**
     * A new printer is built on every call, so a changed paper-width setting takes effect at the
     * next print. Entries print in insertion order. A key containing "img" must hold a Bitmap, a
     * key containing "text" must hold formatted text, and "kopya" holds an Integer copy count.
     * Every entry, even "kopya" or an unmatched key, gets a 2 mm feed after it. For example,
     * {img1, text1, kopya=2} prints image, feed, text, feed, feed, twice over, then feeds 10 mm
     * and cuts once.
     */
    public synchronized void btYazdirmaIslemleri(LinkedHashMap<String, Object> dataToPrint) {
        if (!bluetoothConnection.isConnected()) {
            Log.e(TAG, "istenmeyen yer: ");
            return;
        }
        escPosPrinterBtBaglantisi(bluetoothConnection);
        if (escPosBtPrinter == null) return;
        try {
            int copy = 1;
            if (dataToPrint.containsKey("kopya"))
                copy = (int) dataToPrint.get("kopya");
            for (int i = 0; i < copy; i++) {
                for (Map.Entry<String, Object> entry : dataToPrint.entrySet()) {
                    if (entry.getKey().contains("img"))
                        btImagePrint((Bitmap) entry.getValue());
                    else if (entry.getKey().contains("text"))
                        escPosBtPrinter.printFormattedText((String) entry.getValue(), 0f);
                    escPosBtPrinter.printFormattedText("", 2f);
                }
            }
            escPosBtPrinter.printFormattedTextAndCut("", 10f);
        } catch (Error e) {
            e.printStackTrace();
            Log.e(TAG, "onReceive: error: " + e);
        } catch (EscPosConnectionException | EscPosParserException | EscPosBarcodeException |
                 EscPosEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each slice is cut from the top down, up to 256 rows. A 600-row bitmap gives slices of 256,
     * 256 and 88 rows, with i moving from 0 to 256, 512 and 600. Each slice is recycled after
     * printing, but the source bitmap is left to the caller.
     */
    private void btImagePrint(Bitmap bmp) {
        try {
            int height = bmp.getHeight();
            int width = bmp.getWidth();
            int sliceHeight = 256;
            // görüntü 256 piksellik dilimler halinde yazdırılır
            for (int i = 0; i < height; ) {
                int currentSliceHeight = sliceHeight;
                Bitmap slice;
                if (bmp.getHeight() < i + sliceHeight) {
                    currentSliceHeight = bmp.getHeight() - i;
                }
                Log.e(TAG, "" + i + " | " + height);
                slice = Bitmap.createBitmap(bmp, 0, i, width, currentSliceHeight);
                // Writing an empty array and calling send() flushes whatever the connection
                // already holds before the slice's image command is queued.
                bluetoothConnection.write(new byte[]{});
                bluetoothConnection.send();
                escPosBtPrinter.printFormattedText(
                        "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosBtPrinter, slice) + "</img>\n", 0f
                );
                i += currentSliceHeight;
                Log.e(TAG, "" + i + " | " + bmp.getHeight());
                slice.recycle();
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (EscPosConnectionException | EscPosBarcodeException | EscPosEncodingException |
                 EscPosParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads bonded devices from the default adapter, so the set also includes devices that are not
     * printers.
     */
    public static Set<BluetoothDevice> eslesmisBtCihazlistesi() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }
    //endregion

    private void usbImagePrint(Bitmap bmp, UsbConnection usbConnection) {
        try {
            int height = bmp.getHeight();
            int width = bmp.getWidth();
            int sliceHeight = 256;
            // görüntü 256 piksellik dilimler halinde yazdırılır
            for (int i = 0; i < height; ) {
                int currentSliceHeight = sliceHeight;
                Bitmap slice;
                if (bmp.getHeight() < i + sliceHeight) {
                    currentSliceHeight = bmp.getHeight() - i;
                }
                Log.e(TAG, "" + i + " | " + height);
                slice = Bitmap.createBitmap(bmp, 0, i, width, currentSliceHeight);
                usbConnection.write(new byte[]{});
                usbConnection.send();
                escPosUsbPrinter.printFormattedText(
                        "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosUsbPrinter, slice) + "</img>\n", 0f
                );
                i += currentSliceHeight;
                Log.e(TAG, "" + i + " | " + bmp.getHeight());
                slice.recycle();
            }
        } catch (EscPosConnectionException | EscPosBarcodeException | EscPosEncodingException |
                 EscPosParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same width and character rules as escPosPrinterBtBaglantisi. A null result here
     * makes usbReceiver stop before printing.
     */
    public void escPosPrinterUsbBaglantisi(UsbConnection usbConnection) {
        try {
            int paperWidth = 48; //mm cinsinden değer
            int characterLimiti = 32;
            if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth58) {
                paperWidth = 48; //mm cinsinden değer
                characterLimiti = 32;
            } else if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth80) {
                paperWidth = 62; //mm cinsinden değer
                characterLimiti = 42;
            }
            escPosUsbPrinter = new EscPosPrinter(usbConnection, 203, paperWidth, characterLimiti);
        } catch (EscPosConnectionException e) {
            escPosUsbPrinter = null;
            e.printStackTrace();
        }
    }

    /**
     * Holds the map between the permission request and the answer. A second call before the answer
     * overwrites it, so only the latest map is printed.
     */
    private static LinkedHashMap<String, Object> usbPrintDataList;

    /**
     * Only the first USB printer found is used. When none is found, getUsbConnection shows a toast
     * and nothing is registered or printed. Printing itself happens later in usbReceiver, after
     * the user answers the permission request.
     */
    public synchronized void usbYazdirmaIslemleri(LinkedHashMap<String, Object> dataToPrint) {
        UsbConnection usbConnection = getUsbConnection();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbConnection != null) {
            usbPrintDataList = dataToPrint;
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            //region usb connect,disconnect için
            IntentFilter usb = new IntentFilter();
            usb.addAction(ACTION_USB_STATE);
            context.registerReceiver(usbStateReceiver, usb);
            //endregion
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            context.registerReceiver(usbReceiver, filter);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The answer ends the wait for it, granted or not.
                context.unregisterReceiver(this);
                // The lock here is the receiver object, not the YaziciSinifi instance, so it does
                // not exclude the synchronized methods of this class.
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Printing needs a granted answer, a device in the intent and a non-empty
                    // pending map. Otherwise nothing is printed, and the receiver stays
                    // unregistered.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbManager != null && usbDevice != null && !usbPrintDataList.isEmpty()) {
                        if (usbConnection != null) usbConnection.disconnect();
                        // The connection is built from the device in the permission answer and
                        // replaces the static one, which is closed first.
                        usbConnection = new UsbConnection(usbManager, usbDevice);
                        escPosPrinterUsbBaglantisi(usbConnection);
                        if (escPosUsbPrinter == null) return;
                        try {
                            int copy = 1;
                            if (usbPrintDataList.containsKey("kopya"))
                                copy = (int) usbPrintDataList.get("kopya");
                            for (int i = 0; i < copy; i++) {
                                // Uses the same entry, copy and feed rules as btYazdirmaIslemleri,
                                // with a 2 mm feed after each entry and a 10 mm feed and cut at
                                // the end.
                                for (Map.Entry<String, Object> entry : usbPrintDataList.entrySet()) {
                                    if (entry.getKey().contains("img")) {
                                        Bitmap bmp = (Bitmap) entry.getValue();
                                        usbImagePrint(bmp, usbConnection);
                                    } else if (entry.getKey().contains("text"))
                                        escPosUsbPrinter.printFormattedText((String) entry.getValue(), 0f);
                                    escPosUsbPrinter.printFormattedText("", 2f);
                                }
                            }
                            escPosUsbPrinter.printFormattedTextAndCut("", 10f);
                        } catch (EscPosConnectionException | EscPosParserException |
                                 EscPosEncodingException | EscPosBarcodeException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onReceive: error: " + e);
                        }
                    }
                }
            }
        }
    };

    public final BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACTION_USB_STATE.equalsIgnoreCase(intent.getAction())) {
                // The "host_connected" extra of the USB state broadcast decides the flag, and no
                // extra or a false value clears it.
                if(intent.getExtras().getBoolean("host_connected")) {
                    isUsbConnected = true;
                } else {
                    isUsbConnected = false;
                }
            }
        }
    };

    /**
     * Takes the first connection from the list of USB devices the library finds. When the list is
     * empty, it shows a toast and returns null.
     */
    private UsbConnection getUsbConnection() {
        UsbConnection[] usbConnections = new UsbConnections(context.getApplicationContext()).getList();
        UsbConnection usbConnection;
        if (usbConnections.length == 0) {
            Toast.makeText(context, context.getString(R.string.deviceNotFound), Toast.LENGTH_SHORT).show();
            usbConnection = null;
        } else {
            usbConnection = usbConnections[0];
        }
        return usbConnection;
    }
}
