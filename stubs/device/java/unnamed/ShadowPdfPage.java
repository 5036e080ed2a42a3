/*
 * Stand-in for a page of the device's PDF engine: its size as ShadowPdfRenderer read it; it
 * renders nothing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private int index;
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.index = index;
        this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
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

    /**
     * Draws nothing into the bitmap, unlike Android, which renders the page into it.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
    }

    @Implementation
    protected void close() {
    }
}
