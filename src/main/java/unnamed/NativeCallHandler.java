/*
 * Routes named calls from the UI layer to Android features: links, voice recording, photo and
 * document pickers, alarm and notification state, reminders, rest timers, document preview,
 * printing, screen wake and a transfer service. Most branches answer their CallResult directly.
 * When startVoice lacks permission, or a picker is launched, the result is stored on the activity
 * (pendingPermissionResult or pendingResult) and answered later by the activity. State shared
 * across calls lives in MainActivity fields: recorder, recordingFile, pickedFile, documentPreview
 * and the pending results. The same class also handles key event replies; there, target is another
 * handler whose own target receives the handled flag.
 */
package unnamed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renratro.app.CoachTransferService;
import ru.renratro.app.MainActivity;

/**
 * Dispatcher for the app's native platform channel calls, and reply handler
 * for key event messages.
 */
public final class NativeCallHandler implements ChannelCallHandler, ReplyHandler {
    // MainActivity for channel calls; another NativeCallHandler for key event replies
    public final Object target;

    /**
     * The cast of target happens before the try block. A target of the wrong type is therefore
     * thrown to the caller instead of being reported as device_unavailable.
     */
    public NativeCallHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(ChannelCall call, CallResult result) {
        // Any failure is reported to the caller as "device_unavailable".
        MainActivity t = (MainActivity) this.target;
        String method = call.method;
        try {
            // A switch on a null method name throws NullPointerException inside the try block, so
            // the caller gets device_unavailable.
            switch (method) {
                case "openUrl":
                    {
                        Uri url = Uri.parse((String) call.argument("url"));
                        // only web links may be opened
                        if (!(Util.equal(url.getScheme(), "https")
                                || Util.equal(url.getScheme(), "http"))) {
                            // This is caught below, so any non-web link, such as a file or mail
                            // link, answers device_unavailable.
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        t.startActivity(new Intent(Intent.ACTION_VIEW, url));
                        result.success(null);
                    }
                    break;
                case "startVoice":
                    // This refuses a new recording while one is running, and also while an earlier
                    // permission request is still waiting for its answer.
                    if (t.recorder == null && t.pendingPermissionResult == null) {
                        if (t.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // The result is held rather than answered here.
                            t.pendingPermissionResult = result;
                            t.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                    MainActivity.PERMISSION_REQUEST_CODE);
                        } else {
                            // The result is passed on, so startRecording gives the answer.
                            t.startRecording(result);
                        }
                    } else {
                        result.error("busy", "Запись уже идёт", null);
                    }
                    break;
                case "stopVoice":
                    {
                        // The fields are cleared before stop runs. If stop throws, the activity is
                        // still left free for a new recording.
                        MediaRecorder r = t.recorder;
                        t.recorder = null;
                        if (r == null) {
                            result.success(null);
                            break;
                        }
                        File f = t.recordingFile;
                        t.recordingFile = null;
                        byte[] data = null;
                        try {
                            // stop can throw. The finally block then still releases the recorder
                            // and deletes the file, and the outer catch answers
                            // device_unavailable.
                            r.stop();
                            // The file is read only after stop returns, when the recorder has
                            // finished writing it.
                            if (f != null) data = Util.readBytes(f);
                        } finally {
                            r.release();
                            if (f != null) f.delete();
                        }
                        // A cancelled recording is still stopped, released and deleted above; only
                        // the audio is discarded.
                        if (Util.equal(call.argument("cancel"), true) || data == null) {
                            result.success(null);
                        } else {
                            // NO_WRAP sends the audio as one line with no line breaks.
                            result.success(MapUtil.mapOf(new KeyValue[]{
                                    new KeyValue("mime", "audio/mp4"),
                                    new KeyValue("data", Base64.encodeToString(data, Base64.NO_WRAP))}));
                        }
                    }
                    break;
                case "photo":
                case "document":
                    // Photo and document share one pendingResult, so only one picker of either
                    // kind can be open at a time.
                    if (t.pendingResult != null) {
                        result.error("busy", "Выбор файла уже открыт", null);
                    } else {
                        // This is stored before any launch step that can throw. The catch below
                        // can then clear it and stop the picker staying marked busy.
                        t.pendingResult = result;
                        if (method.equals("document")) {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            i.setType("*/*");
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf",
                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                    "text/plain"});
                            // Document picks use a different request-code constant from photo
                            // picks.
                            t.startActivityForResult(i, MainActivity.TARGETED_FILE_PICKER_REQUEST_CODE);
                        } else if (Util.equal(call.argument("camera"), true)) {
                            // The temp file in the cache directory is kept on the activity, so its
                            // result handler knows where the camera wrote the image.
                            t.pickedFile = File.createTempFile("photo-", ".jpg", t.getCacheDir());
                            // getUriForFile needs a FileProvider registered under this authority.
                            // Without one it throws, and the call answers device_unavailable.
                            Uri uri = FileProvider.getUriForFile(t, t.getPackageName() + ".files", t.pickedFile);
                            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // The grant flags let the camera app write into the app's own file
                            // URI.
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            t.startActivityForResult(i, MainActivity.FILE_PICKER_REQUEST_CODE);
                        } else {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            i.setType("image/*");
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            t.startActivityForResult(i, MainActivity.FILE_PICKER_REQUEST_CODE);
                        }
                    }
                    break;
                case "timerSettings": {
                    // Exact alarms are always allowed below API 31.
                    // With "ask", the first missing permission or setting is requested.
                    AlarmManager am = t.getSystemService(AlarmManager.class);
                    int sdk = Build.VERSION.SDK_INT;
                    // For example, on API 30 exact is true without asking AlarmManager, while on
                    // API 33 it is whatever canScheduleExactAlarms returns.
                    boolean exact = sdk < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
                    if (Util.equal(call.argument("ask"), true)) {
                        if (sdk >= Build.VERSION_CODES.TIRAMISU && t.checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The same request code that the reminders call uses for this
                            // permission.
                            t.requestPermissions(new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS},
                                    MainActivity.NOTIFICATION_PERMISSION_REQUEST_CODE);
                        } else if (!exact && sdk >= Build.VERSION_CODES.S) {
                            // This is reached only when notifications are already allowed (or not
                            // needed) but exact alarms are refused.
                            t.startActivity(new Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + t.getPackageName())));
                        } else {
                            // With nothing missing, "ask" opens the app's notification settings
                            // instead.
                            t.startActivity(new Intent(
                                    Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE,
                                            t.getPackageName()));
                        }
                    }
                    // The answer is built at once, so it reflects the state before the user acts
                    // on any prompt opened above. alarmVolumeFloor is the fixed value 60.
                    result.success(MapUtil.mapOf(new KeyValue[]{
                            new KeyValue("exact", exact),
                            new KeyValue("notifications",
                                    t.getSystemService(NotificationManager.class)
                                            .areNotificationsEnabled()),
                            new KeyValue("alarmVolumeFloor", 60),
                            new KeyValue("unrestrictedBattery",
                                    t.getSystemService(PowerManager.class)
                                            .isIgnoringBatteryOptimizations(t.getPackageName()))}));
                } break;
                case "reminders":
                    {
                        // A missing event list schedules nothing.
                        List records = (List) call.argument("events");
                        // The events are saved before any permission check, so reminders are
                        // stored even when the answer is false.
                        ReminderStore.save(t,
                                new JSONArray(records != null ? records : EmptyCollections.LIST));
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk < Build.VERSION_CODES.TIRAMISU) {
                            // < API 33: no POST_NOTIFICATIONS runtime permission
                            result.success(true);
                        } else if (t.checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED) {
                            result.success(true);
                        } else if (Util.equal(call.argument("ask"), true)) {
                            t.requestPermissions(new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS},
                                    MainActivity.NOTIFICATION_PERMISSION_REQUEST_CODE);
                            // The permission answer arrives later through the activity; this call
                            // still answers false.
                            result.success(false);
                        } else {
                            result.success(false);
                        }
                    }
                    break;
                case "rest":
                    {
                        Number end = (Number) call.argument("end");
                        // The channel may pass an Integer or a Long; longValue turns both into a
                        // Long, so an Integer 5 becomes Long 5. A missing end passes null through
                        // to updateRestTimer.
                        t.updateRestTimer("rest", "end", end != null ? Long.valueOf(end.longValue()) : null);
                        result.success(null);
                    }
                    break;
                case "timedExercise":
                    {
                        Number start = (Number) call.argument("start");
                        // This is the same path as rest, with the kind "timed" and the key
                        // "start".
                        t.updateRestTimer("timed", "start", start != null ? Long.valueOf(start.longValue()) : null);
                        result.success(null);
                    }
                    break;
                case "viewDocument":
                    {
                        DocumentPreview old = t.documentPreview;
                        // An earlier preview is closed first: by dismissing its dialog if it has
                        // one, otherwise by releasing it directly.
                        if (old != null) {
                            Dialog prev = (Dialog) old.dialog;
                            if (prev != null) prev.dismiss(); else old.release();
                        }

                        DocumentPreview preview = new DocumentPreview();
                        preview.activity = t;
                        // The preview is stored before showPreview, so the catch block can find it
                        // and close it.
                        t.documentPreview = preview;

                        try {
                            String fileName = (String) call.argument("name");
                            // Invalid Base64 makes decode throw IllegalArgumentException. That
                            // failure takes the same cleanup path as a failed preview.
                            byte[] fileData = Base64.decode((String) call.argument("data"), Base64.DEFAULT);
                            preview.showPreview(fileName, fileData);
                        } catch (Exception e) {
                            // close the preview that failed to open, then report the failure
                            DocumentPreview ref = t.documentPreview;
                            if (ref != null) {
                                Dialog prev = (Dialog) ref.dialog;
                                if (prev != null) prev.dismiss(); else ref.release();
                            }
                            // The exception is rethrown to the outer catch, which answers
                            // device_unavailable.
                            throw e;
                        }
                        result.success(null);
                    }
                    break;
                case "timerSound":
                    {
                        // The key "sound" defaults to true. A call without "enabled" only reads
                        // the current value.
                        SharedPreferences ps = t.getSharedPreferences("renratro-rest", Context.MODE_PRIVATE);
                        Boolean on = (Boolean) call.argument("enabled");
                        // apply writes in the background, but the following getBoolean already
                        // sees the new value.
                        if (on != null) ps.edit().putBoolean("sound", on).apply();
                        result.success(ps.getBoolean("sound", true));
                    }
                    break;
                case "coachTransfer":
                    {
                        Intent si = new Intent(t, CoachTransferService.class);
                        if (Util.equal(call.argument("active"), true)) {
                            // From API 26 the service is started as a foreground service; older
                            // versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Compat.startForegroundService(t, si); else t.startService(si);
                        } else {
                            t.stopService(si);
                        }
                        result.success(null);
                    }
                    break;
                case "timerBatterySettings":
                    // This only opens the system list and does not wait; the call answers null
                    // right away.
                    t.startActivity(new Intent(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    result.success(null);
                    break;
                case "keepAwake":
                    if (Util.equal(call.argument("enabled"), true)) {
                        // The flag is set on this activity's window, so the screen stays on only
                        // while that window is showing.
                        t.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        t.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    result.success(null);
                    break;
                case "print":
                    {
                        // The page is printed by the WebViewClient once it has loaded.
                        WebView view = new WebView(t);
                        // The WebView is never added to a layout. It exists only to load and print
                        // the page.
                        view.setWebViewClient(new PrintWebViewClient(t));
                        view.loadDataWithBaseURL(null, (String) call.argument("html"), "text/html", "utf-8", null);
                        // The call answers before loading or printing finishes, so print failures
                        // do not reach this result.
                        result.success(null);
                    }
                    break;
                default:
                    // Unknown method names answer notImplemented rather than an error.
                    result.notImplemented();
            }
        } catch (Exception e) {
            // Cleared only when this call's own picker failed to launch, so a failed launch does
            // not leave pickers stuck as busy and an open picker keeps its waiting caller.
            if (t.pendingResult == result) t.pendingResult = null;
            // Every failure in any branch gets this same code and message.
            result.error("device_unavailable",
                    "Не удалось открыть камеру, микрофон или файл. Проверь разрешения и повтори.",
                    null);
        }
    }

    @Override
    public void onMessage(Object json) {
        // The handler reached through target must itself hold a HandledCallback as its target;
        // this is two casts deep.
        NativeCallHandler owner = (NativeCallHandler) this.target;
        boolean handled = false;
        try {
            // A null message, or a missing or non-boolean "handled" field, leaves handled as
            // false. Either way the callback below is still called.
            if (json != null) handled = ((JSONObject) json).getBoolean("handled");
        } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
        }
        ((HandledCallback) owner.target).onHandled(handled);
    }
}
