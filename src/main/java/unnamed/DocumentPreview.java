/*
 * Shows a named byte array in a full-screen dialog. PDFs are rendered one page at a time with back
 * and next buttons, DOCX files are reduced to the text of word/document.xml, and anything else is
 * decoded as text. The same six Object fields also serve other roles. The setters and build() use
 * them to assemble AesHmacParameters, create() uses them to store key parameters, and
 * onActivityResult reads renderer as a set of request holders. For a preview, showPreview fills
 * tempFile, fileDescriptor, renderer and dialog, renderPage swaps bitmap, and release() closes and
 * clears them.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DocumentPreview implements ActivityResultHandler {

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean handled = false;
        // Iterates over a copy of the set, so a callback that adds to or removes from the original
        // set during dispatch does not disturb this loop.
        Iterator it = new HashSet((HashSet) this.renderer).iterator();
        while (it.hasNext()) {
            HashMap pendingResults = ((ProcessTextRequests) it.next()).pendingResults;
            // The int key is boxed to an Integer, matching the Integer.valueOf key used by remove
            // below.
            if (pendingResults.containsKey(requestCode)) {
                // Any result code other than RESULT_OK delivers null to the callback.
                // The loop does not stop at a match, so every holder with this request code
                // receives a result.
                String result = resultCode == Activity.RESULT_OK ? intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT) : null;
                ((ResultCallback) pendingResults.remove(Integer.valueOf(requestCode))).onResult(result);
                handled = true;
            }
        }
        // True if at least one holder had a pending entry for requestCode.
        return handled;
    }


    // The same fields hold either the key parameters or the state of an open preview; they are
    // named for the preview.
    public Object tempFile;
    /**
     * Page bitmap on screen in a preview, AES key size for build(), id requirement from create().
     */
    public Object bitmap;
    /**
     * Activity that owns the preview, HMAC key size for build(), type URL from create().
     */
    public Object activity;

    /**
     * PdfRenderer in a preview, tag size for build(), key format from create(), and the holder set
     * read by onActivityResult.
     */
    public Object renderer;
    /**
     * ParcelFileDescriptor of the temporary PDF, hash type checked by build(), crypto format from
     * create().
     */
    public Object fileDescriptor;

    /**
     * Shown Dialog in a preview, IV size for build(), resolved type identifier from create().
     */
    public Object dialog;


    /**
     * A RAW prefix type must come with a null idRequirement, and any other prefix type needs one.
     * A mismatch is reported through ErrorLog and returns null rather than an object. The type URL
     * is resolved with TypeIdentifiers.fromTypeUrl before any field is set.
     */
    public static DocumentPreview create(
            String hmacTypeUrl, SerializedValue hmacKeyFormat, KeyMaterialKind cryptoFormat, PrefixType outputPrefixType, Integer idRequirement) throws GeneralSecurityException {
        if (outputPrefixType == PrefixType.RAW) {
            if (idRequirement != null) {
                ErrorLog.reportSecurityError("Keys with output prefix type raw should not have an id requirement.");
                return null;
            }
        } else if (idRequirement == null) {
            ErrorLog.reportSecurityError("Keys with output prefix type different from raw should have an id requirement.");
            return null;
        }
        TypeIdentifier typeIdentifier = TypeIdentifiers.fromTypeUrl(hmacTypeUrl);
        DocumentPreview result = new DocumentPreview();
        result.activity = hmacTypeUrl;
        result.dialog = typeIdentifier;
        result.renderer = hmacKeyFormat;
        result.fileDescriptor = cryptoFormat;
        result.tempFile = outputPrefixType;
        result.bitmap = idRequirement;
        return result;
    }

    public static final void renderPage(
            IntHolder pageState, int pageCount, DocumentPreview preview,
            TextView pageLabel, Button prevButton, Button nextButton, ImageView page) {
        // PdfRenderer allows only one open page at a time, so the page opened here is closed on
        // both the success and failure paths before the next call.
        PdfRenderer pdfRenderer = (PdfRenderer) preview.renderer;
        PdfRenderer.Page pdfPage = pdfRenderer.openPage(pageState.value);
        try {
            // Width is fixed at 1600 pixels and height keeps the page's aspect ratio. A 612 by 792
            // page gives 792 * 1600 / 612 = 2070 after truncation, and the result is passed
            // through StreamUtils.clamp with bounds 1 and 4000.
            int height = (int) ((pdfPage.getHeight() * 1600.0d) / pdfPage.getWidth());
            Bitmap pageBitmap = Bitmap.createBitmap(
                    1600, StreamUtils.clamp(height, 1, 4000),
                    Bitmap.Config.ARGB_8888);
            // render() draws onto the bitmap's existing pixels, so filling it with white first
            // makes areas the page leaves unpainted appear white rather than transparent.
            pageBitmap.eraseColor(Color.WHITE);
            pdfPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.setImageBitmap(pageBitmap);
            // The old bitmap is recycled only after the ImageView holds the new one, so the view
            // is never left pointing at a recycled bitmap.
            Bitmap bitmap = (Bitmap) preview.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
            }
            preview.bitmap = pageBitmap;
        } catch (Throwable e) {
            try {
                // The page is closed with the exception attached, and the original exception then
                // propagates.
                throw e;
            } finally {
                StreamUtils.closeFinally(pdfPage, e);
            }
        }
        StreamUtils.closeFinally(pdfPage, null);
        // The label is 1-based. With 3 pages and value 2 it reads "3 / 3", back stays enabled, and
        // next is disabled because 2 is not below 2.
        pageLabel.setText((pageState.value + 1) + " / " + pageCount);
        prevButton.setEnabled(pageState.value > 0);
        nextButton.setEnabled(pageState.value < pageCount - 1);
    }

    /**
     * Each of the six fields must be set first. A missing one is reported and returns null. The
     * tag size is then capped by the digest length of the hash type: 20 for SHA1, 28 for SHA224,
     * 32 for SHA256, 48 for SHA384 and 64 for SHA512. A 32-byte tag with SHA1 throws, while 32
     * with SHA256 passes.
     */
    public AesHmacParameters build() throws GeneralSecurityException {
        if ((Integer) this.bitmap == null) {
            ErrorLog.reportSecurityError("AES key size is not set");
            return null;
        }
        if ((Integer) this.activity == null) {
            ErrorLog.reportSecurityError("HMAC key size is not set");
            return null;
        }
        if ((Integer) this.dialog == null) {
            ErrorLog.reportSecurityError("iv size is not set");
            return null;
        }
        Integer tagSizeInBytes = (Integer) this.renderer;
        if (tagSizeInBytes == null) {
            ErrorLog.reportSecurityError("tag size is not set");
            return null;
        }
        if ((HashType) this.fileDescriptor == null) {
            ErrorLog.reportSecurityError("hash type is not set");
            return null;
        }
        if ((HashType) this.tempFile == null) {
            ErrorLog.reportSecurityError("variant is not set");
            return null;
        }
        int tagSize = tagSizeInBytes.intValue();
        HashType hashType = (HashType) this.fileDescriptor;
        if (hashType == HashType.SHA1) {
            if (tagSize > 20) {
                throw new GeneralSecurityException(String.format(
                        "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        tagSizeInBytes));
            }
        } else if (hashType == HashType.SHA224) {
            if (tagSize > 28) {
                throw new GeneralSecurityException(String.format(
                        "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        tagSizeInBytes));
            }
        } else if (hashType == HashType.SHA256) {
            if (tagSize > 32) {
                throw new GeneralSecurityException(String.format(
                        "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        tagSizeInBytes));
            }
        } else if (hashType == HashType.SHA384) {
            if (tagSize > 48) {
                throw new GeneralSecurityException(String.format(
                        "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        tagSizeInBytes));
            }
        } else if (hashType == HashType.SHA512) {
            if (tagSize > 64) {
                throw new GeneralSecurityException(String.format(
                        "Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                        tagSizeInBytes));
            }
        } else {
            // A hash type outside the five listed is reported and yields null instead of an
            // exception.
            ErrorLog.reportSecurityError("unknown hash type; must be SHA1, SHA224, SHA256, SHA384 or SHA512");
            return null;
        }


        // Arguments go in this order: AES key size, HMAC key size, IV size, tag size, then the
        // tempFile value followed by the fileDescriptor value.
        return new AesHmacParameters((Integer) this.bitmap,
                (Integer) this.activity,
                (Integer) this.dialog,
                (Integer) this.renderer,
                (HashType) this.tempFile,
                (HashType) this.fileDescriptor);
    }

    /**
     * The renderer is closed before the descriptor it reads from. The bitmap is recycled, the
     * temporary PDF is deleted, and the dialog reference is dropped. Calling this again
     * does nothing, because every field is then null.
     */
    public void release() {
        // If a close throws, the fields after it keep their values and the exception propagates.
        try {
            PdfRenderer pdfRenderer = (PdfRenderer) this.renderer;
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            this.renderer = null;
            ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) this.fileDescriptor;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            this.fileDescriptor = null;
            Bitmap bitmap = (Bitmap) this.bitmap;
            if (bitmap != null) {
                bitmap.recycle();
            }
            this.bitmap = null;
            File file = (File) this.tempFile;
            if (file != null) {
                file.delete();
            }
            this.tempFile = null;
            this.dialog = null;
        } catch (Throwable e) {
            // A checked IOException from close() leaves unchanged through sneakyThrow, even though
            // release() declares none.
            throw sneakyThrow(e);
        }
    }

    public void setAesKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // Only 16, 24 and 32 bytes are accepted, which are the AES-128, AES-192 and AES-256 key
        // lengths.
        if (keySize == 16 || keySize == 24 || keySize == 32) {
            this.bitmap = Integer.valueOf(keySize);
            return;
        }
        throw new InvalidAlgorithmParameterException(
                String.format(
                        "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                        keySize));
    }

    public void setHmacKeySize(int hmacKeySize) throws InvalidAlgorithmParameterException {
        // There is no upper bound here; any value of 16 or more is stored.
        if (hmacKeySize >= 16) {
            this.activity = Integer.valueOf(hmacKeySize);
        } else {
            throw new InvalidAlgorithmParameterException(
                    String.format("Invalid key size in bytes %d; HMAC key must be at least 16 bytes", hmacKeySize));
        }

    }

    public void setIvSize(int ivSize) throws GeneralSecurityException {
        // The range is inclusive, so 12 and 16 pass while 11 and 17 throw.
        if (ivSize < 12 || ivSize > 16) {
            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; IV size must be between 12 and 16 bytes", ivSize));
        }
        this.dialog = Integer.valueOf(ivSize);
    }

    public void setTagSize(int tagSize) throws GeneralSecurityException {
        // Only the lower bound is checked here. The upper bound depends on the hash type and is
        // applied in build().
        if (tagSize < 10) {
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize));
        }
        this.renderer = Integer.valueOf(tagSize);
    }

    public void showPreview(String name, byte[] content) throws IOException, XmlPullParserException {
        String text;
        Activity activity = (Activity) this.activity;
        // Content over 5,000,000 bytes is reported and nothing is shown, before any view or file
        // is created.
        if (content.length > 5000000) {
            ErrorLog.reportFailedRequirement("Failed requirement.");
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(Color.WHITE);
        TextView titleText = new TextView(activity);
        titleText.setText(name);
        titleText.setTextSize(18.0f);
        titleText.setTextColor(Color.BLACK);
        root.addView(titleText);
        // Locale.ROOT keeps the extension check independent of the device language, so
        // "REPORT.PDF" still matches ".pdf".
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".pdf")) {
            File cacheDir = activity.getCacheDir();
            File previewDir = new File(cacheDir, "health-preview");
            previewDir.mkdirs();

            // Remove files left over from earlier previews.
            File[] oldFiles = previewDir.listFiles();
            // listFiles() returns null if the directory could not be read, so the loop is guarded.
            if (oldFiles != null) for (File file : oldFiles) {
                file.delete();
            }

            File pdfFile = File.createTempFile("view-", ".pdf", previewDir);
            FileOutputStream fos = new FileOutputStream(pdfFile);
            try {
                fos.write(content);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // On a failed write the stream is closed with the exception attached, and the
                    // exception is rethrown.
                    StreamUtils.closeStream(fos, e);
                }
            }
            fos.close();

            // The file is recorded before it is opened, so release() can delete it even if opening
            // or rendering fails.
            this.tempFile = pdfFile;
            this.fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

            PdfRenderer pdfRenderer = new PdfRenderer(Objects.requireNonNull((ParcelFileDescriptor) this.fileDescriptor));
            this.renderer = pdfRenderer;
            int pageCount = pdfRenderer.getPageCount();
            // Only 1 to 60 pages are accepted; 0 or 61 is reported and no dialog is shown. The
            // file, descriptor and renderer stay in the fields until release() runs.
            if (1 > pageCount || pageCount >= 61) {
                ErrorLog.reportFailedRequirement("Failed requirement.");
                return;
            }
            ImageView pageView = new ImageView(activity);
            pageView.setAdjustViewBounds(true);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            LinearLayout navBar = new LinearLayout(activity);
            Button prevBtn = new Button(activity);
            prevBtn.setText("Назад");
            TextView pageLabel = new TextView(activity);
            pageLabel.setGravity(Gravity.CENTER);
            pageLabel.setTextColor(Color.BLACK);
            Button nextBtn = new Button(activity);
            nextBtn.setText("Далее");
            navBar.addView(prevBtn);
            navBar.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            navBar.addView(nextBtn);
            root.addView(navBar);

            IntHolder pageState = new IntHolder();
            // Both buttons share one IntHolder, so either sees the page the other moved to. The
            // two PageNavListener constructors differ only in parameter order.
            prevBtn.setOnClickListener(new PageNavListener(pageState, this, pageLabel, pageCount, prevBtn, nextBtn, pageView));
            nextBtn.setOnClickListener(new PageNavListener(pageState, pageCount, this, pageLabel, prevBtn, nextBtn, pageView));

            // Draws the page currently held in pageState and sets the label and button states.
            renderPage(pageState, pageCount, this, pageLabel, prevBtn, nextBtn, pageView);
        } else {
            if (lowerName.endsWith(".docx")) {
                ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(content));
                byte[] documentBytes;
                try {
                    while (true) {
                        ZipEntry zipEntry = zipInputStream.getNextEntry();
                        if (zipEntry != null) {
                            // Entries are scanned in order until word/document.xml is found. If
                            // the stream ends without it, documentBytes is null.
                            if (StreamUtils.areEqual(zipEntry.getName(), "word/document.xml")) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int bytesRead = zipInputStream.read(buffer);
                                    if (bytesRead >= 0) {
                                        // The decompressed size is capped at 10,000,000 bytes,
                                        // whatever the compressed size. With 9,995,000 bytes held
                                        // and 8,192 just read, the sum is 10,003,192 and the read
                                        // throws.
                                        if (byteArrayOutputStream.size() + bytesRead > 10000000) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                                    } else {
                                        documentBytes = byteArrayOutputStream.toByteArray();
                                        break;
                                    }
                                }
                                break;
                            }
                        } else {
                            documentBytes = null;
                            break;
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        // The zip stream is closed with the failure attached, and the failure then
                        // propagates.
                        StreamUtils.closeStream(zipInputStream, th);
                    }
                }

                zipInputStream.close();
                if (documentBytes == null) {
                    ErrorLog.reportMissing("No document");
                    return;
                }
                String xml = new String(documentBytes, TextCharsets.DEFAULT);
                // Documents that declare a DTD or entities are rejected before parsing.
                if (TextSearch.contains(xml, "<!DOCTYPE") || TextSearch.contains(xml, "<!ENTITY")) {
                    ErrorLog.reportFailedRequirement("Failed requirement.");
                    return;
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                StringBuilder sb = new StringBuilder();
                int eventType = parser.getEventType();
                boolean inText = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Text is collected only between a start and end tag named "t". After an end
                    // tag, "p" adds a newline and "tc" adds " | ". For example, <p><t>A</t></p>
                    // yields "A\n".
                    if (eventType == XmlPullParser.START_TAG && StreamUtils.areEqual(parser.getName(), "t")) {
                        inText = true;
                    }
                    if (eventType == XmlPullParser.TEXT && inText) {
                        sb.append(parser.getText());
                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        if (StreamUtils.areEqual(parser.getName(), "t")) {
                            inText = false;
                        }
                        if (StreamUtils.areEqual(parser.getName(), "p")) {
                            sb.append('\n');
                        }
                        if (StreamUtils.areEqual(parser.getName(), "tc")) {
                            sb.append(" | ");
                        }

                    }
                    eventType = parser.next();
                }
                text = sb.toString();
            } else {
                // Any other extension shows the whole content decoded with TextCharsets.DEFAULT.
                text = new String(content, TextCharsets.DEFAULT);
            }
            ScrollView scroll = new ScrollView(activity);
            TextView bodyText = new TextView(activity);
            bodyText.setText(text);
            bodyText.setTextSize(16.0f);
            bodyText.setTextColor(Color.BLACK);
            bodyText.setTextIsSelectable(true);
            scroll.addView(bodyText);
            // Height 0 with weight 1 makes the scroll view fill whatever space the title and close
            // button leave.
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
        Button closeBtn = new Button(activity);
        closeBtn.setText("Закрыть");
        // The close button and the dismiss listener both hold this object, so either path can
        // reach its cleanup.
        closeBtn.setOnClickListener(new CloseListener(this));
        root.addView(closeBtn);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is sized after show(), and only if the dialog has one, to fill the
            // screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The dialog is kept as part of the preview state.
        this.dialog = dialog;
    }

    // Rethrows a checked exception (such as from close()) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the throwable passes unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
