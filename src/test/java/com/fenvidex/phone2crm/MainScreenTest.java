/*
 * Robolectric tests of MainActivity: each drawer item puts its screen in content_frame, some items
 * show only for an EU locale or with SMS logging on, and pressing back twice from the call list
 * leaves the app. They also cover the permission request on start, which refreshes the list and
 * has Phone2CrmService restart itself, and the support mail, which can upload a log zip and attach
 * it. openMain builds the activity and returns the drawer menu, tap triggers an item through that
 * menu, and shown returns the fragment now in content_frame.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.activity.*;
import com.fenvidex.phone2crm.fragments.*;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens, back twice to leave, permissions on start, support mail. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance per test, so each test reads the application again.
     */
    private final Application app = app();
    private MainActivity main;

    /**
     * performIdentifierAction runs the same handler as tapping the item in the drawer.
     */
    private Fragment tap(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return shown();
    }

    private Fragment shown() {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Menu openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper 100 ms lets the first frame prepare the menu before item
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // first frame: menu prepared
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    @Config(qualifiers = "de-rDE") // a phone in an EU country shows the data safety item
    public void everyDrawerItemOpensItsScreenAndBackTwiceLeaves() {
        // With logSMS stored as true, the SMS history item shows in the drawer.
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);
        Menu menu = openMain();
        assertTrue(menu.findItem(R.id.nav_sms_logs).isVisible());
        assertTrue(menu.findItem(R.id.nav_data_safety).isVisible());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Child 1 of the drawer layout is the drawer itself. Opening it refreshes the CRM status
        // title read next.
        drawer.openDrawer(drawer.getChildAt(1), false);
        assertEquals("CRM status: offline", menu.findItem(R.id.nav_crm_status).getTitle().toString());
        drawer.closeDrawer(drawer.getChildAt(1), false); // animations do not run here

        assertTrue(tap(R.id.nav_rules) instanceof RulesFragment);
        assertTrue(tap(R.id.nav_sms_logs) instanceof SmsHistoryFragment);
        assertTrue(tap(R.id.nav_configuration) instanceof SettingFragment);
        assertTrue(tap(R.id.nav_faq) instanceof FaqFragment);
        assertTrue(tap(R.id.nav_user_permissions) instanceof PermissionsFragment);
        assertTrue(tap(R.id.nav_support) instanceof SupportFragment);
        // Privacy policy from the menu: no acceptance, OK goes back to the call list.
        assertTrue(tap(R.id.nav_user_data) instanceof PrivacyPolicyFragment);
        // Opened from the menu, the policy screen hides its next button. OK only goes back.
        assertEquals(View.GONE, main.findViewById(R.id.policy_next_btn).getVisibility());
        main.findViewById(R.id.policy_ok_btn).performClick();
        // The data safety item shows the call list and opens a dialog with the data safety
        // message.
        assertTrue(tap(R.id.nav_data_safety) instanceof CallHistoryFragment);
        assertEquals(main.getString(R.string.data_safety_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(R.id.nav_buy);
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.nav_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        AboutActivity aboutAct = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 2.3.154", ((TextView) aboutAct.findViewById(R.id.about_version_tv)).getText().toString());

        tap(R.id.nav_faq);
        // From any other screen the first back returns to the call list. There, the next back only
        // shows a toast and the one after it finishes.
        main.onBackPressed(); // to the call list first
        assertTrue(shown() instanceof CallHistoryFragment);
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_twice), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOutsideGdprCountriesWithoutSmsLogging() {
        Menu menu = openMain();
        assertFalse(menu.findItem(R.id.nav_data_safety).isVisible());
        assertFalse(menu.findItem(R.id.nav_sms_logs).isVisible());
    }

    @Test
    public void grantedCallLogRefreshesListAndRestartsService() {
        phoneLog(CallLog.Calls.CONTENT_URI);
        onboarded();
        ServiceController<Phone2CrmService> service = Robolectric.buildService(Phone2CrmService.class).create();
        // The service is created before any call log permission, so it has no live call observer
        // yet.
        assertFalse(service.get().isCallObserverLive()); // no call log access yet

        openMain();
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // The same request code is passed back unchanged in the result below.
        assertEquals(5470, req.requestCode);
        assertTrue(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.READ_CALL_LOG));
        Fragment list = shown();
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // new int[n] holds zeros, and PERMISSION_GRANTED is 0, so every permission is reported
        // granted.
        main.onRequestPermissionsResult(5470, req.requestedPermissions, new int[req.requestedPermissions.length]);
        Fragment refreshed = shown();
        // A new fragment instance shows the call list was rebuilt, not just left in place.
        assertTrue(refreshed instanceof CallHistoryFragment && refreshed != list);

        // stopAndRestart: the service stops itself; the alarm brings it back, now watching the call log.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The started-services list is cleared so that getNextStartedService returns the service
        // started by the alarm's broadcast.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        // The service is built from the very intent the alarm started, and now has call log
        // access.
        ServiceController<Phone2CrmService> again = Robolectric.buildService(Phone2CrmService.class, shadowOf(app).getNextStartedService()).create();
        assertTrue(again.get().isCallObserverLive());
        again.destroy();
    }

    /**
     * Fills in and sends the support form, checks the chooser and the mail it wraps, and returns
     * the mail so callers can check its attachment.
     */
    private Intent sendSupportMail(boolean withLogs) {
        ((CheckBox) main.findViewById(R.id.support_attach_logs_cb)).setChecked(withLogs);
        ((EditText) main.findViewById(R.id.support_message_et)).setText("Calls are not saved");
        main.findViewById(R.id.support_send_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Calls are not saved"));
        return mail;
    }

    @Test
    public void supportMailWithLogsLandsOnBackendAndOpensChooser() throws Exception {
        StandInServer server = startServer("t");
        try {
            Prefs.getPrefsPtr().savePrefsByKey("push_token", "tok-123456789");
            Log.d("MainScreenTest", "a line for today's log");
            openMain();
            tap(R.id.nav_support);
            assertTrue(((CheckBox) main.findViewById(R.id.support_attach_logs_cb)).isChecked()); // on by default

            // With logs attached, the mail carries a file Uri.
            Uri attachment = sendSupportMail(true).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("file", attachment.getScheme());
            // From the push token tok-123456789 the name keeps only tok-123, its first seven
            // characters.
            assertTrue(attachment.getPath().endsWith("_m_tok-123.zip.doc"));
            File uploaded = upload(server, new File(attachment.getPath()).getName());
            try (ZipFile z = new ZipFile(uploaded)) {
                // The zip holds today's log, named by Log.getDate(), which holds the line written
                // above.
                assertNotNull(z.getEntry(Log.getDate() + ".log"));
            }
            uploaded.delete();

            // Without logs: no upload, no attachment.
            assertNull(sendSupportMail(false).getParcelableExtra(Intent.EXTRA_STREAM));
            // The 300 ms wait gives any background upload time to reach the server before the test
            // checks that none did.
            Thread.sleep(300);
            assertEquals(0, new File(server.uploadsDir(), "multi-ct/logs").list().length);
        } finally {
            server.stop();
        }
    }
}
