/*
 * Builds the first billing page: it hides the subscribe button when the corporate plan is allowed
 * and shows it otherwise, then labels four subscription-period radio buttons with prices. The
 * prices come from a JSON string stored in prefs under "sku_prc5". Each radio button's tag is used
 * as the key into that JSON. refreshPrices is public and reads the view field, so it can only work
 * after onCreateView has set that field.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONObject;

public class BillingFirstFragment extends Fragment {

    public View view;
    private static final String TAG = "BillingFirstFragment";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater li,
                             ViewGroup vg,
                             Bundle icicle) {

        // Kept in a field because refreshPrices looks its radio buttons up through it.
        view = li.inflate(R.layout.billing_first_fragment, vg, false);

        if (Utils.isAllowUseCorporatePlan()) {
            View button = view.findViewById(R.id.subscribe_button);
            button.setVisibility(View.GONE);
        } else {
            View button = view.findViewById(R.id.subscribe_button);
            button.setVisibility(View.VISIBLE);
        }
        refreshPrices();

        return view;
    }

    public void refreshPrices() {
        try {
            // A missing or empty price string returns early, so the radio buttons keep the labels
            // the layout gives them.
            String priceInfo = Prefs.getPrefsPtr().getPrefsByKey("sku_prc5");
            if (TextUtils.isEmpty(priceInfo)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(priceInfo);
            // btnIds and textIds are parallel arrays: index i pairs a radio button with its period
            // label, so both must keep the same order and length.
            int[] btnIds = {R.id.rb_1m,
                    R.id.rb_3m,
                    R.id.rb_6m,
                    R.id.rb_1y};

            int[] textIds = {R.string.subscribe_monthly,
                    R.string.subscribe_three_month,
                    R.string.subscribe_six_month,
                    R.string.subsctibe_year};
            for (int i = 0; i < btnIds.length; i++) {
                RadioButton radioButton = view.findViewById(btnIds[i]);
                // The tag is the JSON key; e.g. tag "a" with JSON {"a":"$2.99"} gives "<monthly
                // label> ($2.99)". A button whose key is absent or empty keeps its current text.
                String sku = (String) radioButton.getTag();
                String price = jsonObject.optString(sku, "");
                if (!TextUtils.isEmpty(price)) {
                    radioButton.setText(String.format("%s (%s)", this.getActivity().getString(textIds[i]), price));
                }
            }
        } catch (Exception ex) {
            // Any failure (bad JSON, non-String tag, detached activity) is only logged, so buttons
            // handled before the failure keep their new labels.
            Log.e(TAG, "refreshPrices E: " + ex.getMessage());
        }
    }

}
