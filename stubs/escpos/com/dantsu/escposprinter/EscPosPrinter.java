/*
 * stubs/: a small working replacement for the ESC/POS printer library that YaziciSinifi imports
 * (no registry here serves it). It turns the app's formatted text into ESC/POS commands and sends
 * them down the connection. Each line may start with [L], [C] or [R] (alignment) and may hold
 * <b>, <font size='normal|medium|big'>, <qrcode size='1..16'>data</qrcode> and <img>hex</img>,
 * the hex being a raster command from PrinterTextParserImg. Text goes out in code page 437, the
 * printers' power-on default.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    /**
     * Only b, font, qrcode and img are recognised here. The library this imitates also handles
     * tags such as u and barcode, which this version sends out as plain text.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(b|font|qrcode|img)(?: size='([^']*)')?>");
    private static final List<String> FONT_SIZES = Arrays.asList("normal", "medium", "big");
    private static final byte[] FONT_SIZE_CODES = {0x00, 0x01, 0x11};
    private static final Charset CODE_PAGE = Charset.forName("IBM437");
    private static final byte[] CUT = {0x1D, 0x56, 0x01};

    private final DeviceConnection connection;
    private final int printerDpi;
    private final int printerWidthPx;

    /**
     * printerNbrCharactersPerLine is ignored in this version. The library this imitates uses it to
     * lay out the columns of a line.
     */
    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws EscPosConnectionException {
        this.connection = connection.connect();
        this.printerDpi = printerDpi;
        this.printerWidthPx = Math.round(printerWidthMM * printerDpi / 25.4f);
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    public EscPosPrinter printFormattedText(String text, float mmFeedPaper) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        return print(text, mmFeedPaper, new byte[0]);
    }

    public EscPosPrinter printFormattedTextAndCut(String text, float mmFeedPaper) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        return print(text, mmFeedPaper, CUT);
    }

    private EscPosPrinter print(String text, float mmFeedPaper, byte[] end) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!text.isEmpty()) {
            for (String line : text.split("\n")) printLine(line, out);
        }
        // ESC J n feeds n dots, at most 255 a command.
        for (int dots = Math.round(mmFeedPaper * printerDpi / 25.4f); dots > 0; dots -= 255) {
            write(out, 0x1B, 0x4A, Math.min(dots, 255));
        }
        out.write(end, 0, end.length);
        connection.write(out.toByteArray());
        connection.send();
        return this;
    }

    private static void printLine(String line, ByteArrayOutputStream out) throws EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        // Only a leading [L], [C] or [R] is read, and it sets the alignment of the whole line. The
        // library this imitates splits a line into columns at each such tag, whereas here a later
        // [R] is printed as text.
        int align = line.length() >= 3 && line.charAt(0) == '[' && line.charAt(2) == ']' ? "LCR".indexOf(line.charAt(1)) : -1;
        if (align >= 0) line = line.substring(3);
        write(out, 0x1B, 0x61, Math.max(align, 0));
        boolean text = false, graphic = false;
        int position = 0;
        Matcher tag = TAG.matcher(line);
        while (tag.find()) {
            text |= printText(line.substring(position, tag.start()), out);
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2);
            position = tag.end();
            if (name.equals("b")) {
                write(out, 0x1B, 0x45, closing ? 0 : 1);
            } else if (name.equals("font")) {
                int size = closing ? 0 : FONT_SIZES.indexOf(tag.group(3));
                if (size < 0) throw new EscPosParserException("Unknown font size: " + tag.group(3));
                write(out, 0x1D, 0x21, FONT_SIZE_CODES[size]);
            } else {
                int end = line.indexOf("</" + name + ">", position);
                if (closing || end < 0) throw new EscPosParserException("Unpaired <" + name + "> in: " + line);
                String content = line.substring(position, end);
                if (name.equals("img")) {
                    byte[] raster = hexToBytes(content);
                    out.write(raster, 0, raster.length);
                } else {
                    printQrCode(content, tag.group(3), out);
                }
                graphic = true;
                position = end + name.length() + 3;
                tag.region(position, line.length());
            }
        }
        text |= printText(line.substring(position), out);
        // A line that holds only a raster or a QR code needs no line feed: the printer moves on.
        if (text || !graphic) out.write(0x0A);
    }

    private static boolean printText(String text, ByteArrayOutputStream out) throws EscPosEncodingException {
        if (text.isEmpty()) return false;
        if (!CODE_PAGE.newEncoder().canEncode(text)) throw new EscPosEncodingException("Not in code page 437: " + text);
        byte[] bytes = text.getBytes(CODE_PAGE);
        out.write(bytes, 0, bytes.length);
        return true;
    }

    // GS ( k: QR model 2, module size, error correction L, store the data, print it.
    private static void printQrCode(String data, String size, ByteArrayOutputStream out) throws EscPosBarcodeException {
        int moduleSize;
        try {
            moduleSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            throw new EscPosBarcodeException("QR code size is not a number: " + size);
        }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        if (moduleSize < 1 || moduleSize > 16) throw new EscPosBarcodeException("QR code size must be 1 to 16: " + size);
        if (bytes.length == 0 || bytes.length > 7089) throw new EscPosBarcodeException("QR code data must be 1 to 7089 bytes.");
        int length = bytes.length + 3;
        write(out, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0);
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, moduleSize);
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30);
        write(out, 0x1D, 0x28, 0x6B, length & 0xFF, length >> 8, 0x31, 0x50, 0x30);
        out.write(bytes, 0, bytes.length);
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    private static byte[] hexToBytes(String hex) throws EscPosParserException {
        if (hex.length() % 2 != 0) throw new EscPosParserException("Not a hexadecimal image: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new EscPosParserException("Not a hexadecimal image: " + hex);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }
}
