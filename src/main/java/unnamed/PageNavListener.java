/*
 * Each page button gets its own listener, and both share one IntHolder with
 * DocumentPreview.renderPage, which redraws the label, the buttons and the page from that counter.
 * onClick first moves and clamps the counter, then redraws, so what is drawn follows the stored
 * page.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A click moves the shared page counter one step, back or next, within 0..pageCount-1 and draws
 * that page.
 */
public final class PageNavListener implements View.OnClickListener {
    public final IntHolder pageState;
    /**
     * -1 for back and 1 for next; only the public constructors set it, and which one the caller
     * uses decides it.
     */
    public final int step;
    public final int pageCount;
    public final DocumentPreview preview;
    public final TextView pageLabel;
    public final Button prevButton;
    public final Button nextButton;
    public final ImageView page;

    // The back button's listener: the preview comes before the page count.
    public PageNavListener(IntHolder pageState, DocumentPreview preview, TextView pageLabel, int pageCount,
                           Button prevButton, Button nextButton, ImageView page) {
        this(pageState, -1, pageCount, preview, pageLabel, prevButton, nextButton, page);
    }

    // The next button's listener.
    public PageNavListener(IntHolder pageState, int pageCount, DocumentPreview preview, TextView pageLabel,
                           Button prevButton, Button nextButton, ImageView page) {
        this(pageState, 1, pageCount, preview, pageLabel, prevButton, nextButton, page);
    }

    private PageNavListener(IntHolder pageState, int step, int pageCount, DocumentPreview preview,
                            TextView pageLabel, Button prevButton, Button nextButton, ImageView page) {
        this.pageState = pageState;
        this.step = step;
        this.pageCount = pageCount;
        this.preview = preview;
        this.pageLabel = pageLabel;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // With 2 pages, next on index 1 gives clamp(2, 0, 1) = 1 and back on index 0 gives
        // clamp(-1, 0, 1) = 0; with pageCount 0 the range is 0..-1 and the result is 0.
        pageState.value = StreamUtils.clamp(pageState.value + step, 0, pageCount - 1);
        DocumentPreview.renderPage(pageState, pageCount, preview, pageLabel, prevButton, nextButton, page);
    }
}
