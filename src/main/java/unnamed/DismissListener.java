package unnamed;

import android.content.DialogInterface;

// A preview whose dialog goes frees its file, descriptor, renderer and bitmap.
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final DocumentPreview preview;

    public DismissListener(DocumentPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        preview.release();
    }
}
