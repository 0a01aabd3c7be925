/*
 * Routes startup by checking the code extra first, then the showPrivacyPolicyActivity flag, and
 * only then inflating the layout; the two early paths never call setContentView. The privacy page
 * and the paywall share one container, and their layout buttons call the public click methods
 * here, so those methods must stay public and take a View. Leaving the paywall by Skip or by back
 * always replaces this activity with MainActivity.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.ArrayList;

/**
 * Launcher. On the first run the privacy policy must be accepted, then the paywall is shown once
 * and its Skip (or back) opens the main screen; later runs go straight to the main screen. With
 * the extra "code" it only asks for the missing permissions ("only_add_perm") or opens the
 * overlay permission screen ("only_over_wind_perm").
 */
public class OnboardingActivity extends BaseActivity {
    private static final String TAG = "OnboardingActivity";
    private static final int REQ_PERMISSIONS = 5472;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String code = getIntent().getStringExtra("code");
        if (code != null) {
            Log.d(TAG, "onCreate code: " + code);
            handleCode(code);
            return;
        }

        if (!Prefs.getPrefsPtr().getPrefsBoolByKey("showPrivacyPolicyActivity", true)) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_onboarding);
        // Only on a fresh start; after a configuration change the fragment manager restores
        // whichever page was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.onboarding_container, new PrivacyPolicyFragment())
                    .commit();
        }
    }

    /**
     * Next of the privacy policy page (android:onClick in fragment_privacy_policy).
     */
    public void onPolicyNextClick(View view) {
        // The checkbox lives in the fragment's layout, so it is looked up through the activity and
        // can be null when another page is showing.
        CheckBox acceptCb = findViewById(R.id.policy_accept_cb);
        if (acceptCb == null || !acceptCb.isChecked()) {
            Toast.makeText(this, R.string.act_accept_policy_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both flags end the first run; the service starts only once firstOpenApp is false.
        Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", false);
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.onboarding_container, new PaywallFragment())
                .commit();
    }

    /**
     * Skip of the paywall (android:onClick in fragment_paywall and fragment_paywall_m).
     */
    public void onPaywallSkipClick(View view) {
        openMain();
    }

    @Override
    public void onBackPressed() {
        // On the policy page the default back runs; the fragment is not on the back stack, so the
        // launcher closes without saving acceptance.
        if (getSupportFragmentManager().findFragmentById(R.id.onboarding_container) instanceof PaywallFragment) {
            openMain();
            return;
        }
        super.onBackPressed();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void handleCode(String code) {
        // Below API 23 there are no runtime requests or overlay checks, so both codes just finish.
        if ("only_add_perm".equals(code) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> missing = PermissionsFragment.getMissingPermissions(this);
            // When nothing is missing the activity falls through to finish() at once.
            if (!missing.isEmpty()) {
                // finish() follows in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMISSIONS);
                return;
            }
        } else if ("only_over_wind_perm".equals(code) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The settings screen opens and this activity finishes right after, without
                // waiting for the user's choice.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read; the activity closes whatever the user chose.
        if (REQ_PERMISSIONS == requestCode) {
            finish();
        }
    }
}
