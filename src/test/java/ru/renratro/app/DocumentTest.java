/*
 * Robolectric tests drive MainActivity's calls through Reply.call and check the dialogs, temp
 * files, print jobs, services and window flags that result. Shadows of the PDF renderer, its page,
 * the print WebView and the PrintManager let the PDF and print paths run on the JVM. view()
 * Base64-encodes bytes and calls viewDocument, and shown() walks the latest dialog's views, so the
 * assertions rely on the order of the text views in each preview's layout.
 */
package ru.renratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.PowerManager;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ShadowPdfPage;
import unnamed.ShadowPdfRenderer;
import unnamed.ShadowPrintManager;
import unnamed.ShadowPrintWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfPage.class, ShadowPrintWebView.class, ShadowPrintManager.class})
public class DocumentTest {
    // The tests expect this text to open as two pages ("1 / 2"); it is encoded as ISO-8859-1 so
    // that each character is one byte.
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /MediaBox [0 0 612 792] >> endobj\n"
        + "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF";
    // setup() takes the activity through create, start and resume so it can show dialogs; JUnit
    // makes a new instance, and so a new activity, for each test.
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Reply view(String name, byte[] content) {
        // Flag 0 is Base64.DEFAULT, which pads the output and breaks lines every 76 characters.
        return Reply.call(activity, "viewDocument", "name", name, "data", Base64.encodeToString(content, 0));
    }

    /** The text views of the shown preview, buttons among them, in layout order. */
    private static List<TextView> shown() {
        List<TextView> found = new ArrayList<>();
        // Starting from the dialog's content root limits the search to the preview's own views.
        collect(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A view is added before its children, giving pre-order layout order; a Button is a
        // TextView, so the buttons are included.
        if (view instanceof TextView text) found.add(text);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    // One zip entry is enough for the viewer when it is word/document.xml; any other entry name is
    // rejected, as rejectedDocumentsShowNoDialog checks.
    private static byte[] docx(String entry, String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip writes its central directory, which is why the bytes are read only after
        // the block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void textPreviewShowsTheTextAndClosesOnTheButton() {
        // Index 0 is the title, 1 the body text and 2 the close button.
        assertTrue(view("plan.txt", "Присед 5×5".getBytes(StandardCharsets.UTF_8)).done);
        List<TextView> views = shown();
        assertEquals("plan.txt", views.get(0).getText().toString());
        assertEquals("Присед 5×5", views.get(1).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        views.get(2).performClick();
        // Dismiss callbacks run through the main looper, so it is idled before the dialog and the
        // preview field are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.documentPreview.dialog);
    }

    @Test
    public void docxShowsParagraphsOneALineAndCellsSeparated() throws Exception {
        String xml = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
            + "<w:p><w:r><w:t>Неделя</w:t></w:r><w:r><w:t> 1</w:t></w:r></w:p>"
            + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Жим</w:t></w:r></w:p></w:tc>"
            + "<w:tc><w:p><w:r><w:t>80</w:t></w:r></w:p></w:tc></w:tr></w:tbl></w:body></w:document>";
        view("plan.docx", docx("word/document.xml", xml));
        // Runs join within a paragraph ("Неделя" + " 1"), each paragraph ends with a newline and
        // each table cell with " | ", giving "Жим\n | " and "80\n | ".
        assertEquals("Неделя 1\nЖим\n | 80\n | ", shown().get(1).getText().toString());
    }

    @Test
    public void pdfShowsOnePageAtATimeWithinItsEnds() {
        view("plan.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
        List<TextView> views = shown();
        // Index 0 is the title; after it come back, the page label and next, in layout order.
        TextView back = views.get(1), label = views.get(2), next = views.get(3);
        assertEquals("1 / 2", label.getText().toString());
        // Back is disabled on the first page, and next disables itself on the last.
        assertFalse(back.isEnabled());
        next.performClick();
        assertEquals("2 / 2", label.getText().toString());
        assertFalse(next.isEnabled());
        back.performClick();
        assertEquals("1 / 2", label.getText().toString());
        assertTrue(next.isEnabled());
    }

    @Test
    public void secondPreviewReplacesTheFirstAndFreesItsFile() {
        view("plan.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
        Dialog first = ShadowDialog.getLatestDialog();
        // Captured before the second call replaces documentPreview.
        File pdf = (File) activity.documentPreview.tempFile;
        view("notes.txt", new byte[]{'a'});
        // Idling runs the first dialog's dismissal, which frees its file.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertFalse(pdf.exists());
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rejectedDocumentsShowNoDialog() throws Exception {
        // One byte past five million: the call still reports done, but no dialog is shown.
        assertTrue(view("big.txt", new byte[5_000_001]).done);
        // A zip without word/document.xml is also answered as done, with no dialog.
        assertTrue(view("empty.docx", docx("word/other.xml", "<a/>")).done);
        assertNull(ShadowDialog.getLatestDialog());
        // A lone Base64 character cannot decode to a byte, so the call answers device_unavailable.
        assertEquals("device_unavailable", Reply.call(activity, "viewDocument", "name", "a.txt", "data", "A").code);
    }

    @Test
    public void printHandsTheLoadedPageToThePrintService() {
        assertTrue(Reply.call(activity, "print", "html", "<h1>План</h1>").done);
        // The shadowed PrintManager records job names, so a single RENRATRO entry means exactly
        // one job was submitted.
        ShadowPrintManager printer = Shadow.extract(activity.getSystemService(PrintManager.class));
        assertEquals(List.of("RENRATRO"), printer.jobs);
    }

    @Test
    public void coachTransferHoldsTheForegroundAndAWakeLockUntilStopped() {
        Reply.call(activity, "coachTransfer", "active", true);
        // The intent that the activity started is replayed into a built service, then create and
        // startCommand run it as the system would.
        ServiceController<CoachTransferService> controller = Robolectric.buildService(CoachTransferService.class,
            shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        CoachTransferService service = controller.get();
        // The foreground notification must carry id 703.
        assertEquals(703, shadowOf(service).getLastForegroundNotificationId());
        PowerManager.WakeLock lock = service.wakeLock;
        assertTrue(lock.isHeld());
        controller.startCommand(0, 2);
        // A second start command must keep the lock that is already held rather than take a new
        // one; == checks identity.
        assertTrue(lock == service.wakeLock);
        Reply.call(activity, "coachTransfer", "active", false);
        assertEquals(CoachTransferService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Turning the transfer off stops the service, and destroying it must release the lock.
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenFlag() {
        Reply.call(activity, "keepAwake", "enabled", true);
        // The flags are read again after each call instead of reusing the earlier value.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Reply.call(activity, "keepAwake", "enabled", false);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
