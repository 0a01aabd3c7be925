/*
 * Tests the CRM login from the settings screen: LoginActivity refuses an empty field and a wrong
 * token, accepts the right one and returns RESULT_OK. Log out then clears the stored key, and the
 * ConnectionActivity check reports online or offline. setUp starts a server that accepts only
 * TOKEN, opens the settings screen and empties the queue of started activities, so each test sees
 * only the activities it starts. drawerStatus opens and closes the drawer to read the refreshed
 * status title.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvidex.phone2crm.activity.ConnectionActivity;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in to Pipedrive from the settings, log out; test the connection. */
@RunWith(RobolectricTestRunner.class)
public class PipedriveLoginTest {
    private static final String TOKEN = "t3-token";
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = startServer(TOKEN);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_configuration, 0);
        idle();
        // The permission requests of the main screen's start are not part of these jobs.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInWithUrlAndTokenThenLogOut() {
        assertEquals("offline", text(main, R.id.login_status_tv));
        // Auto-save into organizations, chosen before the first login, outlasts the login.
        main.findViewById(R.id.save_automatically_rb).performClick();
        main.findViewById(R.id.account_type_rb).performClick();
        main.findViewById(R.id.login_btn).performClick();
        // accountKey is read right after the login click, before any login, to show the earlier
        // choice was stored. The later login must not reset it.
        assertEquals(2, prefs().getInt("accountKey", -1));
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The login fields are found by their tags inside login_fields.
        EditText url = login.findViewById(R.id.login_fields).findViewWithTag("url");
        EditText token = login.findViewById(R.id.login_fields).findViewWithTag("api_token");
        View submit = login.findViewById(R.id.login_submit_btn);

        // An empty field is refused before anything is asked of the CRM.
        url.setText(server.url());
        submit.performClick();
        assertNotNull(token.getError());
        assertTrue(submit.isEnabled());

        // A wrong token: the server refuses, the user stays logged out and is told so.
        token.setText("wrong");
        submit.performClick();
        // Submit is disabled while the request runs, so waiting for it to be enabled again waits
        // for the server's refusal.
        waitFor(submit::isEnabled);
        assertEquals(login.getString(R.string.act_login_failed), text(login, R.id.login_msg_tv));
        assertFalse(CrmData.isLogged());

        token.setText(TOKEN);
        submit.performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs().getBoolean("crm_pipedrive_logged", false));

        // The login result is handed to main by hand, and its handling then updates the status,
        // buttons and drawer.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals("online", text(main, R.id.login_status_tv));
        assertEquals(View.GONE, main.findViewById(R.id.login_btn).getVisibility());
        assertEquals("CRM status: online", drawerStatus());

        // Log out: the confirm dialog, then offline everywhere and the token is gone.
        main.findViewById(R.id.logout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(CrmData.isLogged());
        // The default "x" tells a key stored as empty apart from a key that is missing.
        assertEquals("", prefs().getString("crm_pipedrive_key", "x"));
        assertEquals("offline", text(main, R.id.login_status_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_btn).getVisibility());
        assertEquals("CRM status: offline", drawerStatus());
    }

    @Test
    public void testConnectionSaysOnlineOrOffline() {
        CrmData.saveCrmAccountInfo(server.url(), "", "", TOKEN, "", true);
        assertEquals("CRM status: online", connectionStatus());
        // The stored token is replaced by one the server refuses, so the same check now reports
        // offline.
        CrmData.saveCrmAccountInfo(server.url(), "", "", "stale", "", true);
        assertEquals("CRM status: offline", connectionStatus());
    }

    /**
     * Taps the test link, opens the ConnectionActivity it started, and waits until the progress
     * bar hides before reading the status.
     */
    private String connectionStatus() {
        main.findViewById(R.id.test_connect_tv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        Activity conn = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        waitFor(() -> conn.findViewById(R.id.conn_pb).getVisibility() == View.GONE);
        return text(conn, R.id.conn_status_tv);
    }

    private String drawerStatus() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening the drawer refreshes the status item's title. It is closed again without
        // animation so later taps are not covered.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        drawer.closeDrawer(GravityCompat.START, false);
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_crm_status).getTitle().toString();
    }
}
