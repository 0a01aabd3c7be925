/*
 * Edits where call recordings are uploaded: it loads the Google Drive account and FTP settings
 * from Prefs into the form, and save() writes them back, chooses the voice cloud and closes the
 * screen. Nothing is stored until the save button is pressed.
 */
package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Prefs;

/**
 * Where call recordings go: the Google Drive account (pref "accountName") and the FTP server.
 */
public class CloudConfigureActivity extends BaseActivity {

    private EditText accountEt, ftpIpEt, ftpPortEt, ftpLoginEt, ftpPasswordEt, ftpFolderEt;
    private CheckBox ftpCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_configure);

        accountEt = findViewById(R.id.cloud_account_et);
        ftpCb = findViewById(R.id.cloud_ftp_cb);
        ftpIpEt = findViewById(R.id.cloud_ftp_ip_et);
        ftpPortEt = findViewById(R.id.cloud_ftp_port_et);
        ftpLoginEt = findViewById(R.id.cloud_ftp_login_et);
        ftpPasswordEt = findViewById(R.id.cloud_ftp_password_et);
        ftpFolderEt = findViewById(R.id.cloud_ftp_folder_et);

        Prefs prefs = Prefs.getPrefsPtr();
        accountEt.setText(prefs.getGoogleDriveAccount());
        ftpCb.setChecked(prefs.getFtp());
        ftpIpEt.setText(prefs.getFtpIp());
        ftpPortEt.setText(prefs.getFtpPort());
        ftpLoginEt.setText(prefs.getFtpLogin());
        ftpPasswordEt.setText(prefs.getFtpPassword());
        ftpFolderEt.setText(prefs.getFtpFolder());

        findViewById(R.id.cloud_save_btn).setOnClickListener(v -> save());
    }

    private void save() {
        Prefs prefs = Prefs.getPrefsPtr();
        String account = accountEt.getText().toString().trim();
        // The account is trimmed first, so spaces alone count as no account in the check below.
        prefs.savePrefsByKey("accountName", account);
        // A ticked FTP box makes FTP the voice cloud; otherwise Drive, once an account is set.
        prefs.setVoiceCloud(ftpCb.isChecked() ? "ftp" : TextUtils.isEmpty(account) ? "" : "googledrive");
        // A ticked box gives "ftp" even when an account is set; unticked with no account gives an
        // empty voice cloud.
        prefs.setFtp(ftpCb.isChecked());
        prefs.setFtpIp(ftpIpEt.getText().toString().trim());
        prefs.setFtpPort(ftpPortEt.getText().toString().trim());
        prefs.setFtpLogin(ftpLoginEt.getText().toString().trim());
        // The password alone is not trimmed, so leading or trailing spaces stay part of it.
        prefs.setFtpPassword(ftpPasswordEt.getText().toString());
        prefs.setFtpFolder(ftpFolderEt.getText().toString().trim());
        Toast.makeText(this, R.string.act_saved, Toast.LENGTH_SHORT).show();
        // Closing right after the toast returns the user to the previous screen with the settings
        // already saved.
        finish();
    }
}
