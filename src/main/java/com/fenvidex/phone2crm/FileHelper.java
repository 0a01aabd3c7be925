/*
 * Resolves the app's storage root from the save-folder preference and clears the call recordings
 * kept in a subfolder beneath it.
 */
package com.fenvidex.phone2crm;

import android.content.Context;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.io.File;

/**
 * Where the app keeps its files. Call recordings live in getFilePath() + "/RecordedCalls".
 */
public class FileHelper {

    private static final String TAG = "FileHelper";
    private static final String RECORDS_DIR = "/RecordedCalls";

    /**
     * The app's files directory in main memory, or its external files directory when the
     * save-folder setting chooses the SD card (main memory when no external storage is mounted).
     */
    public static String getFilePath() {
        Context context = Phone2CrmApplication.getAppContext();
        File dir = null;
        // A false getSaveFolder() selects external storage; true skips straight to internal
        // memory.
        if (!Prefs.getPrefsPtr().getSaveFolder())
            dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // memory is the fallback.
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }

    /**
     * Deletes the call recordings (the files in getFilePath() + "/RecordedCalls").
     */
    public static void deleteAllRecords(Context context) {
        File[] files = new File(getFilePath() + RECORDS_DIR).listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, so there is
        // nothing to delete.
        if (files == null)
            return;
        int count = 0;
        for (File file : files) {
            // Subfolders are skipped, and files that fail to delete are not counted.
            if (file.isFile() && file.delete())
                count++;
        }
        Log.d(TAG, "deleteAllRecords deleted: " + count);
    }
}
