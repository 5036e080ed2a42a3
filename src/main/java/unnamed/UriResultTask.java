/*
 * run works through the activity's pickedFile and handler: it takes the file and clears the field,
 * builds the answer from the URI or else from the file, posts success or one fixed error to the
 * handler, and deletes the file in finally. Both outcomes reach the result callback through the
 * handler, not on the thread that reads the file.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import ru.renratro.app.MainActivity;

/**
 * Reads a picked file off the main thread and answers on the activity's handler with
 * {"name", "mime", "data"}, data in Base64 NO_WRAP, or null when nothing was picked. The picked
 * content is the URI when there is one, else the camera's prepared pickedFile, which is deleted
 * either way.
 */
public final class UriResultTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final int requestCode;
    public final ResultCallback result;

    public UriResultTask(MainActivity activity, Uri uri, int requestCode, ResultCallback result) {
        this.activity = activity;
        this.uri = uri;
        this.requestCode = requestCode;
        this.result = result;
    }

    @Override
    public void run() {
        File file = activity.pickedFile;
        // Clearing the field hands the file over to this task, which deletes it in finally.
        activity.pickedFile = null;
        try {
            Map<String, Object> picked = null;
            if (uri != null) {
                ContentResolver resolver = activity.getContentResolver();
                String mime = resolver.getType(uri);
                byte[] data;
                // Any failure while reading, including a null stream from openInputStream, goes to
                // the error branch.
                try (InputStream input = resolver.openInputStream(uri)) {
                    data = input.readAllBytes();
                }
                picked = picked(displayName(resolver), mime, data);
            } else if (file != null) {
                picked = picked(file.getName(), "image/jpeg", Util.readBytes(file));
            }
            // A final copy, because the lambda can capture only effectively final locals and
            // picked is reassigned above.
            Map<String, Object> answer = picked;
            activity.handler.post(() -> result.success(answer));
        } catch (Exception error) {
            // Every exception, from the URI or from the file, maps to this one code and message;
            // the cause is not passed on.
            activity.handler.post(() -> result.error("device_unavailable",
                "Не удалось открыть камеру, микрофон или файл. Проверь разрешения и повтори.", null));
        } finally {
            if (file != null) {
                // Runs on success and on failure alike, after the bytes have already been read and
                // encoded.
                file.delete();
            }
        }
    }

    /**
     * Falls back to the URI's last path segment when there is no cursor, no first row or a null
     * name.
     */
    private String displayName(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private static Map<String, Object> picked(String name, String mime, byte[] data) {
        // A null mime becomes application/octet-stream, while a null name stays null.
        return MapUtil.mapOf(new KeyValue[]{
            new KeyValue("name", name),
            new KeyValue("mime", mime != null ? mime : "application/octet-stream"),
            new KeyValue("data", Base64.encodeToString(data, Base64.NO_WRAP))});
    }
}
