/*
 * Handles voice dictation, file picking and the rest timer, answering callers through
 * ResultCallback objects. A microphone permission result leads into startRecording. Picker results
 * go to a UriResultTask on a new thread. updateRestTimer stores a timer timestamp in the
 * "renratro-rest" preferences shared with RestTimerService, then either starts that service or tears
 * down its alarm, notifications and volume change. pendingPermissionResult and pendingResult each
 * hold at most one waiting caller and are cleared before being answered.
 */
package ru.renratro.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.DocumentPreview;
import unnamed.NativeCallHandler;
import unnamed.NotificationHelper;
import unnamed.RestTimerHelper;
import unnamed.ResultCallback;
import unnamed.UriResultTask;

public final class MainActivity extends BaseActivity {
    public static final int INIT_MARKER = 0;
    public static final int PERMISSION_REQUEST_CODE = 51;
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 52;
    public static final int FILE_PICKER_REQUEST_CODE = 41;
    public static final int TARGETED_FILE_PICKER_REQUEST_CODE = 42;
    public static final String CHANNEL = "ru.renratro.app/native";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ResultCallback pendingPermissionResult;
    public ResultCallback pendingResult;
    public File recordingFile;
    public MediaRecorder recorder;
    public File pickedFile;
    public DocumentPreview documentPreview;

    /**
     * Records microphone audio into a new temp file in the cache directory as AAC in MPEG-4 at 64
     * kbps and 16 kHz, stopping on its own at 90 s or 1,200,000 bytes. The recorder field is
     * assigned only after start succeeds, and a failure deletes the file and reports
     * recording_failed.
     */
    public void startRecording(ResultCallback result) {
        MediaRecorder nextRecorder = null;
        try {
            recordingFile = File.createTempFile("voice-", ".m4a", getCacheDir());
            nextRecorder = new MediaRecorder();
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            nextRecorder.setAudioEncodingBitRate(64_000);
            nextRecorder.setAudioSamplingRate(16_000);
            nextRecorder.setMaxDuration(90_000);
            nextRecorder.setMaxFileSize(1_200_000L);
            nextRecorder.setOutputFile(recordingFile.getAbsolutePath());
            nextRecorder.prepare();
            nextRecorder.start();
            recorder = nextRecorder;
            result.success(null);
        } catch (Exception error) {
            if (nextRecorder != null) {
                nextRecorder.release();
            }
            recorder = null;
            if (recordingFile != null) {
                recordingFile.delete();
            }
            result.error("recording_failed", "Не удалось включить микрофон", null);
        }
    }

    /**
     * RestTimerService reads the "end" extra only for action "rest" and the "start" extra only for
     * action "timed", so action and key must arrive as one of those pairs for the value to take
     * effect.
     */
    public void updateRestTimer(String action, String key, Long value) {
        SharedPreferences preferences = getSharedPreferences("renratro-rest", Context.MODE_PRIVATE);
        // A value counts only if it is positive and, for "end", still in the future. For example,
        // end = now + 60,000 is stored and sent, while a past end, zero or null removes the key
        // and sends 0.
        boolean hasValid = value != null && value > 0
            && (!key.equals("end") || value > System.currentTimeMillis());
        SharedPreferences.Editor editor = preferences.edit();
        if (hasValid) {
            editor.putLong(key, value);
        } else {
            editor.remove(key);
        }
        // commit writes synchronously, so the hasTimer check below already sees this change.
        editor.commit();
        Intent intent = new Intent(this, RestTimerService.class)
            .setAction(action)
            .putExtra(key, hasValid ? value : 0L);
        // Either stored timestamp keeps the service running; with both gone, the alarm, service,
        // both notifications and the raised alarm volume are cleaned up here instead.
        boolean hasTimer = preferences.getLong("end", 0) > 0
            || preferences.getLong("start", 0) > 0;
        if (!hasTimer) {
            RestTimerHelper.cancelDeadlineAlarm(this);
            stopService(intent);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.cancel(RestTimerService.REST_NOTIFICATION_ID);
            manager.cancel(RestTimerService.TIMED_NOTIFICATION_ID);
            RestTimerHelper.restoreAlarmVolume(this);
            return;
        }
        // The notification permission request does not block: the service is started either way,
        // and onRequestPermissionsResult ignores this request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                new String[]{"android.permission.POST_NOTIFICATIONS"},
                NOTIFICATION_PERMISSION_REQUEST_CODE
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startTimerService(this, intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a result that arrives when no caller is waiting, are ignored.
        if ((requestCode != FILE_PICKER_REQUEST_CODE
            && requestCode != TARGETED_FILE_PICKER_REQUEST_CODE)
            || pendingResult == null) {
            return;
        }

        ResultCallback result = pendingResult;
        // Cleared before replying so a repeated result cannot complete the same callback twice.
        pendingResult = null;
        // A cancelled picker deletes any prepared pickedFile and answers null, not an error.
        if (resultCode != Activity.RESULT_OK) {
            if (pickedFile != null) {
                pickedFile.delete();
            }
            pickedFile = null;
            result.success(null);
            return;
        }

        // Even on RESULT_OK the URI may be null; UriResultTask receives it as is, off the main
        // thread.
        Uri uri = data == null ? null : data.getData();
        new Thread(new UriResultTask(
            this,
            uri,
            requestCode,
            result
        )).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger.setMethodCallHandler(CHANNEL, new NativeCallHandler(this));
        // Devices whose smallest width is under 600 dp are locked to portrait; wider screens keep
        // rotation.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        if (documentPreview != null) {
            Dialog dialog = (Dialog) documentPreview.dialog;
            if (dialog != null) dialog.dismiss();
            else documentPreview.release();
        }
        executor.shutdown();
        if (recorder != null) {
            recorder.release();
        }
        if (recordingFile != null) {
            recordingFile.delete();
        }
        // Drops pending main-thread callbacks so none run against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled here.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        ResultCallback result = pendingPermissionResult;
        pendingPermissionResult = null;
        if (result == null) {
            return;
        }
        // An empty grantResults array, which comes from an interrupted request, counts as a
        // denial.
        if (grantResults.length != 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording(result);
        } else {
            result.error("microphone_denied", "Разреши доступ к микрофону для диктовки", null);
        }
    }
}
