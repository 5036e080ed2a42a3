/*
 * Stand-in for the device's PDF engine, which Robolectric lacks: a shadow of PdfRenderer that
 * takes the page count and each page's size (its MediaBox, else the inherited one) from the PDF's
 * own bytes, and renders nothing.
 */
package unnamed;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
        "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    PdfRenderer realRenderer;
    final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
            StandardCharsets.ISO_8859_1);
        Matcher inherited = MEDIA_BOX.matcher(pdf);
        int[] defaultSize = inherited.find() ? size(inherited) : new int[]{612, 792};
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            int start = pdf.lastIndexOf(" obj", page.start());
            int end = pdf.indexOf("endobj", page.end());
            Matcher own = MEDIA_BOX.matcher(pdf.substring(Math.max(start, 0), end < 0 ? pdf.length() : end));
            pageSizes.add(own.find() ? size(own) : defaultSize);
        }
        if (pageSizes.isEmpty() && !pdf.startsWith("%PDF")) {
            throw new IOException("not a PDF");
        }
    }

    private static int[] size(Matcher box) {
        return new int[]{
            (int) Math.abs(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
            (int) Math.abs(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    /**
     * Opens a page without Android's checks: a second page may be open at once, and a bad index
     * gives IndexOutOfBoundsException from the size list rather than Android's
     * IllegalArgumentException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Does nothing, so calls keep working afterwards, unlike Android, which throws
     * IllegalStateException once the renderer is closed.
     */
    @Implementation
    protected void close() {
    }
}
