/*
 * Robolectric tests for the settings screen inside MainActivity, for turning call recording on
 * behind a legal notice and the RECORD_AUDIO permission, and for the path a recorded call takes to
 * Drive or FTP with its link in the CRM note. The helpers build on each other: call() sends the
 * phone states, recordedCallEnds adds the call-log broadcast, and recordedCallThroughQueue reads
 * the queued row, writes audio at its recording path and runs the queue. The fields hold whatever
 * a test started, such as the activity, view root, CRM server, service and FTP server. tearDown
 * stops only those, then clears the billing purchases and the drive.standin.dir property that
 * startService set.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.activity.CloudConfigureActivity;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.CallsReceiver;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.standin.DriveStandInTransport;
import com.fenvidex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, call recording, and a recorded call's upload to Drive or FTP with its link in the call's note. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * The tests write these bytes into the recording file and later compare the uploaded Drive or
     * FTP copy with them byte for byte, so content and not just a file name is checked.
     */
    private static final byte[] AUDIO = "#!AMR\n voice".getBytes();
    private Application app;
    private Prefs prefs;
    private MainActivity main;
    private View root;
    private StandInServer server;
    /**
     * service, server and ftp stay null unless a test starts them, which is why tearDown checks
     * each for null.
     */
    private ServiceController<Phone2CrmService> service;
    private FakeFtpServer ftp;

    @Before
    public void setUp() {
        app = app();
        prefs = Prefs.getPrefsPtr();
        onboarded();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
        if (ftp != null) ftp.stop();
        BillingClient.clearPurchasesForTest();
        // Cleared so a later test in the same JVM does not reuse an earlier test's temporary Drive
        // folder.
        System.clearProperty("drive.standin.dir");
    }

    /** The phone goes off hook, then idle. */
    private void call() {
        // OFFHOOK comes before IDLE, so each call() is one whole call from start to end, and
        // idle() runs after each broadcast before the next one is sent.
        for (String state : new String[]{EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
            idle();
        }
    }

    private void openSettings() {
        // main is built once and reused, so a second openSettings navigates again in the same
        // activity and the settings screen reads the stored values anew.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(R.id.nav_configuration);
        idle();
        // root is taken again after every navigation because the new settings screen has new
        // views. The old root would point at views no longer shown.
        root = main.findViewById(R.id.record_call_cb).getRootView();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * The latest dialog is used, and android.R.id.button1 is the positive AlertDialog button and
     * button2 the negative one.
     */
    private static void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    /**
     * The spaces around the number keep "4" from matching "14" or "40". The full text is the
     * failure message.
     */
    private void assertSize(String kb) {
        String size = ((TextView) root.findViewById(R.id.voice_size_tv)).getText().toString();
        assertTrue(size, size.contains(" " + kb + " "));
    }

    @Test
    public void settingsCardsPersistAndSteerRecordingsFolder() throws Exception {
        openSettings();
        // The choices are stored; the account type only shows for auto-save.
        click(R.id.save_automatically_rb);
        // 3 is the stored rule for auto-save, the same value startService later passes to
        // saveRules.
        assertEquals(3, prefs.getPrefsIntByKey("rule"));
        click(R.id.account_type_rb);
        assertEquals(2, prefs.getPrefsIntByKey("accountKey"));
        click(R.id.ignore_personal_rules_cb);
        click(R.id.do_not_save_rb);
        // Choosing not to save hides the account type group that auto-save showed.
        assertEquals(View.GONE, root.findViewById(R.id.account_type_rb_group).getVisibility());

        // 5,000 bytes of recordings show as 4 KB; the screen comes back with the stored rules.
        File dir = new File(FileHelper.getFilePath() + "/RecordedCalls");
        // 5000 / 1024 is about 4.88, and the screen shows 4, so the size is rounded down to whole
        // kilobytes.
        Files.write(new File(dir, "a.3gp").toPath(), new byte[5000]);
        // Reopening makes the screen measure the folder again and reload the checkboxes from
        // prefs.
        openSettings();
        assertSize("4");
        assertTrue(checked(R.id.ignore_personal_rules_cb) && checked(R.id.do_not_save_rb));
        // GlobalRule is the stored value behind the ignore-personal-rules checkbox.
        assertTrue(prefs.getPrefsBoolByKey("GlobalRule", false));

        // The SD card is another folder, empty here.
        click(R.id.save_to_sd_rb);
        // The SD choice stores false for getSaveFolder and points the size at a different, empty
        // folder. Main memory brings back the 4 KB file.
        assertFalse(prefs.getSaveFolder());
        assertSize("0");
        click(R.id.save_to_main_memory_rb);
        assertSize("4");

        // Clear, after a question.
        click(R.id.clear_voice_space_btn);
        // The button alone only asks, so the file is still there until the positive answer.
        assertEquals(1, dir.list().length);
        clickDialog(android.R.id.button1);
        assertEquals(0, dir.list().length);
        assertSize("0");

        assertTrue(checked(R.id.delete_record_after_upload_cb));
        click(R.id.delete_record_after_upload_cb);
        assertFalse(prefs.getDeleteAfterUpload());

        // A recordings folder that cannot be made shows as empty.
        File files = app.getFilesDir();
        // The files folder is moved away and a plain file takes its name, so RecordedCalls cannot
        // be made under it. The screen then shows 0 instead of failing.
        assertTrue(files.renameTo(new File(files.getPath() + ".old")) && files.createNewFile());
        openSettings();
        assertSize("0");

        click(R.id.youtube_btn);
        assertEquals("https://youtu.be/LNDySmLm-yo", shadowOf(main).getNextStartedActivity().getDataString());
        click(R.id.destination_configure_btn);
        assertEquals(CloudConfigureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The system answers the activity's last permission request as the user chose. */
    private void answer(boolean grant) throws Exception {
        // Answers the last request only, so a test must call this after the request it means to
        // answer.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // Only a grant changes the app's permission state. A denial leaves later permission checks
        // returning denied.
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The private Activity dispatcher is called by reflection with the platform's extra names,
        // so the activity's own result path runs as it would after a real system dialog.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(main, req.requestCode, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    @Test
    public void recordingNeedsLegalConfirmationAndAudioPermission() throws Exception {
        openSettings();
        // The start-up request is answered first, and atStart is kept so the cancel case can prove
        // that no new request followed.
        answer(false); // the permissions asked on start
        ShadowActivity.PermissionsRequest atStart = shadowOf(main).getLastRequestedPermission();

        // Cancel on the legal notice unchecks the box and asks for nothing.
        click(R.id.record_call_cb);
        String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(msg, msg.contains("restricted by law"));
        clickDialog(android.R.id.button2);
        assertFalse(checked(R.id.record_call_cb));
        // assertSame on the same request object shows that Cancel asked for nothing.
        assertSame(atStart, shadowOf(main).getLastRequestedPermission());

        // Confirmed, then RECORD_AUDIO denied: unchecked, with a message.
        click(R.id.record_call_cb);
        clickDialog(android.R.id.button1);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answer(false);
        assertFalse(checked(R.id.record_call_cb) || prefs.isRecordCall());
        assertEquals("Permission android.permission.RECORD_AUDIO was denied", ShadowToast.getTextOfLatestToast());

        // No notice once confirmed; a grant turns recording on for CallsReceiver.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.record_call_cb);
        assertSame(before, ShadowDialog.getLatestDialog());
        answer(true);
        assertTrue(checked(R.id.record_call_cb) && prefs.isRecordCall());
        call();
        // getAndClearAudioFile also clears the stored path, so each later null check sees only the
        // call just made.
        assertEquals(FileHelper.getFilePath() + "/RecordedCalls", CallsReceiver.getAndClearAudioFile().getParent());

        // Not recorded once the permission is revoked, nor when the box is unticked.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call();
        assertNull(CallsReceiver.getAndClearAudioFile());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.record_call_cb);
        assertFalse(prefs.isRecordCall());
        call();
        assertNull(CallsReceiver.getAndClearAudioFile());
    }

    /** Logged in to Pipedrive, subscribed, auto-save and recording on, the service running. */
    private void startService() throws Exception {
        // Each test gets its own temporary Drive storage folder, set before the service is built.
        System.setProperty("drive.standin.dir", Files.createTempDirectory("drive").toString());
        server = startServer("tok");
        logIn(server, "tok");
        subscribe();
        // 3 turns on auto-save, as chosen by the save_automatically button in the settings test.
        prefs.saveRules(3);
        prefs.setRecordCall(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(Phone2CrmService.class).create();
    }

    /**
     * ftpSettings fills IP, port, login, password and folder in that order, and fields without a
     * value are left as they are. Drive tests pass none.
     */
    private void saveCloud(boolean useFtp, String... ftpSettings) {
        CloudConfigureActivity a = Robolectric.buildActivity(CloudConfigureActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.cloud_account_et)).setText("ann@example.com");
        ((CompoundButton) a.findViewById(R.id.cloud_ftp_cb)).setChecked(useFtp);
        int[] ids = {R.id.cloud_ftp_ip_et, R.id.cloud_ftp_port_et, R.id.cloud_ftp_login_et,
                R.id.cloud_ftp_password_et, R.id.cloud_ftp_folder_et};
        for (int i = 0; i < ftpSettings.length; i++) ((EditText) a.findViewById(ids[i])).setText(ftpSettings[i]);
        a.findViewById(R.id.cloud_save_btn).performClick();
    }

    /** A recorded call ends and the call log reports it. */
    private void recordedCallEnds() {
        call();
        // The call-log broadcast names call 42, a 65-second call of type 2, to the number given.
        app.sendBroadcast(new Intent("com.fenvidex.phone2crm.multi.action").putExtra("callHistoryId", 42L)
                .putExtra("phoneNumber", "+15551234").putExtra("date", System.currentTimeMillis())
                .putExtra("duration", 65L).putExtra("type", 2));
        idle();
    }

    /** The recording (Robolectric's MediaRecorder writes no bytes; these stand for the recorded audio). */
    private static File recording(String path) throws Exception {
        File rec = new File(path);
        // The path must lie in the main-memory RecordedCalls folder before the test writes audio
        // there.
        assertEquals(FileHelper.getFilePath() + "/RecordedCalls", rec.getParent());
        Files.write(rec.toPath(), AUDIO);
        return rec;
    }

    /** A recorded call ends, is auto-saved, and the queue runs until it is empty. */
    private File recordedCallThroughQueue() throws Exception {
        recordedCallEnds();
        // The row is read before runQueue because a drained queue leaves the records table empty.
        // Its destination JSON names the recording file.
        String row = DBManager.getSingleRow(null, "select destination from records", 1)[0];
        File rec = recording(new JSONObject(row).getString("voice_record_filename"));
        runQueue();
        // A count of 0 shows the queue ran until empty, and one activity on the server shows the
        // call was saved once.
        assertEquals("0", DBManager.getSingleRow(null, "select count(*) from records", 1)[0]);
        assertEquals(1, server.activities().size());
        return rec;
    }

    /** The recording is in the app's Drive folder, shared, its link in the call's note, the local file gone. */
    private void assertInDriveAndNote(File rec) throws Exception {
        // The app folder and the upload are found by name. If either is missing, upload stays null
        // and the test fails at the parent check.
        String folder = null;
        com.google.api.services.drive.model.File upload = null;
        for (com.google.api.services.drive.model.File f : DriveStandInTransport.listFiles()) {
            if (f.getName().equals("CallTracker")) folder = f.getId();
            if (f.getName().equals(rec.getName())) upload = f;
        }
        assertEquals(folder, upload.getParents().get(0));
        assertEquals("anyone", upload.getPermissions().get(0).getType());
        // The stored Drive copy is the file in storageDir named by the upload's id.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(DriveStandInTransport.storageDir(), upload.getId()).toPath()));
        String note = server.activities().get(0).optString("note");
        assertTrue(note, note.contains("https://drive.google.com/open?id=" + upload.getId()));
        assertFalse(rec.exists()); // delete after upload is on by default
    }

    @Test
    public void callSavedByHandFromTheCallScreenTakesItsRecordingToDrive() throws Exception {
        startService();
        saveCloud(false);
        // Rule 0 replaces startService's auto-save, so the call is not queued on its own. Instead
        // the app opens CreateCallLogActivity with the recording path in its intent.
        prefs.saveRules(0);
        recordedCallEnds();
        Intent open = shadowOf(app).getNextStartedActivity();
        File rec = recording(open.getStringExtra("voice_record_filename"));
        Activity screen = Robolectric.buildActivity(CreateCallLogActivity.class, open).setup().get();
        // The screen's search must finish before typing, or the form may still change under the
        // test.
        waitFor(() -> screen.findViewById(R.id.ccl_search_pb).getVisibility() == View.GONE);
        type(screen, R.id.ccl_new_name_et, "Ann Lee");
        screen.findViewById(R.id.ccl_save_btn).performClick();
        runQueue();
        assertEquals(1, server.activities().size());
        assertInDriveAndNote(rec);
    }

    @Test
    public void recordedCallGoesToFtpWhenChosenAndKeepsTheFile() throws Exception {
        startService();
        ftp = new FakeFtpServer();
        // Port 0 lets the FTP server take a free port, read back only after start.
        ftp.setServerControlPort(0);
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        // The account's home folder must exist in the file system before the login can use it.
        fs.add(new DirectoryEntry("/home/ann"));
        ftp.setFileSystem(fs);
        ftp.addUserAccount(new UserAccount("ann", "secret", "/home/ann"));
        ftp.start();
        String port = "" + ftp.getServerControlPort();
        saveCloud(true, "localhost", port, "ann", "secret", "calls/2024");
        // With delete-after-upload off, the local recording must still exist after the upload.
        prefs.setDeleteAfterUpload(false);
        File rec = recordedCallThroughQueue();

        // The folder set in saveCloud is relative to the FTP home folder, and the uploaded entry
        // is read back as a FileEntry.
        FileEntry stored = (FileEntry) fs.getEntry("/home/ann/calls/2024/" + rec.getName());
        assertArrayEquals(AUDIO, stored.createInputStream().readAllBytes());
        String note = server.activities().get(0).optString("note");
        assertTrue(note, note.contains("ftp://localhost:" + port + "/calls/2024/" + rec.getName()));
        // An empty Drive listing shows the FTP choice sent the recording nowhere else.
        assertTrue(DriveStandInTransport.listFiles().isEmpty());
        assertTrue(rec.exists());
    }
}
