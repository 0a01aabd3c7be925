/*
 * Robolectric tests of what happens when the app process starts again. The logger writes to one
 * file per day under the log storage path, and start-up deletes log files past an age limit along
 * with leftover archive files. An install carried over from an older version has its corporate key
 * settings moved to new keys exactly once. TestSupport supplies the shared preferences and a
 * simulated app start.
 */
package com.fenvidex.phone2crm;

import android.content.SharedPreferences;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Daily log files, old ones cleared at start; legacy settings migrated on upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AppRestartTest {

    private final SharedPreferences prefs = TestSupport.prefs();

    /**
     * Creates a file in the log folder and backdates its modification time by daysOld whole days.
     * The 24L makes the product a long, so the millisecond value does not overflow int.
     */
    private static File logFile(String name, int daysOld) throws Exception {
        File f = new File(Log.PREF_STORAGE_PATH + Log.STORAGE_PATH, name);
        Files.write(f.toPath(), "old".getBytes());
        f.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
        return f;
    }

    @Test
    public void logsGoToDailyFilesAndOldOnesAreClearedAtStart() throws Exception {
        Log.d("AppRestartTest", "hello");
        File today = new File(Log.PREF_STORAGE_PATH + Log.STORAGE_PATH, Log.getDate() + ".log");
        // Each entry is a bracketed prefix, then the level letter, a colon, the tag, "->" and the
        // message, ending with a newline.
        assertTrue(new String(Files.readAllBytes(today.toPath()), "UTF-8").contains("] d:AppRestartTest->hello\n"));

        // Ages of 60 and 10 days fall on either side of the limit that start-up applies. The
        // archive is created today yet is still deleted, so its removal does not depend on age.
        File old = logFile("2020_01_01.log", 60);
        File recent = logFile("2020_03_01.log", 10);
        File archive = logFile("pipedrive_.154_m.zip.doc", 0);
        TestSupport.startApp();
        assertFalse(old.exists());
        assertFalse(archive.exists());
        assertTrue(recent.exists() && today.exists());
    }

    @Test
    public void upgradedInstallMigratesTheOldCorporateKeyOnce() throws Exception {
        // An install from before: policy accepted, first open not yet recorded, old key names.
        prefs.edit().putBoolean("showPrivacyPolicyActivity", false).remove("firstOpenApp")
                .putString("prefscorporatekey", "OLD-KEY").putBoolean("allowUnexpectedUseCorporateKey", true).commit();
        TestSupport.startApp();
        // After migration the key sits under "ckct", the corporate flag is honoured, the old names
        // are gone and firstOpenApp is false. That last value keeps later starts from migrating
        // again.
        assertEquals("OLD-KEY", prefs.getString("ckct", ""));
        assertTrue(Utils.isAllowUseCorporatePlan());
        assertFalse(prefs.contains("prefscorporatekey") || prefs.contains("allowUnexpectedUseCorporateKey"));
        assertFalse(prefs.getBoolean("firstOpenApp", true));

        // Later starts leave the settings alone.
        prefs.edit().putString("prefscorporatekey", "OTHER").commit();
        // With firstOpenApp now false, a new value under the old key name is neither copied nor
        // removed.
        TestSupport.startApp();
        assertEquals("OLD-KEY", prefs.getString("ckct", ""));
        assertEquals("OTHER", prefs.getString("prefscorporatekey", ""));
    }
}
