/*
 * Tests the channel calls that wait on Android for an answer: voice recording behind the
 * microphone permission, and document and camera pickers answered through onActivityResult. Each
 * flow holds a pending reply, so a second picker or voice call meanwhile answers "busy". Recorded
 * and picked bytes come back base64 encoded in a map with mime and name. Temporary files are
 * checked to be deleted whatever the outcome.
 */
package ru.renratro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots statically; each test has its own cache directory
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Drives the permission path: request code 51 is asked, a repeated startVoice is refused while
     * the request is open, and then the given grant is delivered. A negative grant sends an empty
     * result array, as Android does when the request is interrupted.
     */
    private static Reply startVoiceAnswered(MainActivity activity, int grant) {
        Reply reply = Reply.call(activity, "startVoice");
        assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("busy", Reply.call(activity, "startVoice").code);
        activity.onRequestPermissionsResult(51, MICROPHONE, grant < 0 ? new int[0] : new int[]{grant});
        return reply;
    }

    /**
     * The reply value is a map whose "data" entry holds the bytes base64 encoded without line
     * wraps.
     */
    private static byte[] data(Reply reply) {
        return Base64.decode((String) ((Map<?, ?>) reply.value).get("data"), Base64.NO_WRAP);
    }

    @Test
    public void grantedVoiceRecordsAndStopSendsTheRecording() throws Exception {
        Reply started = startVoiceAnswered(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, started.done);
        assertNull(started.value);
        // A granted request answers success with null at once, and a recorder is then live.
        assertNotNull(activity.recorder);
        File recording = activity.recordingFile;
        // Whatever bytes are in the recording file when stopVoice comes are what the reply
        // carries.
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        Reply stopped = Reply.call(activity, "stopVoice");
        assertEquals("audio/mp4", ((Map<?, ?>) stopped.value).get("mime"));
        assertArrayEquals(new byte[]{1, 2, 3}, data(stopped));
        // The file is removed after it has been read, and a later stopVoice with nothing recording
        // answers null.
        assertFalse(recording.exists());
        assertNull(Reply.call(activity, "stopVoice").value);
    }

    @Test
    public void cancelledVoiceIsDeletedAndSendsNothing() {
        // With the permission already granted no request is made, and recording starts directly.
        shadowOf(activity.getApplication()).grantPermissions(MICROPHONE);
        Reply.call(activity, "startVoice");
        File recording = activity.recordingFile;
        assertEquals("busy", Reply.call(activity, "startVoice").code);
        // cancel true discards the recording: the answer is null and the file is deleted.
        Reply stopped = Reply.call(activity, "stopVoice", "cancel", true);
        assertEquals(true, stopped.done);
        assertNull(stopped.value);
        assertFalse(recording.exists());
    }

    @Test
    public void deniedOrInterruptedRequestAnswersMicrophoneDenied() {
        assertEquals("microphone_denied", startVoiceAnswered(activity, PackageManager.PERMISSION_DENIED).code);
        assertNull(activity.recorder);
        // A fresh activity is used for the interrupted case, which answers the same error code as
        // a denial.
        MainActivity interrupted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("microphone_denied", startVoiceAnswered(interrupted, -1).code);
    }

    @Test
    public void pickedDocumentComesBackAsNameMimeAndData() throws Exception {
        Reply reply = Reply.call(activity, "document");
        // The document picker is started with request code 42.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        assertEquals("busy", Reply.call(activity, "photo").code);
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/plan.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{7, 8}));
        // The picked content is read off the main thread, so the reply arrives later and await()
        // waits for it.
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(uri));
        Map<?, ?> picked = (Map<?, ?>) reply.await().value;
        assertEquals("plan.txt", picked.get("name"));
        assertArrayEquals(new byte[]{7, 8}, data(reply));
    }

    @Test
    public void cameraPhotoIsReadFromItsCacheFileThroughTheFileProvider() throws Exception {
        // camera true starts an image capture that writes into an app cache file shared through
        // the FileProvider, under request code 41.
        Reply reply = Reply.call(activity, "photo", "camera", true);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("ru.renratro.app.files", output.getAuthority());
        File photo = activity.pickedFile;
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{9});
        }
        // The camera answers with no data intent; the photo is read from the file given in
        // EXTRA_OUTPUT.
        activity.onActivityResult(41, Activity.RESULT_OK, null);
        Map<?, ?> picked = (Map<?, ?>) reply.await().value;
        assertEquals("image/jpeg", picked.get("mime"));
        assertArrayEquals(new byte[]{9}, data(reply));
        // After reading, the file is deleted and the activity forgets it.
        assertFalse(photo.exists());
        assertNull(activity.pickedFile);
    }

    @Test
    public void cancelledCameraAnswersNullAndDeletesItsFile() {
        Reply reply = Reply.call(activity, "photo", "camera", true);
        File photo = activity.pickedFile;
        // A cancelled capture still answers success with null and removes the file it had
        // prepared.
        activity.onActivityResult(41, Activity.RESULT_CANCELED, null);
        assertEquals(true, reply.done);
        assertNull(reply.value);
        assertFalse(photo.exists());
    }
}
