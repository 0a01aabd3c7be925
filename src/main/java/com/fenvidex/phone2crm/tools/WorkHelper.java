/*
 * Holds one application-wide helper instance, reachable through a static pointer that the
 * constructor sets, plus two tools: a background upload of a local file to the backend and a
 * two-button modal dialog. The upload reads the whole file into memory, builds a URL-encoded query
 * from bucket, folder and file name, and posts the bytes through Utils.postToBackend. Results and
 * errors only reach the log. The pointer is null until the constructor has run once, and each new
 * instance replaces it.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Created once by the application; getWorkHelperPtr() returns that instance.
 */
public class WorkHelper {
    private static final String TAG = "WorkHelper";
    /**
     * Written by every constructor call, so getWorkHelperPtr returns the most recently created
     * instance, or null before any exists.
     */
    private static WorkHelper workHelperPtr;

    public WorkHelper(Context context) {
        workHelperPtr = this;
    }

    public static WorkHelper getWorkHelperPtr() {
        return workHelperPtr;
    }

    /**
     * Uploads the file to the backend's /api/upload (bucket, sub directory, file name) on a
     * background thread. The last argument is not used.
     */
    public void doAmazonTransfer(Context context, final String bucket, final String subDir, final String filePath, Object listener) {
        // Only the application context is captured by the thread, so an activity passed in as
        // context is not held for the length of the upload.
        final Context appContext = context.getApplicationContext();
        // A fresh thread per call. Nothing waits for it or reports back to the caller, and
        // parallel calls run independently.
        new Thread(() -> {
            try {
                File file = new File(filePath);
                byte[] body;
                InputStream in = new FileInputStream(file);
                try {
                    // The whole file is held in memory as one byte array, so its size is bounded
                    // by the available heap.
                    body = Utils.readAll(in);
                } finally {
                    // Closed in finally so the stream is released even when reading throws.
                    in.close();
                }
                // Each value is percent-encoded as UTF-8; for example a file name with a space,
                // "call log.zip", goes into the query as "call+log.zip".
                String path = "/api/upload?bucket=" + URLEncoder.encode(bucket, "UTF-8")
                        + "&dir=" + URLEncoder.encode(subDir, "UTF-8")
                        + "&name=" + URLEncoder.encode(file.getName(), "UTF-8");
                String[] res = Utils.postToBackend(appContext, path, "application/octet-stream", body);
                // The backend's answer is logged as its first two elements side by side, or as "no
                // answer" when postToBackend returns null.
                Log.d(TAG, "doAmazonTransfer " + file.getName() + ": " + (res == null ? "no answer" : res[0] + " " + res[1]));
            } catch (Exception e) {
                // Any failure, including a missing file, ends here and is only logged; the caller
                // never learns of it.
                Log.e(TAG, "doAmazonTransfer E: " + e.getMessage());
            }
        }).start();
    }

    /**
     * A dialog with two buttons; each calls its callback (with a null view) when not null.
     */
    public static void showDlg3(Activity activity, String title, String message,
                                String btn1Text, final View.OnClickListener onBtn1,
                                String btn2Text, final View.OnClickListener onBtn2,
                                Object p1, Object p2, Object p3) {
        // Built with setCancelable(false), so back or an outside tap cannot close it and the user
        // must pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btn1Text, (dialog, which) -> {
                    // AlertDialog dismisses itself after a button press, so the dialog closes
                    // whether or not a callback was given.
                    if (onBtn1 != null) onBtn1.onClick(null);
                })
                .setNegativeButton(btn2Text, (dialog, which) -> {
                    if (onBtn2 != null) onBtn2.onClick(null);
                })
                .show();
    }
}
