/*
 * Robolectric tests of subscription purchase and corporate key handling. They run against a local
 * server started per test with a token, and a billing client whose purchases are scripted through
 * recordPurchaseForTest. Each test starts onboarded and reaches a purchase screen through the
 * drawer, the call screen paywall, the first-run paywall or BillingActivity directly. It then
 * checks both the UI and what the server received: purchase and user posts, and corporate key
 * checks. Server and recorded purchases are reset after each test, so the tests do not depend on
 * their order.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Billing and the paywall (store prices, purchases end unpaid, the corporate key and its purchase dialog), and the settings a corporate key pins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Started in setUp and stopped in tearDown. Its lists record every purchase post, user post
     * and corporate key check that the app sends.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer("tok");
        // Puts the app past the policy and first run so screens open directly; the first-run test
        // undoes part of this.
        onboarded();
    }

    @After
    public void tearDown() {
        server.stop();
        // Purchases recorded through the test hook are static, so they are cleared here; otherwise
        // later tests would see a paid state.
        BillingClient.clearPurchasesForTest();
    }

    /**
     * The subscription status as Prefs reports it, compared against SUBSCR_NO and SUBSCR_YES.
     */
    private static int status() {
        return Prefs.getPrefsPtr().getStatusSubscr();
    }

    /**
     * Drains the recorded activity starts until one matches, by component class name or by action
     * when the intent has no component, as with ACTION_VIEW or ACTION_CHOOSER. Unrelated starts
     * queued before the match are consumed and lost.
     */
    private static Intent next(Activity a, String cls) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            if (cls.equals(name)) return i;
        }
        // Reached when the queue empties without a match, which fails the test.
        throw new AssertionError("not started: " + cls);
    }

    @Test
    public void drawerBuyShowsStorePricesAndPurchaseEndsUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_buy, 0);
        Intent intent = next(main, BillingActivity.class.getName());

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        // Prices arrive asynchronously from the billing client, so the test waits for the yearly
        // price before reading the others.
        waitFor(() -> text(billing, R.id.rb_1y).contains("$44.99"));
        assertTrue(text(billing, R.id.rb_1m).contains("$4.99") && text(billing, R.id.rb_6m).contains("$23.99"));
        assertEquals(billing.getString(R.string.act_no_subscription), text(billing, R.id.billing_result_tv));

        // The store's dialog is left without paying.
        TextView result = billing.findViewById(R.id.billing_result_tv);
        // Cleared so that the wait below detects a new result rather than the initial "no
        // subscription" text.
        result.setText("");
        ((RadioButton) billing.findViewById(R.id.rb_1y)).setChecked(true);
        click(billing, R.id.subscribe_button);
        waitFor(() -> result.getText().length() > 0);
        assertEquals(billing.getString(R.string.act_no_subscription), result.getText().toString());
        assertEquals(Prefs.SUBSCR_NO, status());
        // An unpaid purchase flow must send nothing to the backend.
        assertTrue(server.purchasesPosts().isEmpty());

        // Paid in the store's dialog: the flow reports it, the purchase data reach the backend.
        BillingClient.recordPurchaseForTest("yearly_subs", System.currentTimeMillis());
        click(billing, R.id.subscribe_button);
        // Both requests are sent in the background. The purchase post carries the period name, and
        // the user post carries the product id under "key".
        waitFor(() -> server.purchasesPosts().size() == 1 && server.usersPosts().size() == 1);
        assertEquals("Yearly", server.purchasesPosts().get(0).get("period"));
        assertEquals("yearly_subs", server.usersPosts().get(0).get("key"));
        assertTrue(text(billing, R.id.billing_result_tv).startsWith(billing.getString(R.string.have_subscription_message)));
        assertEquals(Prefs.SUBSCR_YES, status());
    }

    @Test
    public void paywallFromCallScreenLeadsToRefusedCorporateActivation() throws Exception {
        // With isPhoneNumber false the number is typed in by hand, and saving a new contact brings
        // up the paywall in ccl_paywall_container.
        CreateCallLogActivity call = Robolectric.buildActivity(CreateCallLogActivity.class, new Intent(app(),
                CreateCallLogActivity.class).putExtra("isPhoneNumber", false)).setup().get();
        type(call, R.id.ccl_phone_et, "+15551234");
        ((RadioButton) call.findViewById(R.id.ccl_new_contact_rb)).setChecked(true);
        type(call, R.id.ccl_new_name_et, "Ann");
        click(call, R.id.ccl_save_btn);
        idle();
        PaywallFragment paywall = (PaywallFragment) call.getSupportFragmentManager().findFragmentById(R.id.ccl_paywall_container);
        View root = paywall.getView();
        // Unlike the first-run paywall, this one hides Skip and has two tabs, the second being the
        // corporate plan.
        assertEquals(View.GONE, root.findViewById(R.id.paywall_skip_btn).getVisibility());
        TabLayout tabs = root.findViewById(R.id.paywall_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(call.getString(R.string.corporate_plan), tabs.getTabAt(1).getText().toString());

        // Personal page: the purchase ends unpaid and the plans stay offered.
        Fragment personal = paywall.getChildFragmentManager().getFragments().get(0);
        // No purchase is recorded, so the personal purchase ends unpaid: the progress bar must go
        // away and the plan choice must stay visible.
        personal.getView().findViewById(R.id.free_trial_personal_btn).performClick();
        waitFor(() -> personal.getView().findViewById(R.id.personal_pb).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, personal.getView().findViewById(R.id.rg_linear).getVisibility());

        // Corporate page: "Activate" opens the corporate key screen.
        tabs.getTabAt(1).select();
        idle();
        Fragment corporate = paywall.getChildFragmentManager().getFragments().get(1);
        TextView activate = corporate.getView().findViewById(R.id.free_trial_corporate_btn);
        assertEquals(call.getString(R.string.activate), activate.getText().toString());
        activate.performClick();
        Intent intent = next(call, BillingActivity.class.getName());
        // The extra makes BillingActivity open on the corporate key page, as the later test that
        // passes it relies on.
        assertTrue(intent.getBooleanExtra("is_open_corporate_fragment", false));

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        // Activate with both fields empty only shows a toast and sends no check to the server.
        click(billing, R.id.btn_activate);
        assertEquals(billing.getString(R.string.act_enter_key_email), ShadowToast.getTextOfLatestToast());
        assertTrue(server.corporateChecks().isEmpty());
        type(billing, R.id.etCorpKey, "CORP-123");
        type(billing, R.id.etCorpEmail, "boss@firm.example");
        click(billing, R.id.btn_activate);
        // The server refuses the key. The app shows "not activated" in the result line and the
        // not-found toast, leaves the corporate plan off and the status unpaid, and posts no user.
        waitFor(() -> text(billing, R.id.billing_result_tv).equals(billing.getString(R.string.act_corp_key_not_activated)));
        assertEquals(billing.getString(R.string.code_key_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("CORP-123", server.corporateChecks().get(0).get("key"));
        assertEquals("boss@firm.example", server.corporateChecks().get(0).get("email"));
        assertFalse(Utils.isAllowUseCorporatePlan());
        assertEquals(Prefs.SUBSCR_NO, status());
        assertTrue(server.usersPosts().isEmpty());
    }

    @Test
    public void firstRunPaywallCorporatePurchaseDialogNeedsUserCountAndOpensShopLink() throws Exception {
        // Removing this flag makes onboarding start at the policy step again, as on a first run.
        prefs().edit().remove("showPrivacyPolicyActivity").commit();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        acceptPolicy(onboarding);
        PaywallFragment paywall = (PaywallFragment) onboarding.getSupportFragmentManager().findFragmentById(R.id.onboarding_container);
        View root = paywall.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.paywall_skip_btn).getVisibility());
        ((TabLayout) root.findViewById(R.id.paywall_tabs)).getTabAt(1).select();
        idle();
        Fragment corporate = paywall.getChildFragmentManager().getFragments().get(1);
        // On the first-run paywall the corporate button opens a purchase dialog instead of the key
        // screen.
        corporate.getView().findViewById(R.id.free_trial_corporate_btn).performClick();

        Dialog dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals(onboarding.getString(R.string.pls_enter_user), ShadowToast.getTextOfLatestToast());
        // OK without a user count shows a toast and keeps the dialog open.
        assertTrue(dlg.isShowing());
        ((RadioButton) dlg.findViewById(R.id.rb_1y)).setChecked(true);
        ((EditText) dlg.findViewById(R.id.edtCountUsers)).setText("5");
        dlg.findViewById(R.id.btn_ok).performClick();
        Intent view = next(onboarding, Intent.ACTION_VIEW);
        // With a yearly package and 5 users chosen, OK opens a browser link whose query ends with
        // the package and user count parameters, and then closes the dialog.
        assertTrue(view.getDataString().endsWith("x-package=12&x-total-users=5"));
        assertFalse(dlg.isShowing());
    }

    /** An install from before this version, with a corporate key under the old names, is started after the upgrade. */
    private static void upgradeWithCorporateKey() {
        // Removing firstOpenApp while the policy flag set by onboarded() stays false makes
        // startApp treat the start as an upgrade and migrate the old key names.
        prefs().edit().remove("firstOpenApp").putString("prefscorporatekey", "CORP-9")
                .putBoolean("allowUnexpectedUseCorporateKey", true).putString("prefsuseremail", "boss@firm.example").commit();
        startApp();
    }

    @Test
    public void upgradedCorporateKeyShareDeactivateAndRecheck() throws Exception {
        upgradeWithCorporateKey();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, new Intent(app(),
                BillingActivity.class).putExtra("is_open_corporate_fragment", true)).setup().get();
        // The migrated key is shown read-only, and Activate stays hidden while a key is active.
        assertEquals("CORP-9", text(billing, R.id.etCorpKey));
        assertFalse(billing.findViewById(R.id.etCorpKey).isEnabled());
        assertEquals(View.GONE, billing.findViewById(R.id.btn_activate).getVisibility());

        click(billing, R.id.btn_share);
        // Share goes through a chooser, and the wrapped intent carries the bare key as its text.
        Intent share = next(billing, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("CORP-9", share.getStringExtra(Intent.EXTRA_TEXT));

        // Deactivate clears "ckct" and turns the corporate plan off, so the status becomes unpaid
        // and the page returns to its activation state.
        click(billing, R.id.btn_deactivate);
        idle();
        assertFalse(Utils.isAllowUseCorporatePlan());
        assertEquals("", Prefs.getStringPrefsByKey(billing, "ckct"));
        assertEquals(Prefs.SUBSCR_NO, status());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(billing.getString(R.string.text_for_corp), text(billing, R.id.billing_result_tv));

        // Another upgraded install: its first status query has the licence server check the key, which refuses it.
        upgradeWithCorporateKey();
        // The first status query after migration starts a background key check; the status it
        // returns is not used here.
        status();
        // The server refuses the key, so the plan turns off once the check returns.
        waitFor(() -> !Utils.isAllowUseCorporatePlan());
        assertEquals("CORP-9", server.corporateChecks().get(0).get("key"));
        assertEquals(Prefs.SUBSCR_NO, status());
    }

    @Test
    public void corporateSettingsPinnedByTheKeyRevertTheSettingsScreen() throws Exception {
        // Pinned while no rule is stored yet (fresh install): the screen shows "always ask".
        CorporateSets.setAllSetting(new JSONObject().put("rule", "3").put("ignore_personal", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_configuration, 0);
        idle();
        assertTrue(((RadioButton) main.findViewById(R.id.always_ask_rb)).isChecked());
        // With no rule stored, getPrefsIntByKey reads -1, and the screen shows always ask.
        assertEquals(-1, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));

        RadioButton dontSave = main.findViewById(R.id.do_not_save_rb);
        dontSave.setChecked(true);
        // Choosing an option other than the pinned one is undone at once: the button unchecks and
        // always ask stays checked.
        assertFalse(dontSave.isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.always_ask_rb)).isChecked());
        ((RadioButton) main.findViewById(R.id.save_automatically_rb)).setChecked(true);
        // Choosing the pinned option, save automatically, is accepted and stores rule 3.
        assertEquals(3, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));

        CheckBox ignore = main.findViewById(R.id.ignore_personal_rules_cb);
        ignore.setChecked(true);
        assertFalse(ignore.isChecked());
        // The pinned ignore_personal false also rejects ticking the box, so GlobalRule stays
        // false.
        assertFalse(prefs().getBoolean("GlobalRule", false));

        // Without a configuration every change is allowed.
        CorporateSets.clearSetting();
        dontSave.setChecked(true);
        // Without a configuration, do not save is stored as rule 2, and ticking the box writes
        // GlobalRule true.
        assertEquals(2, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
        ignore.setChecked(true);
        assertTrue(prefs().getBoolean("GlobalRule", false));
    }
}
