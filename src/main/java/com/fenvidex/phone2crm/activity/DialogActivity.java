/*
 * Shows the caller as "name (phone)", or just the phone when no name came, and offers yes or no.
 * Yes passes every extra unchanged to CreateCallLogActivity, so that screen sees the same phone,
 * call data and flags; both buttons close this dialog.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.fenvidex.phone2crm.R;

/**
 * Asks whether to save the call just ended. Yes opens the call log screen with the same extras.
 */
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        String phone = getIntent().getStringExtra("phone");
        String name = getIntent().getStringExtra("name");
        TextView callTv = findViewById(R.id.dlg_call_tv);
        callTv.setText(TextUtils.isEmpty(name) ? phone : String.format("%s (%s)", name, phone));

        findViewById(R.id.dlg_yes_btn).setOnClickListener(v -> {
            Intent intent = new Intent(this, CreateCallLogActivity.class);
            if (getIntent().getExtras() != null) {
                // The whole bundle is copied, so keys such as isPhoneNumber reach the next screen
                // without being listed here.
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        });
        findViewById(R.id.dlg_no_btn).setOnClickListener(v -> finish());
    }
}
