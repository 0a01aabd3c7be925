/*
 * Runs the corporate-plan tab of the paywall. On each start, an argument flag decides the main
 * button's role. When the flag is set, the button opens BillingActivity with the
 * corporate-fragment extra. Otherwise it opens a dialog where the user picks a monthly or yearly
 * package and a user count, and then a browser opens the shop page with those values in the query.
 * When the corporate plan is already allowed, the info text shows the stored expiry date.
 * currTypePlan is shared between the dialog's radio listener and its OK handler.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class PaywallCorporateFragment extends Fragment {
    private final String TAG = "PaywallCorporateFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paywall_corporate, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // init runs on every start, so button text, listeners and info text are set again each
        // time the tab becomes visible; with no view there is nothing to set.
        View root = getView();
        if (root == null) {
            return;
        }

        Bundle bundle = this.getArguments();
        boolean isOpenFromCreateCallLogActivityBundleKey = false;
        if (bundle != null) {
            // A missing key reads as false, keeping the trial/buy behaviour.
            isOpenFromCreateCallLogActivityBundleKey = bundle.getBoolean("open_from_create_call_log_activity_bundle_key");
        }

        init(root, isOpenFromCreateCallLogActivityBundleKey);
    }

    private void init(View root, boolean isOpenFromCreateCallLogActivityBundleKey) {
        try {

            Button freeTrialBtn = root.findViewById(R.id.free_trial_corporate_btn);
            // This is the default listener; the flag branch below replaces it.
            freeTrialBtn.setOnClickListener(freeTrialCorporateBtnListener);

            TextView infoTv = root.findViewById(R.id.info_tv);

            if (isOpenFromCreateCallLogActivityBundleKey) {
                infoTv.setText(R.string.have_corp_key_tap_activate);
                String activate = getString(R.string.activate);
                freeTrialBtn.setText(activate);
                freeTrialBtn.setOnClickListener(activateCorporateBtnListener);
            }

            // This check runs after the flag branch, so its message overrides the activate hint
            // while the button keeps whatever role the flag gave it.
            if (Utils.isAllowUseCorporatePlan()) {
                String corpExpDate = Prefs.getStringPrefsByKey(root.getContext(), "expiredcorpdate");
                String corporateKeyMsg = String.format("%s %s", getResources().getString(R.string.have_corp_key_message),  corpExpDate);
                infoTv.setText(corporateKeyMsg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "init E: " + ex.getMessage());
        }
    }

    private final View.OnClickListener activateCorporateBtnListener = (View v) -> {
        View root = getView();
        if (root == null) {
            return;
        }

        Context context = root.getContext();
        Intent intent = new Intent(context, BillingActivity.class);
        // The extra asks BillingActivity to open its corporate fragment; the view's context starts
        // the activity.
        intent.putExtra("is_open_corporate_fragment", true);
        context.startActivity(intent);
    };

    private final View.OnClickListener freeTrialCorporateBtnListener = (View v) -> {
        View root = getView();
        if (root == null) {
            return;
        }

        Context context = root.getContext();
        // Without connectivity only an information dialog is shown; no analytics event is sent and
        // no purchase dialog opens.
        if (!Utils.isOnline(context)) {
            Utils.showInforamtionAlterDialog(context, R.string.warning, R.string.no_internet);
            return;
        }

        Utils.fbAnalytics(context, "Paywall_Corp_Key_BuyClick", "", "", "", 1);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Mystyle_Dialog);
        // The view is inflated with no parent because the dialog provides its own window.
        View dlgView = getLayoutInflater().inflate(R.layout.dlg_corporate_plan, null);
        alertDialogBuilder.setView(dlgView);
        final AlertDialog dlg = alertDialogBuilder.create();
        dlg.show();

        initDlg(context, dlg, dlgView);
    };

    /**
     * The package length in months sent to the shop: 1 or 12. The radio listener sets it and the
     * OK handler reads it.
     */
    private int currTypePlan = 1;

    private void initDlg(Context context, AlertDialog dlg, View root) {
        // Reset each time a dialog opens, so a new dialog starts at monthly unless the user picks
        // another option.
        currTypePlan = 1;
        Button btnOk = root.findViewById(R.id.btn_ok);
        Button btnCancel = root.findViewById(R.id.btn_cancel);
        RadioGroup rgSubs = root.findViewById(R.id.rgSubs);
        EditText edtCountUsers = root.findViewById(R.id.edtCountUsers);
        // Checked ids other than the two listed leave currTypePlan unchanged.
        rgSubs.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            switch (checkedId) {
                case R.id.rb_1m:
                    currTypePlan = 1;
                    break;
                case R.id.rb_1y:
                    currTypePlan = 12;
                    break;
            }
        });

        btnOk.setOnClickListener((View v) -> {
            String countUsers = edtCountUsers.getText().toString();
            // Only emptiness is checked; the text goes into the query as typed, e.g. yearly with
            // "5" sends package 12 and 5 total users.
            if (TextUtils.isEmpty(countUsers)) {
                Toast.makeText(context, getResources().getString(R.string.pls_enter_user), Toast.LENGTH_SHORT).show();
                return;
            }
            String url = "https://shop.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package=" + currTypePlan + "&x-total-users=" + countUsers;
            Utils.fbAnalytics(context, "Paywall_Corp_Key_BuyStart", "", "", "" + currTypePlan, 1);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browser is started from the fragment and the dialog is then cancelled, so it
            // does not remain when the user comes back.
            startActivity(i);
            dlg.cancel();
        });

        btnCancel.setOnClickListener((View v) -> {
            dlg.cancel();
        });
    }
}
