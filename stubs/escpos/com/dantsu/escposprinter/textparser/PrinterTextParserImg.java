/*
 * stubs/: part of the small replacement for the ESC/POS printer library that YaziciSinifi
 * imports (no registry here serves it). Turns a bitmap into the hex of a GS v 0 raster command:
 * a bitmap wider than the printer is scaled down to its width, dark opaque pixels print black.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        int maxWidth = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight(), bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        StringBuilder hex = new StringBuilder(16 + 2 * bytesPerRow * height);
        for (int b : new int[]{0x1D, 0x76, 0x30, 0, bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8}) {
            hex.append(HEX[b >> 4]).append(HEX[b & 0xF]);
        }
        for (int y = 0; y < height; y++) {
            for (int column = 0; column < bytesPerRow; column++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = column * 8 + bit;
                    if (x < width && isDark(pixels[y * width + x])) b |= 0x80 >> bit;
                }
                hex.append(HEX[b >> 4]).append(HEX[b & 0xF]);
            }
        }
        return hex.toString();
    }

    private static boolean isDark(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) >= 128 && luminance < 128;
    }
}
