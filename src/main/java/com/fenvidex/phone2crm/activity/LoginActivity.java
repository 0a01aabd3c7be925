/*
 * Builds the login form at startup. On submit it walks the view tree for tagged EditTexts, maps
 * each one to a credential slot, saves all five slots and checks them against the CRM on a worker
 * thread. saveCrmAccountInfo runs before the check, whatever its outcome. onVerified stores the
 * result as the logged-in flag, then either closes with RESULT_OK or re-enables the form with an
 * error.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;

import java.util.ArrayList;

/**
 * Login to the current CRM. The fields come from CrmData.fillAuthView (EditTexts tagged with the
 * field names of the CRM's login set, and with the credential each fills under R.id.login_store);
 * the credentials are saved, then checked against the CRM.
 * RESULT_OK only after the CRM accepted them.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private LinearLayout fieldsLayout;
    private Button loginBtn;
    private ProgressBar progressBar;
    private TextView msgTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        fieldsLayout = findViewById(R.id.login_fields);
        loginBtn = findViewById(R.id.login_submit_btn);
        progressBar = findViewById(R.id.login_pb);
        msgTv = findViewById(R.id.login_msg_tv);

        // fillAuthView fills fieldsLayout and may hide it; its visibility afterwards is how this
        // screen learns whether a login set exists.
        CrmData.fillAuthView("", fieldsLayout);
        if (fieldsLayout.getVisibility() != View.VISIBLE) {
            // No current CRM or no login set for it.
            msgTv.setText(R.string.choose_crm);
            loginBtn.setEnabled(false);
        }
        loginBtn.setOnClickListener(v -> onLoginClick());
    }

    private void onLoginClick() {
        msgTv.setText("");
        // Slots the form does not contain stay as empty strings when saved.
        String url = "", userName = "", password = "", key = "", securityKey = "";
        ArrayList<EditText> fields = new ArrayList<>();
        collectFields(fieldsLayout, fields);
        for (EditText field : fields) {
            String value = field.getText().toString().trim();
            // The first empty field stops the submit with an error on that field, and nothing is
            // saved.
            if (TextUtils.isEmpty(value)) {
                field.setError(getString(R.string.act_field_required));
                field.requestFocus();
                return;
            }
            String name = (String) field.getTag();
            // The login_store tag, not the plain name tag, picks the slot; the name tag is used
            // only in the log line.
            switch ((String) field.getTag(R.id.login_store)) {
                case "url":
                    url = value;
                    break;
                case "user_name":
                    userName = value;
                    break;
                case "password":
                    password = value;
                    break;
                case "key":
                    key = value;
                    break;
                case "security_key":
                    securityKey = value;
                    break;
                default:
                    Log.e(TAG, "onLoginClick unknown field: " + name);
            }
        }

        CrmData.saveCrmAccountInfo(url, userName, password, key, securityKey, false);

        final EntityBaseConfig crm = CrmData.getConfigureCRM();
        final Context appContext = getApplicationContext();
        // Disabled while the check runs, so a second tap cannot start another verification thread.
        loginBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        msgTv.setText(R.string.act_checking_connection);
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = crm != null && crm.verifyLogin(appContext);
            } catch (Exception e) {
                Log.e(TAG, "verifyLogin E: " + e.getMessage());
            }
            final boolean verified = ok;
            runOnUiThread(() -> onVerified(verified));
        }).start();
    }

    private void onVerified(boolean verified) {
        Log.d(TAG, "onVerified: " + verified);
        // Recorded before the isFinishing check, so the login state is stored even if the screen
        // is already closing.
        CrmData.setLogged(verified);
        if (isFinishing()) return;
        if (verified) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        progressBar.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        msgTv.setText(R.string.act_login_failed);
    }

    /**
     * Depth-first walk that collects the EditTexts whose plain tag is a String, in layout order;
     * that order decides which empty field gets the error first. Other views and untagged
     * EditTexts are ignored.
     */
    private static void collectFields(View view, ArrayList<EditText> out) {
        if (view instanceof EditText) {
            if (view.getTag() instanceof String) out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectFields(group.getChildAt(i), out);
            }
        }
    }
}
