/*
 * Reads the preview's dialog field when the button is clicked, casts it to Dialog and dismisses
 * it; while that field is null the click does nothing.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

// The preview's Закрыть button dismisses its dialog.
public final class CloseListener implements View.OnClickListener {
    public final DocumentPreview preview;

    public CloseListener(DocumentPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = (Dialog) preview.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
