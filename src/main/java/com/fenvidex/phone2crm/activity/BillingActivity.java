/*
 * Hosts the billing screen and serves as the IBillingResult callback for both Subscriptions and
 * Corporate. onCreate picks the page from the intent extra and, for personal mode, starts a
 * subscription check whose answers arrive through onSubscriptionDetail and onSubscriptionResult.
 * Key activation keeps the typed e-mail in pendingEmail until onCorporateResult reports the
 * outcome. All messages go to resultTv through showResult, which posts to the UI thread so
 * callbacks on any thread can use it.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.IBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.fragments.BillingFirstFragment;
import com.fenvidex.phone2crm.fragments.BillingSecondFragment;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONObject;

import java.util.List;

/**
 * Personal subscriptions (BillingFirstFragment) or, with the extra "is_open_corporate_fragment",
 * the corporate key (BillingSecondFragment). The fragments' buttons call the public handlers here.
 */
public class BillingActivity extends BaseActivity implements IBillingResult {
    private static final String TAG = "BillingActivity";

    private boolean isCorporate;
    private Corporate corporate;
    private TextView resultTv;
    /** E-mail of the key check in progress, stored once the key is accepted. */
    private String pendingEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        resultTv = findViewById(R.id.billing_result_tv);

        isCorporate = getIntent().getBooleanExtra("is_open_corporate_fragment", false);
        // Created in both modes because the activate and deactivate handlers use it.
        corporate = new Corporate(this, this);
        showFragment();

        if (!isCorporate) {
            // Answers with the prices (onSubscriptionDetail) and the current purchase (onSubscriptionResult).
            new Subscriptions(this, this).checkSubscription();
        }
    }

    private void showFragment() {
        // replace rather than add, so each later call after new prices or a key result swaps in a
        // fresh page instead of stacking them.
        Fragment fragment = isCorporate ? new BillingSecondFragment() : new BillingFirstFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.billing_container, fragment)
                .commitAllowingStateLoss();
    }

    private void showResult(String text) {
        runOnUiThread(() -> {
            // Skips updates that arrive while the screen is closing.
            if (isFinishing()) return;
            resultTv.setText(text);
            // Empty text hides the result line instead of leaving a blank gap.
            resultTv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void onSubscriptionResult(String expiredDate) {
        Log.d(TAG, "onSubscriptionResult: " + expiredDate);
        // A null or empty expiry date means no active subscription.
        if (TextUtils.isEmpty(expiredDate)) {
            showResult(getString(R.string.act_no_subscription));
        } else {
            showResult(String.format("%s %s", getString(R.string.have_subscription_message), expiredDate));
        }
    }

    @Override
    public void onSubscriptionDetail(List<SkuDetails> details) {
        // A null list is ignored; an empty one saves "{}".
        if (details == null) return;
        try {
            JSONObject prices = new JSONObject();
            for (SkuDetails detail : details) {
                // Maps each sku to its formatted price; a repeated sku keeps the last price.
                prices.put(detail.getSku(), detail.getPrice());
            }
            Log.d(TAG, "onSubscriptionDetail: " + prices);
            // Stored as JSON text under "sku_prc5" for the first page to read.
            Prefs.getPrefsPtr().savePrefsByKey("sku_prc5", prices.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSubscriptionDetail E: " + e.getMessage());
            return;
        }
        // A new first page reads the saved prices into its labels.
        runOnUiThread(() -> {
            if (!isCorporate && !isFinishing()) showFragment();
        });
    }

    @Override
    public void onCorporateResult(String block, String response) {
        Log.d(TAG, "onCorporateResult " + block + ": " + response);
        // The outcome is taken from Utils.isAllowUseCorporatePlan, not from the response text; the
        // e-mail is saved only when the plan is allowed.
        if (Utils.isAllowUseCorporatePlan()) {
            if (!TextUtils.isEmpty(pendingEmail)) {
                Prefs.getPrefsPtr().savePrefsByKey("prefsuseremail", pendingEmail);
            }
            showResult(String.format("%s %s", getString(R.string.have_corp_key_message), response));
        } else {
            showResult(TextUtils.isEmpty(response) ? getString(R.string.act_corp_key_not_activated) : response);
        }
        // Cleared after every result, so a later one cannot store an address from an earlier
        // attempt.
        pendingEmail = null;
        runOnUiThread(() -> {
            if (isCorporate && !isFinishing()) showFragment();
        });
    }

    public void onSubscribeClick(View view) {
        RadioGroup group = findViewById(R.id.rg_subs_first);
        // With nothing chosen the id is -1 and findViewById returns null, so the click does
        // nothing; the button's tag holds the sku.
        RadioButton checked = findViewById(group.getCheckedRadioButtonId());
        if (checked == null || checked.getTag() == null) {
            return;
        }
        String sku = checked.getTag().toString();
        Log.d(TAG, "onSubscribeClick sku: " + sku);
        new Subscriptions(this, this).buySubscription(sku);
    }

    public void onActivateClick(View view) {
        EditText keyEt = findViewById(R.id.etCorpKey);
        EditText emailEt = findViewById(R.id.etCorpEmail);
        String key = keyEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        // Both key and e-mail are required before any check starts.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.act_enter_key_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the check so onCorporateResult can save it when the key is accepted.
        pendingEmail = email;
        showResult(getString(R.string.act_checking_connection));
        corporate.checkCorporateKey(key, email);
    }

    public void onDeactivateClick(View view) {
        corporate.payDeactivate();
    }

    public void onShareKeyClick(View view) {
        // Shares whatever text is stored under "ckct" through the system share chooser.
        String key = Prefs.getStringPrefsByKey(this, "ckct");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, key);
        startActivity(Intent.createChooser(send, getString(R.string.act_share_key)));
    }

    public void onBuyCorpKeyClick(View view) {
        // The same shop link as the corporate paywall, for one user and one month.
        String url = "https://shop.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package=1&x-total-users=1";
        // Opens the purchase page in an outside app through ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
