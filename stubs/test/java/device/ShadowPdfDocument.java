/*
 * Stand-in for the phone's PDF renderer behind PdfDocument (Robolectric's cannot make a page): each
 * page keeps the text drawn on its canvas, and writeTo writes a minimal text-only PDF of it.
 */
package device;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<TextCanvas> pages = new ArrayList<>();

    /** A canvas that keeps each drawText call as a PDF text operation. */
    static class TextCanvas extends Canvas {
        final StringBuilder content = new StringBuilder();
        final int width;
        final int height;

        TextCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Only this drawText overload reaches the PDF. Other text overloads, shapes and bitmaps
         * drawn on the page are left out, and the paint's typeface and colour give way to
         * Helvetica, whereas Android's PdfDocument renders everything drawn on the page canvas.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", "");
            content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                    paint.getTextSize(), x, height - y, escaped));
        }
    }

    /**
     * There is no check for an already open page or a closed document, whereas Android's startPage
     * throws IllegalStateException in both cases.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new TextCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight())),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * The page is kept without checking that it is the current one, whereas Android throws if it
     * is not.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add((TextCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            TextCanvas page = pages.get(i);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + page.content.toString().getBytes(StandardCharsets.ISO_8859_1).length
                    + " >>\nstream\n" + page.content + "endstream");
        }
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
        out.flush();
    }

    /**
     * Does nothing, so the document stays usable after close, unlike Android, which frees it and
     * throws on later calls.
     */
    @Implementation
    protected void close() {
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
