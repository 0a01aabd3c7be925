/*
 * Walks a fresh install from first launch to the main screen in one Robolectric test. It checks
 * the defaults written at start, the CRM type preference and the call database file, then drives
 * OnboardingActivity. The policy step refuses to advance until the box is accepted, accepting
 * records both flags, and the paywall that follows moves on only through Skip. The MainActivity
 * built from that intent must show the drawer and the call history list and start
 * Phone2CrmService. A second onboarding launch must then forward straight to MainActivity.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.content.Intent;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.appcompat.app.AppCompatActivity;

import static com.fenvidex.phone2crm.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run onboarding (privacy policy, the paywall with Skip), then the main screen with drawer and call list; the service starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunAcceptsPolicyAndLandsOnMainScreenWithService() {
        // These values exist before any screen opens, so application start-up itself writes the
        // CRM type and creates the database.
        assertEquals("pipedrive", prefs().getString("TypeCRM", ""));
        assertTrue(Phone2CrmApplication.getAppContext().getDatabasePath("CallTracker_DB_003.db").exists());

        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Next without the accept box keeps the user on the policy.
        onboarding.findViewById(R.id.policy_next_btn).performClick();
        // Robolectric records every activity start on the shadow, so null means the click started
        // nothing.
        assertNull(shadowOf(onboarding).getNextStartedActivity());
        assertTrue(prefs().getBoolean("firstOpenApp", true));

        TestSupport.acceptPolicy(onboarding);
        assertFalse(prefs().getBoolean("showPrivacyPolicyActivity", true));
        assertFalse(prefs().getBoolean("firstOpenApp", true));
        // The paywall shows once, with Skip on to the main screen.
        assertNull(shadowOf(onboarding).getNextStartedActivity());
        // The earlier null check shows that accepting the policy alone did not leave the screen;
        // Skip is what starts the next activity.
        onboarding.findViewById(R.id.paywall_skip_btn).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main activity is built from the very intent that onboarding started, so any extras
        // it carries reach MainActivity.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CallHistoryFragment);
        // The service start is recorded on the application shadow and was issued while
        // MainActivity was being set up.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(Phone2CrmService.class.getName(), service.getComponent().getClassName());

        // A later start goes straight to the main screen.
        Activity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Because showPrivacyPolicyActivity is now false, a new onboarding launch forwards to the
        // main screen at once.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
