package com.fenvidex.phone2crm.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.FileHelper;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the call audio when call recording is on: starts when the phone goes off hook and stops
 * when it is idle again. The finished file waits in a static field until Phone2CrmService takes
 * it for the call event with getAndClearAudioFile().
 */
public class CallsReceiver extends BroadcastReceiver {

    private static final String TAG = "CallsReceiver";

    // A receiver object lives for one broadcast only, so the recording state is static.
    private static MediaRecorder recorder = null;
    private static File recordingFile = null;
    private static File audioFile = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d(TAG, "state: " + state);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (recorder == null && Prefs.getPrefsPtr() != null && Prefs.getPrefsPtr().isRecordCall()
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            stopRecording();
        }
    }

    private static synchronized void startRecording() {
        File dir = new File(FileHelper.getFilePath() + "/RecordedCalls");
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gp");
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
            recorder = mr;
            recordingFile = file;
            Log.d(TAG, "recording " + file.getPath());
        } catch (Exception e) {
            Log.e(TAG, "startRecording E: " + e.getMessage());
            mr.release();
            file.delete();
        }
    }

    private static synchronized void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            audioFile = recordingFile;
            Log.d(TAG, "recorded " + audioFile.getPath());
        } catch (Exception e) {
            // stop() throws when nothing was recorded; the file is then useless.
            Log.e(TAG, "stopRecording E: " + e.getMessage());
            recordingFile.delete();
        } finally {
            recorder.release();
            recorder = null;
            recordingFile = null;
        }
    }

    /** The last finished recording, or null; it is handed out once. */
    public static synchronized File getAndClearAudioFile() {
        File file = audioFile;
        audioFile = null;
        return file;
    }
}
