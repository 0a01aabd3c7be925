/*
 * Builds the second billing page and, when the corporate plan is allowed, shows the stored
 * corporate key in a disabled field and shows share and deactivate in place of activate. It also
 * offers the buy-key prompt when the stored expiry date has already passed or is fewer than ten
 * days ahead. isShowButtonBuy turns the first ten characters of the expiry string into whole days
 * remaining.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BillingSecondFragment extends Fragment {
    public View view;
    private static final String TAG = "BillingSecondFragment";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater li,
                             ViewGroup vg,
                             Bundle icicle) {

        view = li.inflate(R.layout.billing_second_fragment, vg, false);

        try {
            if (Utils.isAllowUseCorporatePlan()) {
                EditText etCorpKey = view.findViewById(R.id.etCorpKey);
                // The key comes from the "ckct" pref; the field is disabled below, so it is shown
                // only for reading.
                etCorpKey.setText(Prefs.getStringPrefsByKey(view.getContext(), "ckct"));
                view.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_deactivate).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_activate).setVisibility(View.GONE);
                view.findViewById(R.id.etCorpKey).setEnabled(false);
                // An empty "expiredcorpdate" skips the buy prompt; those views keep the layout's
                // visibility.
                String expireDt = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");
                if (!TextUtils.isEmpty(expireDt)) {
                    if (isShowButtonBuy(expireDt)) {
                        view.findViewById(R.id.tvOfferBuyCorpKey).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btnBuyCorpKey).setVisibility(View.VISIBLE);
                    }
                }
                // Stores the field's current text back under the same "ckct" key.
                Prefs.saveStringPrefsByKey(view.getContext(), "ckct", etCorpKey.getText().toString());
            }
        } catch (Exception ex) {
            // Failures are only logged; the view is returned with whatever visibility changes were
            // already applied.
            Log.e(TAG, "onCreateView E: " + ex.getMessage());
        }

        return view;
    }

    private boolean isShowButtonBuy(String expDate) {
        try {
            Date currDt = new Date();
            // Only the first ten characters are parsed, so any time part is ignored and the date
            // means local midnight; a string shorter than ten characters throws and yields false.
            Date serverDt = new SimpleDateFormat("yyyy-MM-dd").parse(expDate.substring(0, 10));
            // Milliseconds become whole days with truncation toward zero: 5.5 days ahead gives 5,
            // yesterday's midnight seen at today's noon (-1.5) gives -1, and anything under one
            // day either way gives 0.
            long difDate = ((serverDt.getTime() - currDt.getTime()) / 1000) / 24 / 3600;
            Log.hd(TAG, "isShButB dif: " + difDate);
            // The && binds first: true for any negative count or for 1 through 9, false for 0 and
            // for 10 or more.
            return difDate < 0 || difDate > 0 && difDate < 10;
        } catch (Exception ex) {
            Log.e(TAG, "isShButB E: " + ex.getMessage());
            // An unparseable date hides the buy prompt rather than showing it.
            return false;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        super.onPause(); // Always call the superclass
    }
}
