/*
 * Checks the bytes that EscPosPrinter sends over a BluetoothConnection to the socket that btYazici
 * reads. The printer is built with 203 dpi, the given printable width in mm and 32 characters a
 * line. The tests cover the formatting tags, the feed and the cut, how images are scaled, and
 * which bad inputs raise which exceptions.
 */
package com.ixrovex;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The rules of the ESC/POS replacement that the print jobs rest on. */
public class EscPosKurallariTest extends TemelTest {
    /**
     * Set anew by each call to yazici, so it always reads the printer made last.
     */
    private ByteArrayOutputStream okunan;

    private EscPosPrinter yazici(float mm) throws Exception {
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        okunan = btYazici(cihaz);
        return new EscPosPrinter(new BluetoothConnection(cihaz), 203, mm, 32);
    }

    @Test
    public void hizalamaKalinBoyutBeslemeVeKesim() throws Exception {
        yazici(48f).printFormattedTextAndCut("[L]a\n[C]<b>b</b>\n[R]<font size='medium'>c</font>\n[L]\n", 10f);
        // [L], [C] and [R] become ESC a 0, 1 and 2, <b> becomes ESC E 1 and then 0, and the medium
        // size becomes GS ! 1 and then 0. The 10 mm feed is ESC J 80, since 10 mm at 203 dpi is
        // 79.9 dots, and GS V 1 cuts.
        assertArrayEquals(new byte[]{
                0x1B, 0x61, 0, 'a', '\n',
                0x1B, 0x61, 1, 0x1B, 0x45, 1, 'b', 0x1B, 0x45, 0, '\n',
                0x1B, 0x61, 2, 0x1D, 0x21, 1, 'c', 0x1D, 0x21, 0, '\n',
                0x1B, 0x61, 0, '\n',
                0x1B, 0x4A, 80, 0x1D, 0x56, 1}, kesimeKadar(okunan));
    }

    @Test
    public void genisGoruntuKagitEnineKuculurDaraDokunulmaz() throws Exception {
        EscPosPrinter yazici = yazici(48f);
        // Each case lists the image width and height, then the expected bytes a row and rows. 768
        // x 100 on a 48 mm (384 dot) width halves to 384 x 50, giving 48 bytes and 50 rows. 100 x
        // 30 fits, so it keeps 30 rows in 13 bytes a row. For an all-black image the dark dots are
        // the kept width times the rows, so the padding bits stay clear.
        for (int[] beklenen : new int[][]{{768, 100, 48, 50}, {100, 30, 13, 30}}) {
            Bitmap siyah = Bitmap.createBitmap(beklenen[0], beklenen[1], Bitmap.Config.ARGB_8888);
            int[] noktalar = new int[beklenen[0] * beklenen[1]];
            Arrays.fill(noktalar, Color.BLACK);
            siyah.setPixels(noktalar, 0, beklenen[0], 0, 0, beklenen[0], beklenen[1]);
            yazici.printFormattedTextAndCut("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(yazici, siyah) + "</img>", 0f);
            assertArrayEquals(new int[]{beklenen[2], beklenen[3], Math.min(beklenen[0], 384) * beklenen[3]},
                    rasterler(kesimeKadar(okunan)).get(0));
        }
    }

    @Test
    public void bozukMetinHataVerir() throws Exception {
        EscPosPrinter yazici = yazici(48f);
        // An unknown font size, an unclosed qrcode tag and non-hex image data fail while parsing.
        // A QR size of 20 fails as a barcode error, Turkish letters fail encoding, and a null
        // device fails on connecting. None of them sends any byte.
        assertThrows(EscPosParserException.class, () -> yazici.printFormattedText("<font size='huge'>x</font>", 0f));
        assertThrows(EscPosParserException.class, () -> yazici.printFormattedText("<qrcode size='5'>x", 0f));
        assertThrows(EscPosParserException.class, () -> yazici.printFormattedText("<img>1D7G</img>", 0f));
        assertThrows(EscPosBarcodeException.class, () -> yazici.printFormattedText("<qrcode size='20'>x</qrcode>", 0f));
        assertThrows(EscPosEncodingException.class, () -> yazici.printFormattedText("şğ", 0f));
        assertThrows(EscPosConnectionException.class, () -> new EscPosPrinter(new BluetoothConnection(null), 203, 48f, 32));
        assertEquals(0, okunan.size());
    }
}
