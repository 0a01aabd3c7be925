/*
 * Runs the personal-plan tab. On start it wires two radio groups so that at most one plan button
 * is checked across both, and it asks Subscriptions to check for an existing subscription. Results
 * come back through the IPersonalBillingResult callbacks. Non-empty data hides the plan choices
 * and shows a message containing that data. The trial button takes the checked button's tag as the
 * SKU and passes it to a new Subscriptions for purchase, showing the progress bar until a result
 * arrives.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.IPersonalBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.List;

public class PaywallPersonalFragment extends Fragment implements IPersonalBillingResult {
    private static final String TAG = "PaywallPersonalFragment";

    /**
     * The plan buttons are split over two groups; the listeners below make the groups behave as
     * one choice.
     */
    private RadioGroup rg_1m6m;
    private RadioGroup rg_3m1y;
    private ProgressBar personalPb;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paywall_personal, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        View root = getView();
        if (root == null) {
            return;
        }

        init(root);
    }

    private void init(View root) {
        personalPb = root.findViewById(R.id.personal_pb);

        rg_1m6m = root.findViewById(R.id.rg_1m6m);
        rg_3m1y = root.findViewById(R.id.rg_3m1y);

        rg_1m6m.setOnCheckedChangeListener(listenerFor1m6mRg);
        rg_3m1y.setOnCheckedChangeListener(listenerFor3m1yRg);

        // A result arrives later through onSubscriptionResult, which hides the progress bar.
        new Subscriptions(root.getContext(), this).checkSubscription();

        Button freeTrialBtn = root.findViewById(R.id.free_trial_personal_btn);
        freeTrialBtn.setOnClickListener(freeTrialPersonalBtnListener);
    }

    @Override
    public void onSubscriptionResult(@Nullable String additionalData) {
        try {
            personalPb.setVisibility(View.GONE);
            // Null or empty data only hides the progress bar and leaves the plan choices shown.
            if (TextUtils.isEmpty(additionalData)) {
                return;
            }

            View root = getView();
            if (root == null) {
                return;
            }
            // The message is the resource text, a space, then the returned data.
            String msg = String.format("%s %s", getResources().getString(R.string.have_subscription_message),  additionalData);
            LinearLayout linearLayout = root.findViewById(R.id.rg_linear);
            linearLayout.setVisibility(View.GONE);
            TextView infoView = root.findViewById(R.id.info_tv);
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(msg);
        } catch (Exception ex){
            Log.e(TAG, "onSubscriptionResult: " + ex.getMessage());
        }
    }

    @Override
    public void onSubscriptionDetail(List<SkuDetails> skuDetails) {
        // Details are only logged; prices are not shown on this tab.
        Log.hd(TAG, "onSubscriptionDetail : " + skuDetails);
        if (skuDetails != null) {
            for (SkuDetails skuDetail : skuDetails) {
                Log.he(TAG, String.format("sku %s price %s", skuDetail.getSku(), skuDetail.getPrice()));
            }
        }
    }

    private final View.OnClickListener freeTrialPersonalBtnListener = (View v) -> {
        View root = getView();
        if (root == null) {
            return;
        }

        Context context = root.getContext();

        if (!Utils.isOnline(context)) {
            Utils.showInforamtionAlterDialog(context, R.string.warning, R.string.no_internet);
            return;
        }

        int checkedId1m6m = rg_1m6m.getCheckedRadioButtonId();
        int checkedId3m1y = rg_3m1y.getCheckedRadioButtonId();
        // A group with nothing checked reports -1, so the first group's choice wins when it has
        // one, else the second group's is used.
        int checkedId = (checkedId1m6m == -1) ? checkedId3m1y : checkedId1m6m;

        RadioButton button = root.findViewById(checkedId);
        // The tag is the SKU sent to buySubscription and is also used as the analytics label.
        String tag = button.getTag().toString();

        // The progress bar stays visible until onSubscriptionResult hides it.
        personalPb.setVisibility(View.VISIBLE);

        new Subscriptions(context, this).buySubscription(tag);
        Utils.fbAnalytics(context, "Paywall_Subscript_Clicked", "", "", tag, 1);
    };

    private final RadioGroup.OnCheckedChangeListener listenerFor1m6mRg = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                // The other group's listener is detached during clearCheck so that clearing does
                // not run it, then it is attached again; clears report -1, which the check above
                // also ignores.
                rg_3m1y.setOnCheckedChangeListener(null);
                rg_3m1y.clearCheck();
                rg_3m1y.setOnCheckedChangeListener(listenerFor3m1yRg);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener listenerFor3m1yRg = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                // This mirrors the other listener: clearing the first group with its listener
                // detached keeps only this group's choice.
                rg_1m6m.setOnCheckedChangeListener(null);
                rg_1m6m.clearCheck();
                rg_1m6m.setOnCheckedChangeListener(listenerFor1m6mRg);
            }
        }
    };
}
