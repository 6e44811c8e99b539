/*
 * Stands in for the device's PDF renderer under Robolectric, where android.graphics.pdf.PdfRenderer
 * can't be made. It counts the pages of the given PDF file from its page objects, gives each page
 * its MediaBox size (the inherited one, else US Letter) and renders a plain white page.
 */
package com.dorvovio.kreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The renderer owns the descriptor and closes it in close(), so the stream is left open
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF file");

        // Unlike the real renderer, which reads the page tree, this stub finds pages by matching
        // the text of uncompressed objects, so pages stored in compressed object streams go
        // uncounted, and a page without its own /MediaBox takes the first /MediaBox found anywhere
        // in the file.
        int[] inherited = mediaBox(pdf, new int[] {612, 792});
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            if (PAGE.matcher(object.group(1)).find()) pageSizes.add(mediaBox(object.group(1), inherited));
        }
    }

    private static int[] mediaBox(String text, int[] otherwise) {
        Matcher box = MEDIA_BOX.matcher(text);
        if (!box.find()) return otherwise;
        return new int[] {
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
        ShadowPage shadowPage = Shadow.extract(page);
        shadowPage.index = index;
        shadowPage.size = pageSizes.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Unlike the real renderer, this draws no page content and ignores the clip, the
            // transform and the render mode.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
