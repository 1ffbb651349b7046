// Stand-in for the native part of Android's android.graphics.pdf.PdfDocument (the platform's PDF writer),
// which Robolectric does not carry: each page keeps the text drawn on its canvas, and writeTo writes the
// pages as a PDF (text only, Courier). robolectric.properties applies it to every run, the start included.
package my.com.jallevo.pcartv2;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * One shadow belongs to each PdfDocument; it collects pages as they finish and writes them all at
 * once.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument real;

    /**
     * Hold the canvas and info of the page begun last, which nativeFinishPage reads. Pages must
     * therefore be finished one at a time, each after its own startPage.
     */
    private Canvas currentCanvas;
    private PdfDocument.PageInfo currentInfo;
    /**
     * Parallel lists: entry i of each belongs to the i-th finished page.
     */
    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<String> pageContents = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // Any fixed handle serves, since none of the native methods here reads it.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // @Direct calls the real startPage rather than this shadow, which would call itself again.
        // The platform therefore still builds the page and its canvas.
        PdfDocument.Page page = reflector(PdfDocumentReflector.class, real).startPage(info);
        currentCanvas = page.getCanvas();
        currentInfo = info;
        return page;
    }

    // The text drawn on the page becomes its content stream; PDF's y axis runs upwards.
    @Implementation
    protected void nativeFinishPage(long document) {
        ShadowCanvas canvas = Shadow.extract(currentCanvas);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // Each drawn string becomes one text object at its x and a flipped y: on a page 842
            // high, text drawn at y 100 sits at 742. Backslashes are escaped before parentheses so
            // the added backslashes are not doubled.
            content.append("BT /F1 ").append(text.paint.getTextSize()).append(" Tf ")
                    .append(text.x).append(' ').append(currentInfo.getPageHeight() - text.y).append(" Td (")
                    .append(text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj ET\n");
        }
        pageInfos.add(currentInfo);
        pageContents.add(content.toString());
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int pages = pageInfos.size();
        // Object numbers are fixed by position: with two pages the kids are 4 and 6 and their
        // contents 5 and 7. Offsets are recorded in object order just before each object is
        // written, so entry k of the cross-reference table points at object k.
        write(pdf, "%PDF-1.4\n");
        // objects: 1 catalog, 2 page tree, 3 font, then a page and its content per page
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "3 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Courier >> endobj\n");
        for (int i = 0; i < pages; i++) {
            PdfDocument.PageInfo info = pageInfos.get(i);
            // The content is encoded as Latin-1 bytes, so /Length counts bytes, and a character
            // outside Latin-1 is written as '?'.
            byte[] content = pageContents.get(i).getBytes(StandardCharsets.ISO_8859_1);
            offsets.add(pdf.size());
            write(pdf, (4 + 2 * i) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " "
                    + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >> endobj\n");
            offsets.add(pdf.size());
            write(pdf, (5 + 2 * i) + " 0 obj << /Length " + content.length + " >> stream\n");
            pdf.write(content);
            write(pdf, "endstream endobj\n");
        }
        int xref = pdf.size();
        // The table starts with the free entry for object 0, so it has one more entry than the
        // offsets: one page gives 5 objects and /Size 6. Each entry is 20 bytes: a 10-digit
        // offset, the generation, n, and a space before the newline.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        // The PDF is built in memory and written to the stream in one call.
        out.write(pdf.toByteArray());
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }
}
