/*
 * stubs/: stand-in for the Android host's PDF renderer under Robolectric, where
 * android.graphics.pdf.PdfRenderer does not run. A Robolectric shadow of PdfRenderer and
 * PdfRenderer.Page, registered for the tests and the start in robolectric.properties, that hands
 * the work to Apache PDFBox: page count, page size in points, the page painted over the
 * bitmap that render() is given, and close().
 */
package com.ixrovex;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer renderer;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The stream stays open: closing it would close the caller's descriptor.
        document = Loader.loadPDF(new RandomAccessReadBuffer(new FileInputStream(input.getFileDescriptor())));
        renderer = new PDFRenderer(document);
    }

    /** As on a device, the renderer closes the descriptor it was given. */
    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        PDViewerPreferences preferences = document.getDocumentCatalog().getViewerPreferences();
        return preferences == null || !PDViewerPreferences.PRINT_SCALING.None.name().equals(preferences.getPrintScaling());
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        private PDRectangle box() {
            return owner.document.getPage(index).getCropBox();
        }

        /** With no clip and no transform, as the print service calls it: the page fills the bitmap. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth(), height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // PDFBox clears the page with the background colour first: transparent keeps what the bitmap holds.
            graphics.setBackground(new Color(0, 0, 0, 0));
            try {
                owner.renderer.renderPageToGraphics(index, graphics, width / (float) getWidth(), height / (float) getHeight());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                graphics.dispose();
            }
            int[] page = image.getRGB(0, 0, width, height, null, 0, width);
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // The page over the bitmap: where the page draws nothing, the bitmap stays.
                int alpha = page[i] >>> 24, color = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    color |= ((page[i] >> shift & 0xFF) * alpha + (pixels[i] >> shift & 0xFF) * (255 - alpha)) / 255 << shift;
                }
                pixels[i] = (alpha + (pixels[i] >>> 24) * (255 - alpha) / 255) << 24 | color;
            }
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
