/*
 * Exposes three fixed virtual printers (Bluetooth, WiFi, USB) to the Android print framework and
 * turns each queued print job into page bitmaps for the helper class to send. onCreate builds the
 * three printer ids once. Discovery reports them with roll-paper capabilities whose default width
 * follows the saved setting. When a job is queued, work is posted to the main thread: the PDF is
 * copied to a private file, each page is rendered at a width picked from the media name, trimmed
 * of its white border and routed by printer id. Pages accumulate in the shared dataToPrint map,
 * which reaches the helper only when the last page arrives.
 */
package com.ixrovex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class PrintServis extends PrintService {

    private static final String TAG = "PrintServis";
    /**
     * The three printer ids are created in onCreate and compared by reference in setPrinterInfo,
     * so these same instances must be reused; yaziciTuruId holds the id of the job currently being
     * rendered.
     */
    private PrinterId bt_yazici_id, wifi_yazici_id, usb_yazici_id, yaziciTuruId;
    private final String bt_yazici_text = "SoloPrinterBt", wifi_yazici_text = "SoloPrinterWifi", usb_yazici_text = "SoloPrinterUsb";
    private YaziciSinifi yaziciSinifi;
    private SharedPreferences sharedPreferences;
    /**
     * Rebuilt for each job: keys "img0", "img1" and so on hold page bitmaps, and "kopya" holds the
     * copy count, which is added with the last page.
     */
    private LinkedHashMap<String, Object> dataToPrint;
    /**
     * Overwritten from each job's copy count before its pages are rendered.
     */
    private int kopyaSayisi = 1;
    /**
     * Bound to the main looper, so the rendering in onPrintJobQueued runs on the main thread.
     */
    private Handler mhandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mhandler = new Handler(Looper.getMainLooper());
        Log.e(TAG, "onCreate: ");
        yaziciSinifi = new YaziciSinifi(getApplicationContext());
        sharedPreferences = getSharedPreferences(Kayit.sPName, Context.MODE_PRIVATE);
        // Ids are local to this service; these are the ids reported in discovery and matched when
        // a job arrives.
        bt_yazici_id = generatePrinterId(bt_yazici_text);
        wifi_yazici_id = generatePrinterId(wifi_yazici_text);
        usb_yazici_id = generatePrinterId(usb_yazici_text);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        Log.e(TAG, "onConnected: ");
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }

    /**
     * Builds the advertised printer: six roll media sizes, one 203 dpi resolution, monochrome or
     * color with monochrome as default, and zero margins. Exactly one of the two standard rolls
     * (58mm or 80mm) is marked default, based on the saved paper width. Media sizes are in
     * thousandths of an inch, so 3000 is 3 inches wide.
     */
    private PrinterInfo setPrinterInfo(PrinterId printerId, String printerName) {
        Log.e(TAG, "setPrinterInfo: ");

        PrinterInfo.Builder printerInfoBuilder = new PrinterInfo.Builder(printerId, printerName, PrinterInfo.STATUS_IDLE);

        PrinterCapabilitiesInfo.Builder printerCapabilitiesBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

        boolean paperWidth58 = Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth58;
        Log.e(TAG, "setPrinterInfo: resultis58: " + paperWidth58);

        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll58mm", "58mm Roll", 3000, 12000), paperWidth58);
        // The "Scale A4" and "Max" variants keep the roll width but use a shorter or longer page
        // height, and they are never the default.
        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll58mmA4", "58mm Roll Scale A4", 3000, 4050), false);
        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll58mmMax", "58mm Roll Max", 3000, 24000), false);
        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll80mm", "80mm Roll", 4100, 12000), !paperWidth58);
        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll80mmA4", "80mm Roll Scale A4", 4100, 5550), false);
        printerCapabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("roll80mmMax", "80mm Roll Max", 4100, 24000), false);

        printerCapabilitiesBuilder.addResolution(new PrintAttributes.Resolution("resolutionId", "default resolution", 203, 203), true);
        printerCapabilitiesBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_MONOCHROME);
        printerCapabilitiesBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        printerInfoBuilder.setCapabilities(printerCapabilitiesBuilder.build());

        // Reference equality holds because discovery passes the same field instances. Only the
        // Bluetooth printer gets a description: the saved device name, or "..." when none is
        // stored.
        if (printerId == bt_yazici_id) {
            String deviceName = Kayit.getBtDeviceName(sharedPreferences);
            if (deviceName == null) deviceName = "...";
            printerInfoBuilder.setDescription(deviceName);
        } else if (printerId == wifi_yazici_id) {

        } else if (printerId == usb_yazici_id) {

        }
        return printerInfoBuilder.build();
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // The priority list is ignored and the same three printers are reported on every start;
        // validation and state tracking only log.
        return new PrinterDiscoverySession() {
            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                Log.e(TAG, "onStartPrinterDiscovery: " + priorityList.size());
                Log.e(TAG, "onStartPrinterDiscovery: " + priorityList);

                // Yazıcı listesini oluştur
                List<PrinterInfo> printerList = new ArrayList<>();

                // LinkedHashMap keeps insertion order, so the printers are added as Bluetooth,
                // WiFi, USB.
                Map<PrinterId, String> yazicilistesi = new LinkedHashMap<>();

                yazicilistesi.put(bt_yazici_id, "SoloPrinter Bluetooth");
                yazicilistesi.put(wifi_yazici_id, "SoloPrinter WiFi");
                yazicilistesi.put(usb_yazici_id, "SoloPrinter Usb");

                for (Map.Entry<PrinterId, String> entry : yazicilistesi.entrySet()) {
                    final PrinterId printerId = entry.getKey();
                    final String printerName = entry.getValue();

                    Log.e(TAG, "printerId: " + printerId);
                    Log.e(TAG, "printerName: " + printerName);

                    PrinterInfo printerInfo = setPrinterInfo(printerId, printerName);
                    printerList.add(printerInfo);
                }
                addPrinters(printerList);
            }

            @Override
            public void onStopPrinterDiscovery() {
                Log.e(TAG, "onStopPrinterDiscovery: ");
            }

            @Override
            public void onValidatePrinters(List<PrinterId> printerIds) {
                Log.e(TAG, "onValidatePrinters: ");
            }

            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                Log.e(TAG, "onStartPrinterStateTracking: " + printerId);
            }

            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {
                Log.e(TAG, "onStopPrinterStateTracking: ");
            }

            @Override
            public void onDestroy() {
                // All three printers are removed when the session ends, so the next session adds
                // them again with capabilities rebuilt from the paper width saved at that time.
                List<PrinterId> silinecekYazicilar = new ArrayList<>();
                silinecekYazicilar.add(bt_yazici_id);
                silinecekYazicilar.add(wifi_yazici_id);
                silinecekYazicilar.add(usb_yazici_id);
                removePrinters(silinecekYazicilar);
            }
        };
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        printJob.cancel();
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The file copy and page rendering are posted to the main looper. The job is started only
        // after the PDF opens, and it is failed if opening throws.
        mhandler.post(new Runnable() {
            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void run() {
                int exportedImageWidth = 0;

                // The media label sets both the saved paper width and the bitmap width in pixels.
                // A label containing "58" gives 1100, one containing "80" gives 1560, and any
                // other label gives 1440 and leaves the setting unchanged.
                String mediaName = printJob.getInfo().getAttributes().getMediaSize().getLabel(getPackageManager());    //get the media size, 58mm
                if (mediaName.contains("58")){
                    Kayit.setPaperWidth(sharedPreferences, Kayit.sPaperWidth58);
                    exportedImageWidth = 1100;
                } else if(mediaName.contains("80")){
                    Kayit.setPaperWidth(sharedPreferences, Kayit.sPaperWidth80);
                    exportedImageWidth = 1560;
                } else {
                    exportedImageWidth = 1440;
                }

                // The job data is copied into this fixed private file so PdfRenderer can open it
                // as a seekable descriptor; each job replaces the previous copy.
                File mFile = new File(getFilesDir(), "cikti.pdf");
                yaziciTuruId = printJob.getInfo().getPrinterId();
                Log.e(TAG, "run: yazici id= " + yaziciTuruId );
                ParcelFileDescriptor parcelFileDescriptor = printJob.getDocument().getData();
                kopyaSayisi = printJob.getInfo().getCopies();
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // The copy loop reads at most 2048 bytes per pass and shrinks the last buffer to
                // the remaining count. For example, 5000 bytes are read as 2048, 2048, then 904.
                // The loop stops early at end of stream.
                int pdfLength = (int) printJob.getDocument().getInfo().getDataSize();
                FileInputStream inputStream = new FileInputStream(fileDescriptor);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                // try-with-resources on the existing descriptor closes the job's data when the
                // block exits. If the old copy can't be deleted or the new file can't be created,
                // run returns before the job is started.
                try (parcelFileDescriptor) {
                    if (mFile.exists()) {
                        if (!mFile.delete()) return;
                    }
                    if (!mFile.createNewFile()) return;
                    FileOutputStream mFileOutputStream = new FileOutputStream(mFile, true);
                    int totalRead = 0;
                    int lengthToRead = 2048;
                    while (totalRead < pdfLength) {
                        if (pdfLength - totalRead < 2048) {
                            lengthToRead = pdfLength - totalRead;
                        }
                        byte[] buffer = new byte[lengthToRead];
                        int dataRead = bufferedInputStream.read(buffer);
                        if (dataRead < 0) break;
                        totalRead += dataRead;
                        mFileOutputStream.write(buffer, 0, dataRead);
                    }
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }

                Bitmap bitmap;
                PdfRenderer pdfRenderer = null;
                try {
                    ParcelFileDescriptor mParcelFileDescriptor = new ParcelFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY));
                    pdfRenderer = new PdfRenderer(mParcelFileDescriptor);
                    pdfRenderer.shouldScaleForPrinting();
                } catch (IOException e) {
                    e.printStackTrace();
                    printJob.fail(e.getMessage());
                }

                if (pdfRenderer != null) {
                    PdfRenderer.Page currentPage;
                    dataToPrint = new LinkedHashMap<>();
                    printJob.start();

                    final int renderPageCount = pdfRenderer.getPageCount();
                    boolean isLast = false;
                    // isLast becomes true only on the final page, and that flag triggers the send
                    // in yazdirmaYoneticisi.
                    for (int i = 0; i < renderPageCount; i++) {
                        if (renderPageCount - i == 1)
                            isLast = true;
                        currentPage = pdfRenderer.openPage(i);
                        // The height keeps the page's aspect ratio at the chosen width: a 595x842
                        // page at width 1100 gives 842 / (595/1100), truncated to 1556 pixels.
                        int exportedImageHeight = (int) (currentPage.getHeight() / ((float) currentPage.getWidth() / exportedImageWidth));
                        bitmap = Bitmap.createBitmap(exportedImageWidth, exportedImageHeight, Bitmap.Config.ARGB_8888);
                        // A new ARGB bitmap starts transparent, and trim treats only pure white as
                        // background, so the page is filled white before rendering.
                        bitmap.eraseColor(Color.WHITE);
                        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        Bitmap b = trim(bitmap, Color.WHITE);
                        // Routing uses equals on the job's printer id. The WiFi branch only shows
                        // a notice, and USB goes straight to yazdirmaYoneticisi with type 1.
                        if (yaziciTuruId.equals(bt_yazici_id)) btYazdirmaBaslat(b,isLast,i);
                        else if (yaziciTuruId.equals(wifi_yazici_id)) wifiYazdirmaBaslat(b,isLast);
                        else if (yaziciTuruId.equals(usb_yazici_id)) yazdirmaYoneticisi(b,1,isLast,i);
                        currentPage.close();
                    }
                    pdfRenderer.close();
                    // The job is completed after every page has been handed to its route.
                    printJob.complete();
                }
            }
        });
    }

    /**
     * Hands a page to the saved Bluetooth device and turns the adapter on first if it is off. With
     * no saved address, it shows a prompt and opens MainActivity without queuing the page. The
     * saved address is matched against the paired-device set, and device stays null if no paired
     * device matches.
     */
    private void btYazdirmaBaslat(Bitmap b, boolean isLast, int pageNo) {
        String deviceAdres = Kayit.getBtDeviceAddress(sharedPreferences);
        Log.e(TAG, "deviceAdres: " + deviceAdres);
        Log.e(TAG, "connect: " + YaziciSinifi.isBtConnected());

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) yaziciSinifi.bluetoothAc();

        if (deviceAdres == null) {
            Toast.makeText(getApplicationContext(), "Lütfen programdan cihaz seçiniz!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        Set<BluetoothDevice> eslesmisCihazlar = YaziciSinifi.eslesmisBtCihazlistesi();

        BluetoothDevice device = null;
        for (BluetoothDevice bt : eslesmisCihazlar) {
            if (bt.getAddress().equals(deviceAdres)) {
                device = bt;
            }
        }

        // If nothing is connected, it connects to the matched device and then queues the page. If
        // a device is already connected, the page is queued only when that device equals the
        // matched one; otherwise it is not queued.
        int printerType = 0; //0=BT 1=USB
        if (!YaziciSinifi.isBtConnected()) {
            yaziciSinifi.btCihazConnectIslemleri(device);
            yazdirmaYoneticisi(b,printerType,isLast,pageNo);
        } else {
            if (YaziciSinifi.getBtDevice().equals(device))
                yazdirmaYoneticisi(b, printerType, isLast, pageNo);
        }
    }

    /**
     * Stores each page under "img" plus its page number. On the last page it adds the copy count
     * and passes the whole map to the helper: type 0 goes to the Bluetooth method and type 1 to
     * the USB method. Any other type only collects pages.
     */
    private void yazdirmaYoneticisi(Bitmap b, int printerType, boolean isLast, int pageNo) {
        dataToPrint.put("img" + pageNo, b);
        if (isLast) {
            dataToPrint.put("kopya", kopyaSayisi);
            switch (printerType) {
                case 0:
                    yaziciSinifi.btYazdirmaIslemleri(dataToPrint);
                    break;
                case 1:
                    yaziciSinifi.usbYazdirmaIslemleri(dataToPrint);
                    break;
            }
        }
    }

    /**
     * Only shows a "coming soon" notice; the page and flag are not used.
     */
    private void wifiYazdirmaBaslat(Bitmap b, boolean isLast) {
        Toast.makeText(getApplicationContext(), R.string.yakinda_hizmette, Toast.LENGTH_SHORT).show();
    }

    private void wifiYazdir(Bitmap b, boolean isLast) {
        for (int i = 0; i < kopyaSayisi; i++) {

        }
    }

    /**
     * Crops the white border. A downscaled copy is scanned on four pool threads for the first and
     * last non-white column and row, and that box, scaled back up, is cut from the full bitmap.
     * Both factors come from the height: a 1100x3000 page gives scale 3 and a 366x1000 sample.
     */
    private Bitmap trim(Bitmap source, int excludeColor) {
        ExecutorService es = Executors.newCachedThreadPool();
        int scale;

        // Both factors follow the height so the sample bitmap is shrunk uniformly
        int widthScale = source.getHeight() / 1000;
        int heightScale = source.getHeight() / 1000;

        if (heightScale < 1) heightScale = 1;
        if (widthScale < 1) widthScale = 1;
        scale = widthScale;

        final int scaledWidth = source.getWidth() / widthScale;
        final int scaledHeight = source.getHeight() / heightScale;
        Bitmap bmp = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false);

        final int imgHeight = bmp.getHeight();
        final int imgWidth = bmp.getWidth();

        // One-element arrays let the anonymous runnables write their results. Zero also means "not
        // yet found", and each scan's outer loop ends once its value is nonzero.
        final int[] min_x = {0};
        final int[] max_x = {0};
        final int[] min_y = {0};
        final int[] max_y = {0};

        // Left edge: columns are scanned from the left, and the first column with a non-excluded
        // pixel is stored.
        es.execute(new Runnable() {
            @Override
            public void run() {
                for (int x = 0; x < imgWidth && min_x[0] == 0; x++)
                    for (int y = 0; y < imgHeight; y++) {
                        if (bmp.getPixel(x, y) != excludeColor) {
                            min_x[0] = x;
                            break;
                        }
                    }
            }
        });

        // Right edge: the same scan runs from the last column leftward.
        es.execute(new Runnable() {
            @Override
            public void run() {
                for (int x = imgWidth - 1; x >= 0 && max_x[0] == 0; x--)
                    for (int y = 0; y < imgHeight; y++) {
                        if (bmp.getPixel(x, y) != excludeColor) {
                            max_x[0] = x;
                            break;
                        }
                    }
            }
        });

        // Top and bottom edges are found the same way, scanning rows from each end.
        es.execute(new Runnable() {
            @Override
            public void run() {
                for (int y = 0; y < imgHeight && min_y[0] == 0; y++)
                    for (int x = 0; x < imgWidth; x++) {
                        if (bmp.getPixel(x, y) != excludeColor) {
                            min_y[0] = y;
                            break;
                        }
                    }
            }
        });

        es.execute(new Runnable() {
            @Override
            public void run() {
                for (int y = imgHeight - 1; y >= 0 && max_y[0] == 0; y--)
                    for (int x = 0; x < imgWidth; x++) {
                        if (bmp.getPixel(x, y) != excludeColor) {
                            max_y[0] = y;
                            break;
                        }
                    }
            }
        });

        // shutdown lets the four queued scans finish. The wait is capped at one minute before the
        // bounds are read.
        es.shutdown();
        try {
            es.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Each bound is moved outward by one sample pixel and multiplied back up, and width and
        // height are clamped to the source size. With scale 3, min_x 10 and max_x 300, the crop
        // starts at x 27 and is 876 wide.
        return Bitmap.createBitmap(
                source,
                Math.max((min_x[0] - 1) * scale, 0),
                Math.max((min_y[0] - 1) * scale, 0),
                Math.min((max_x[0] - min_x[0] + 2) * scale, source.getWidth()),
                Math.min((max_y[0] - min_y[0] + 2) * scale, source.getHeight())
        );
    }
}
