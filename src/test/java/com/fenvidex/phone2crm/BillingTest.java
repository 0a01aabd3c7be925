package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: billing and paywall; job 21: corporate setting restrictions. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private StandInServer server;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0);
    }

    @Before
    public void setUp() throws Exception {
        // Prefs keeps the first instance for the process; point it at this test's application.
        ReflectionHelpers.setStaticField(Prefs.class, "prefsPtr", null);
        new Prefs(RuntimeEnvironment.getApplication());
        server = StandInServer.start(0, "tok");
        prefs().edit().putString("backend_url", server.url())
                .putBoolean("showPrivacyPolicyActivity", false).putBoolean("firstOpenApp", false).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        BillingClient.clearPurchasesForTest();
        ReflectionHelpers.setStaticField(Prefs.class, "prefsPtr", null);
    }

    private static int status() {
        return Prefs.getPrefsPtr().getStatusSubscr();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static Intent next(Activity a, String cls) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            if (cls.equals(name)) return i;
        }
        throw new AssertionError("not started: " + cls);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void drawerBuyShowsStorePricesAndPurchaseEndsUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_buy, 0);
        Intent intent = next(main, BillingActivity.class.getName());

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        waitFor(() -> text(billing, R.id.rb_1y).contains("$44.99"));
        assertTrue(text(billing, R.id.rb_1m).contains("$4.99") && text(billing, R.id.rb_6m).contains("$23.99"));
        assertEquals(billing.getString(R.string.act_no_subscription), text(billing, R.id.billing_result_tv));

        // The store's dialog is left without paying.
        TextView result = billing.findViewById(R.id.billing_result_tv);
        result.setText("");
        ((RadioButton) billing.findViewById(R.id.rb_1y)).setChecked(true);
        click(billing, R.id.subscribe_button);
        waitFor(() -> result.getText().length() > 0);
        assertEquals(billing.getString(R.string.act_no_subscription), result.getText().toString());
        assertEquals(Prefs.SUBSCR_NO, status());
        assertTrue(server.purchasesPosts().isEmpty());

        // Paid in the store's dialog: the flow reports it, the purchase data reach the backend.
        BillingClient.recordPurchaseForTest("yearly_subs", System.currentTimeMillis());
        click(billing, R.id.subscribe_button);
        waitFor(() -> server.purchasesPosts().size() == 1 && server.usersPosts().size() == 1);
        assertEquals("Yearly", server.purchasesPosts().get(0).get("period"));
        assertEquals("yearly_subs", server.usersPosts().get(0).get("key"));
        assertTrue(text(billing, R.id.billing_result_tv).startsWith(billing.getString(R.string.have_subscription_message)));
        assertEquals(Prefs.SUBSCR_YES, status());
    }

    private static CreateCallLogActivity saveHandTypedCall() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CreateCallLogActivity.class).putExtra("isPhoneNumber", false);
        CreateCallLogActivity a = Robolectric.buildActivity(CreateCallLogActivity.class, i).setup().get();
        type(a, R.id.ccl_phone_et, "+15551234");
        ((RadioButton) a.findViewById(R.id.ccl_new_contact_rb)).setChecked(true);
        type(a, R.id.ccl_new_name_et, "Ann");
        click(a, R.id.ccl_save_btn);
        idle();
        return a;
    }

    @Test
    public void recordedPurchaseUnlocksStatusAndSaving() throws Exception {
        assertEquals(View.VISIBLE, saveHandTypedCall().findViewById(R.id.ccl_paywall_container).getVisibility());

        BillingClient.recordPurchaseForTest("six_month_subs", System.currentTimeMillis());
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        waitFor(() -> text(billing, R.id.billing_result_tv).startsWith(billing.getString(R.string.have_subscription_message)));
        assertEquals(Prefs.SUBSCR_YES, status());
        waitFor(() -> server.usersPosts().size() == 1);
        assertEquals("six_month_subs", server.usersPosts().get(0).get("key"));

        CreateCallLogActivity call = saveHandTypedCall();
        assertEquals(View.GONE, call.findViewById(R.id.ccl_paywall_container).getVisibility());
        assertEquals(call.getString(R.string.act_call_queued), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paywallFromCallScreenLeadsToRefusedCorporateActivation() throws Exception {
        CreateCallLogActivity call = saveHandTypedCall();
        PaywallFragment paywall = (PaywallFragment) call.getSupportFragmentManager().findFragmentById(R.id.ccl_paywall_container);
        View root = paywall.getView();
        assertEquals(View.GONE, root.findViewById(R.id.paywall_skip_btn).getVisibility());
        TabLayout tabs = root.findViewById(R.id.paywall_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(call.getString(R.string.corporate_plan), tabs.getTabAt(1).getText().toString());

        // Personal page: the purchase ends unpaid and the plans stay offered.
        Fragment personal = paywall.getChildFragmentManager().getFragments().get(0);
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
        assertTrue(intent.getBooleanExtra("is_open_corporate_fragment", false));

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        click(billing, R.id.btn_activate);
        assertEquals(billing.getString(R.string.act_enter_key_email), ShadowToast.getTextOfLatestToast());
        assertTrue(server.corporateChecks().isEmpty());
        type(billing, R.id.etCorpKey, "CORP-123");
        type(billing, R.id.etCorpEmail, "boss@firm.example");
        click(billing, R.id.btn_activate);
        waitFor(() -> text(billing, R.id.billing_result_tv).equals(billing.getString(R.string.act_corp_key_not_activated)));
        assertEquals(billing.getString(R.string.code_key_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("CORP-123", server.corporateChecks().get(0).get("key"));
        assertEquals("boss@firm.example", server.corporateChecks().get(0).get("email"));
        assertFalse(Utils.isAllowUseCorporatePlan());
        assertEquals(Prefs.SUBSCR_NO, status());
        assertTrue(server.usersPosts().isEmpty());
    }

    @Test
    public void corporatePurchaseDialogNeedsUserCountAndOpensShopLink() throws Exception {
        // The app shows the paywall only from the call screen (no dialog there); hosted here without that flag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaywallFragment paywall = new PaywallFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, paywall).commitNow();
        idle();
        View root = paywall.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.paywall_skip_btn).getVisibility());
        ((TabLayout) root.findViewById(R.id.paywall_tabs)).getTabAt(1).select();
        idle();
        Fragment corporate = paywall.getChildFragmentManager().getFragments().get(1);
        corporate.getView().findViewById(R.id.free_trial_corporate_btn).performClick();

        Dialog dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals(main.getString(R.string.pls_enter_user), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        ((RadioButton) dlg.findViewById(R.id.rb_1y)).setChecked(true);
        ((EditText) dlg.findViewById(R.id.edtCountUsers)).setText("5");
        dlg.findViewById(R.id.btn_ok).performClick();
        Intent view = next(main, Intent.ACTION_VIEW);
        assertTrue(view.getDataString().endsWith("x-package=12&x-total-users=5"));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void storedCorporateKeyShareBuyDeactivateAndRecheck() throws Exception {
        String soon = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 5 * 86400000L));
        // A key activated earlier, as an earlier run left it.
        prefs().edit().putString("ckct", "CORP-9").putBoolean("allowUnexpectedUseCorpKey", true)
                .putString("expiredcorpdate", soon).putString("prefsuseremail", "boss@firm.example")
                .putInt("lastSaveDate", Utils.getTodayYYYYMMDD()).commit();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BillingActivity.class).putExtra("is_open_corporate_fragment", true)).setup().get();
        assertEquals("CORP-9", text(billing, R.id.etCorpKey));
        assertFalse(billing.findViewById(R.id.etCorpKey).isEnabled());
        assertEquals(View.GONE, billing.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.tvOfferBuyCorpKey).getVisibility());

        click(billing, R.id.btn_share);
        Intent share = next(billing, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("CORP-9", share.getStringExtra(Intent.EXTRA_TEXT));
        click(billing, R.id.btnBuyCorpKey);
        assertTrue(next(billing, Intent.ACTION_VIEW).getDataString().contains("x-plane-type=corporate&x-package=1&x-total-users=1"));

        click(billing, R.id.btn_deactivate);
        idle();
        assertFalse(Utils.isAllowUseCorporatePlan());
        assertEquals("", Prefs.getStringPrefsByKey(billing, "ckct"));
        assertEquals(Prefs.SUBSCR_NO, status());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(billing.getString(R.string.text_for_corp), text(billing, R.id.billing_result_tv));

        // On a new day the stored key is checked again; the licence server refuses it.
        prefs().edit().putString("ckct", "CORP-9").putBoolean("allowUnexpectedUseCorpKey", true)
                .putInt("lastSaveDate", Utils.getTodayYYYYMMDD() - 1).commit();
        status();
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
        assertEquals(-1, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));

        RadioButton dontSave = main.findViewById(R.id.do_not_save_rb);
        dontSave.setChecked(true);
        assertFalse(dontSave.isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.always_ask_rb)).isChecked());
        ((RadioButton) main.findViewById(R.id.save_automatically_rb)).setChecked(true);
        assertEquals(3, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));

        CheckBox ignore = main.findViewById(R.id.ignore_personal_rules_cb);
        ignore.setChecked(true);
        assertFalse(ignore.isChecked());
        assertFalse(prefs().getBoolean("GlobalRule", false));

        // Without a configuration every change is allowed.
        CorporateSets.clearSetting();
        dontSave.setChecked(true);
        assertEquals(2, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
        ignore.setChecked(true);
        assertTrue(prefs().getBoolean("GlobalRule", false));
    }
}
