/*
 * Shows the terms text and the permissions text as HTML with tappable links, and picks one of two
 * modes from an argument flag. When opened from the main activity, the accept card and Next button
 * are hidden and OK acts as back; otherwise the accept card and Next are shown and OK is hidden.
 * Setup runs again on each start.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Utils;

public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        init();
    }

    private void init() {
        View root = getView();
        if (root == null) {
            return;
        }

        TextView acceptCbInfo = root.findViewById(R.id.policy_cb_info_tv);
        String rawTextCb = getString(R.string.terms_policy);
        // The colour literal in the terms resource is swapped for the green colour when
        // Utils.isMulti() is true, else for the application colour.
        String replacedTextCb = Utils.corectColorInStr(getActivity(), rawTextCb, "#65432f",
                (Utils.isMulti()) ? R.color.green_color : R.color.application_color);
        setHtmlTextIntoTextView(replacedTextCb, acceptCbInfo);

        TextView policyInfoTv = root.findViewById(R.id.policy_info_tv);
        // The two permission-text parts are joined with a single space before HTML parsing.
        String replacedTextPI = String.format("%s %s", getString(R.string.permissions_info_txt_part_one), getString(R.string.permissions_info_txt_part_two));
        setHtmlTextIntoTextView(replacedTextPI, policyInfoTv);

        changeViewToCurrentActivity(root);
    }

    private void changeViewToCurrentActivity(View root) {
        CardView acceptCbView = root.findViewById(R.id.accept_cb_card_view);
        Button btnNext = root.findViewById(R.id.policy_next_btn);
        Button btnOk = root.findViewById(R.id.policy_ok_btn);

        Bundle bundle = this.getArguments();
        boolean isOpenFromMainActivityBundleKey = false;
        if (bundle != null) {
            // A missing key reads as false, which selects the accept-and-next mode.
            isOpenFromMainActivityBundleKey = bundle.getBoolean("open_from_main_activity_bundle_key");
        }
        if (isOpenFromMainActivityBundleKey) {
            acceptCbView.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);

            btnOk.setVisibility(View.VISIBLE);
            btnOk.setOnClickListener(okOnClickListener);
        } else {
            acceptCbView.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            // No listener is set on Next or the accept card here.
            btnOk.setVisibility(View.GONE);
        }
    }

    private void setHtmlTextIntoTextView(String text, TextView textView) {
        // LinkMovementMethod makes links in the parsed HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // API 24 and later use the overload that takes a mode flag; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }

    /**
     * OK acts as a back press; the cast requires the view's context to be an Activity.
     */
    private final View.OnClickListener okOnClickListener = (View v) -> {
        View root = getView();
        if (root == null) {
            return;
        }
        ((Activity) root.getContext()).onBackPressed();
    };
}
