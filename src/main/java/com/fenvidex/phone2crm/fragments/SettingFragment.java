/*
 * Builds the settings screen and keeps each control in sync with stored preferences: CRM choice
 * and login, call-saving rules, call recording and where recorded files are kept. init wires every
 * card from the inflated view on each onStart, and reloadFragment forces that rebuild by detaching
 * and reattaching, so any change that alters which controls are shown ends in a reload. Most
 * toggles first ask CorporateSets.isAllowChange and put the control back when it refuses. Choosing
 * a new CRM clears local tables on an io thread, then runs updateDB and openNewActivity, which
 * sends the user to the login flow that fits the chosen CRM.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.FileHelper;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CloudConfigureActivity;
import com.fenvidex.phone2crm.activity.ConnectionActivity;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.OauthWebActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.FieldList;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.MSDynamicsCustom;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.tools.WorkHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Objects;

import org.json.JSONArray;

public class SettingFragment extends Fragment {

    private final String TAG = "SettingFragment";

    private Button loginBtn;
    private Button logoutBtn;
    private Spinner crmSpinner;
    /**
     * Last spinner position the user confirmed; the selection listener compares against it to tell
     * a real change from its own restore calls.
     */
    private int oldSpinnerSelectedPosition;
    /**
     * Request code passed to Utils.checkPermission for the recording permission and matched again
     * in onRequestPermissionsResult.
     */
    private final int GET_PERMISSION_AUDIO_RECORD = 5570;

    /**
     * True until a CRM change is confirmed or updateDB has run, so loginIntoCrm runs updateDB only
     * for the first login in this fragment instance.
     */
    private boolean isChooseCrm = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    /**
     * init runs on every start rather than once in onCreateView, so stored values are read again
     * and listeners bound again whenever the screen becomes visible; reloadFragment depends on
     * this.
     */
    @Override
    public void onStart() {
        super.onStart();
        Objects.requireNonNull(getActivity()).setTitle(getActivity().getResources().getString(R.string.action_settings));
        View view = getView();
        if (view == null) return;
        init(view);
    }

    private void init(View view) {
        //controls
        loginBtn = view.findViewById(R.id.login_btn);
        logoutBtn = view.findViewById(R.id.logout_btn);
        crmSpinner = view.findViewById(R.id.crm_spinner);
        //youtube
        setYoutubeGuide(view);
        //account preferences card
        setAccountPreferencesCard(view);
        //call rules card
        setCallRulesCard(view);
        //voice note card
        setVoiceNoteCard(view);
    }

    /**
     * Every result reloads the screen, whatever the request code, so the login flow (10001) and
     * the field list (202) both leave the controls showing fresh state.
     */
    @Override
    public void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadFragment();
    }

    /**
     * Handles only the recording request; it reads the live permission state instead of
     * grantResults, and passes any other code to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onReqPermResult reqCode: " + requestCode);
        if (requestCode == GET_PERMISSION_AUDIO_RECORD) {
            try {
                // On grant both the recording flag and the audio description flag are set. On
                // denial the checkbox is unchecked, which fires its listener, so the stored flag
                // goes through the same rules as a user unchecking it.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Log.he(TAG, "onReqPermResult AUDIO_RECORD YES");
                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", true);
                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsdescraudiorecord", true);
                } else {
                    ((CheckBox) getView().findViewById(R.id.record_call_cb)).setChecked(false);
                    String msgDenied = String.format(getString(R.string.permissionDenied), Manifest.permission.RECORD_AUDIO);
                    Log.d(TAG, "onReqPermisResult AudioRec " + msgDenied);
                    Toast.makeText(getActivity(), msgDenied, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "onReqPermResult E: " + e.getMessage());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setVoiceNoteCard(View view) {
        setVoiceNoteSettings(view);
        setRecordCallSettings(view);
    }

    /**
     * Shows the cloud destination button unless recordings go to the CRM, and binds the
     * record-call checkbox with a one-time legal confirmation.
     */
    private void setRecordCallSettings(View view) {
        //cloud configure
        LinearLayout linearLayout = view.findViewById(R.id.destination_configure_layout);
        linearLayout.setVisibility(View.VISIBLE);
        if (Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm")) {
            linearLayout.setVisibility(View.GONE);
        }

        Button configureBtn = view.findViewById(R.id.destination_configure_btn);
        configureBtn.setOnClickListener(v -> {
            Utils.fbAnalytics(getActivity(), "Config_Google_Drive_Set_Click", "", "", "", 1);
            startActivity(new Intent(getActivity(), CloudConfigureActivity.class));
        });

        // From Android M on, a stored true flag without the granted permission is reset to false,
        // so the checkbox never shows recording as on when it cannot work.
        boolean isRecordCall = Prefs.getBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isRecordCall && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                isRecordCall = false;
                Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", false);
            }
        }
        final CheckBox check = view.findViewById(R.id.record_call_cb);
        check.setChecked(isRecordCall);

        check.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            Log.he(TAG, "init record save change - check: " + isCheck);
            // A refused change reverts the box; that revert fires this listener again with the
            // opposite value.
            if (!CorporateSets.isAllowChange("save_record", "" + isCheck)) {
                check.setChecked(!isCheck);
                return;
            }
            // The legal dialog is skipped once it has been confirmed, and also whenever the user
            // turns recording off.
            if (Prefs.getBoolPrefsByKey(Objects.requireNonNull(getContext()),
                    "prefsisconfirmrecording", false)
                    || !isCheck) {
                audioPermissionCheck(isCheck);
            } else {
                String msg = getContext().getString(R.string.recording_legal);
                Log.he(TAG, "msg: " + msg);
                msg = Utils.corectColorInStr(getActivity(), msg, "#65432f", R.color.application_color);
                Log.he(TAG, "msg: " + msg);
                // Confirm stores the confirmation flag, so the dialog shows only once, then goes
                // on to the permission check; Cancel puts the checkbox back.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Mystyle_Dialog);
                builder.setTitle("")
                        .setCancelable(false)
                        .setPositiveButton(getContext().getString(R.string.confirm),
                                (dialog, id) -> {
                                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()),
                                            "prefsisconfirmrecording", true);
                                    audioPermissionCheck(isCheck);
                                })
                        .setNegativeButton(getContext().getString(R.string.cancel),
                                (dialog, id) -> {
                                    check.setChecked(!isCheck);
                                });

                // The two-argument fromHtml only exists from Android N; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(Html.fromHtml(msg));
                }

                AlertDialog alert = builder.create();
                alert.show();
                // The buttons exist only after show(), which is why margins and colour are set
                // after it rather than on the builder.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 10, 15, 0);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(layoutParams);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.application_color));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(layoutParams);
            }
        });
    }

    private void setVoiceNoteSettings(View view) {
        // A true save-folder preference means main memory; false means the SD card radio is
        // checked.
        RadioGroup saveFolderRg = view.findViewById(R.id.save_folder_rb_group);
        TextView sizeOfflineVoiceTv = view.findViewById(R.id.voice_size_tv);
        Button deleteOfflineVoiceBtn = view.findViewById(R.id.clear_voice_space_btn);
        //size voice
        sizeOfflineVoiceTv.setText(getSaveFolderSize());
        //save folder
        final RadioButton mainMemoryRb = view.findViewById(R.id.save_to_main_memory_rb);
        final RadioButton sdRb = view.findViewById(R.id.save_to_sd_rb);
        //check files location
        if (Prefs.getPrefsPtr().getSaveFolder()) mainMemoryRb.setChecked(true);
        else sdRb.setChecked(true);
        //set on folder changer
        saveFolderRg.setOnCheckedChangeListener((radioGroup, id) -> {
            // The group reports the change, and the SD radio's state decides the new value, so the
            // stored flag is its inverse.
            boolean isSaveToSd = sdRb.isChecked();
            Log.he(TAG, "click saveToSD: " + isSaveToSd);
            // On success the size label is recomputed, since the folder being measured comes from
            // the current setting.
            if (CorporateSets.isAllowChange("file_save_sd", "" + isSaveToSd)) {
                Prefs.getPrefsPtr().setSaveFolder(!isSaveToSd);
                sizeOfflineVoiceTv.setText(getSaveFolderSize());
            } else {         //restore radio button back
                // Checking the other radio fires this listener once more with the restored choice.
                if (isSaveToSd) mainMemoryRb.setChecked(true);
                else sdRb.setChecked(true);
            }
        });
        //clear offline voice
        deleteOfflineVoiceBtn.setOnClickListener(v -> {
            //корп настройка
            if (!CorporateSets.isAllowChange("file_delete_after", "true"))
                return;
            //удаляем
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.Mystyle_Dialog);
            // Deletion is gated by the same corporate key as the delete-after-upload checkbox, and
            // only runs after the user confirms; the size label is then refreshed.
            builder.setCancelable(false)
                    .setTitle(R.string.delete_files_question)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        FileHelper.deleteAllRecords(getActivity());
                        sizeOfflineVoiceTv.setText(getSaveFolderSize());
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                            (dialog, id) -> dialog.cancel());
            builder.create().show();

        });
        //delete voice note
        CheckBox deleteOfflineCb = view.findViewById(R.id.delete_record_after_upload_cb);

        // A refused change reverts the checkbox instead of saving it.
        deleteOfflineCb.setChecked(Prefs.getPrefsPtr().getDeleteAfterUpload());
        deleteOfflineCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (CorporateSets.isAllowChange("file_delete_after", "" + isChecked))
                Prefs.getPrefsPtr().setDeleteAfterUpload(isChecked);
            else deleteOfflineCb.setChecked(!isChecked);
        });
    }

    /**
     * The stored rule is applied after the group listener is bound, so checking it passes through
     * setCallRules, which returns early because the rule is unchanged.
     */
    private void setCallRulesCard(View view) {
        RadioGroup rulesRg = view.findViewById(R.id.rules_rb_group);
        rulesRg.setOnCheckedChangeListener(rulesRbGroupCheckedChangeListener);
        //choosing checked radiobutton current rule
        checkedCurrentRule(Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
        //ignore personal call rules
        final CheckBox ignorePersonalRulesCb = view.findViewById(R.id.ignore_personal_rules_cb);
        ignorePersonalRulesCb.setVisibility(View.VISIBLE);
        ignorePersonalRulesCb.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false));
        ignorePersonalRulesCb.setOnCheckedChangeListener(ignorePersonalRulesCheckedChangeListener);
        //track sms
        final CheckBox logSMSCb = view.findViewById(R.id.sms_tracking_cb);
        // The SMS checkbox is hidden, yet still gets its stored value and listener.
        logSMSCb.setVisibility(View.GONE);
        logSMSCb.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false));
        logSMSCb.setOnCheckedChangeListener(smsTrackingCheckedChangeListener);
        //custom search for dynamics
        setSearchForDynamicsFields(view);
    }

    /**
     * Shown only when the current CRM name is "dynamics" and an account is logged in; otherwise
     * the checkbox keeps its layout state.
     */
    private void setSearchForDynamicsFields(View view) {
        if (TextUtils.equals(GetJson.getCrmName(getActivity(), ""), "dynamics") && CrmData.isLogged()) {
            CheckBox dynamicsSearchCb = view.findViewById(R.id.search_dynamics_fields_cb);
            dynamicsSearchCb.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey("dynamicsCustom", false));
            dynamicsSearchCb.setVisibility(View.VISIBLE);
            dynamicsSearchCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Checking saves the flag and fetches custom fields in the background; unchecking
                // only clears the flag.
                if (isChecked) {//call request for customs
                    Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom", true);
                    if (TextUtils.equals(GetJson.getCrmName(getActivity(), ""), "dynamics"))
                        new CustomContactTask(getActivity()).execute();
                } else {
                    Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom", false);
                }
            });
        }
    }

    /**
     * Fetches the custom field list off the main thread and opens FieldList with it, or does
     * nothing when the fetch threw.
     */
    @SuppressLint("StaticFieldLeak")
    class CustomContactTask extends AsyncTask<Void, Void, JSONArray> {
        Context mContext;

        CustomContactTask(Context context) {
            mContext = context;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                // ErrorLog is cleared before the request, so it only holds errors from this fetch.
                ErrorLog.clear();
                return MSDynamicsCustom.listCustomFields(mContext);
            } catch (Exception e) {
                Log.e(TAG, "CustomContactTask -> doInBackground E: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // request failed, nothing to show
            if (jsonArray == null) return;
            // The array is passed as a JSON string under "name". The result comes back with code
            // 202 to onActivityResult, which reloads the screen.
            Intent intentFL = new Intent(mContext, FieldList.class);
            intentFL.putExtra("name", jsonArray.toString());
            startActivityForResult(intentFL, 202);
        }
    }

    /**
     * The status row and the login button share one listener, and logout gets its own.
     */
    private void setAccountPreferencesCard(View view) {
        LinearLayout linearStatus = view.findViewById(R.id.login_status_linear);
        linearStatus.setOnClickListener(loginClickListener);

        loginBtn.setOnClickListener(loginClickListener);
        logoutBtn.setOnClickListener(logoutClickListener);

        TextView testConnectTv = view.findViewById(R.id.test_connect_tv);
        testConnectTv.setOnClickListener(testConnectClickListener);

        //for crm
        setSpinnerData();
        changeLoginStatus(view);
        boolean isLogged = CrmData.isLogged();
        // The CRM spinner stays locked while logged in, and is always locked when Utils.isMulti is
        // false.
        crmSpinner.setEnabled(!isLogged);
        if (!Utils.isMulti()) crmSpinner.setEnabled(false);
        // Logout becomes INVISIBLE and keeps its space, while login becomes GONE.
        logoutBtn.setVisibility(isLogged ? View.VISIBLE : View.INVISIBLE);
        loginBtn.setVisibility(isLogged ? View.GONE : View.VISIBLE);
        //changing visibility for bpm
        showMyPhone(view);
        showSaveAs(view);
    }

    /**
     * The phone-number row is only shown and bound when the stored CRM type is "bpm"; for any
     * other type it is hidden and left unbound.
     */
    private void showMyPhone(View view) {
        String chosenCrm = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        Log.d(TAG, "showMyPhone chosenCrm: " + chosenCrm);
        int visibility = TextUtils.equals(chosenCrm, "bpm") ? View.VISIBLE : View.GONE;
        if (TextUtils.equals(chosenCrm, "bpm")) {
            //how account would be save to crm
            final EditText myPhoneEt = view.findViewById(R.id.my_phone_et);
            //prefs
            String myPhnNumber = Prefs.getPrefsPtr().getPrefsByKey("myphonnmbr");
            // With no saved number, the device line number is read, and any exception from the
            // telephony call is logged and leaves the field empty.
            if (TextUtils.isEmpty(myPhnNumber)) {
                try {
                    TelephonyManager tMgr = (TelephonyManager) getActivity()
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    myPhnNumber = tMgr.getLine1Number();
                } catch (Exception e) {
                    Log.e(TAG, "showMyPhone E: " + e.getMessage());
                }
            }
            myPhoneEt.setText(myPhnNumber);
            // The watcher is added after setText, so the prefilled value is not saved; each later
            // keystroke saves the whole text.
            myPhoneEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Prefs.getPrefsPtr().savePrefsByKey("myphonnmbr", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });
        }
        view.findViewById(R.id.my_phone_linear).setVisibility(visibility);
    }

    /**
     * The save-as choice is, like the phone row, only shown and bound for the "bpm" CRM type.
     */
    private void showSaveAs(View view) {
        String chosenCrm = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        Log.d(TAG, "CHS_CRM_TAG chosenCrm: " + chosenCrm);
        int visibility = TextUtils.equals(chosenCrm, "bpm") ? View.VISIBLE : View.GONE;
        if (TextUtils.equals(chosenCrm, "bpm")) {
            //how account would be save to crm
            final RadioGroup saveSaveAsRg = view.findViewById(R.id.save_as_rg);
            //prefs
            String saveType = new Prefs(getActivity()).getPrefsByKey("savecalltype");
            // With nothing stored, the default is the call-activity tag; the radio button holding
            // that tag is found through findViewWithTag.
            if (TextUtils.isEmpty(saveType)) saveType = getString(R.string.tag_call_activity);
            Log.d(TAG, "CHS_CRM_TAG chosenSaveType: " + saveType);
            //set choice
            ((RadioButton) view.findViewWithTag(saveType)).setChecked(true);
            //change choice
            saveSaveAsRg.setOnCheckedChangeListener((group, checkedId) -> {
                // Each radio button's tag is the value stored, so the layout's tags must match
                // what savePrefsByKey readers expect.
                String chosenTag = view.findViewById(checkedId).getTag().toString();
                Log.d(TAG, "CHS_CRM_TAG chosenTag: " + chosenTag);
                new Prefs(getActivity()).savePrefsByKey("savecalltype", chosenTag);
            });
        }
        view.findViewById(R.id.save_as_linear).setVisibility(visibility);
    }

    /**
     * Turning recording off saves at once; turning it on saves only if Utils.checkPermission
     * reports the permission already held, and otherwise the save is left to
     * onRequestPermissionsResult.
     */
    private void audioPermissionCheck(boolean isCheck) {
        if (isCheck) {
            if (Utils.checkPermission(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO},
                    GET_PERMISSION_AUDIO_RECORD, true, this)) {
                Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", isCheck);
            }
        } else {
            Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", isCheck);
        }
    }

    /**
     * Measures the RecordedCalls folder under FileHelper.getFilePath and creates it when missing,
     * so the label shows 0 instead of failing.
     */
    private String getSaveFolderSize() {
        String saveFolderPath = FileHelper.getFilePath()
                + "/RecordedCalls";
        File f = new File(saveFolderPath);
        if (!f.exists()) {
            f.mkdir();
        }
        // Integer division floors to whole kilobytes, e.g. 1536 bytes gives 1 and 1023 bytes gives
        // 0.
        long folderSizeInK = folderSize(f) / 1024;
        String folderSize = getActivity().getString(R.string.clear) + " %s " + getActivity().getString(R.string.file_size_in_k);
        return String.format(folderSize, folderSizeInK);
    }

    /**
     * Recursively sums file lengths under a directory; null or unlistable directories count as 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        if (directory == null) return 0;
        // list() returns null when the path is not a readable directory, and that check lets
        // listFiles be iterated below.
        if (directory.list() == null) return 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    private void changeLoginStatus(View view) {
        TextView statusTv = view.findViewById(R.id.login_status_tv);
        String connectStatus = getString(CrmData.isLogged() ? R.string.online : R.string.offline);
        statusTv.setTextColor(CrmData.isLogged() ? getResources().getColor(R.color.onlineStatusColor) : getResources().getColor(R.color.offlineStatusColor));
        statusTv.setText(connectStatus);
    }

    private void setYoutubeGuide(View view) {
        LinearLayout linearYoutubeGuide = view.findViewById(R.id.youtube_linear);
        linearYoutubeGuide.setOnClickListener(youtubeClickListener);
        Button youtubeGuideBtn = view.findViewById(R.id.youtube_btn);
        youtubeGuideBtn.setOnClickListener(youtubeClickListener);
    }

    // listeners
    private final View.OnClickListener logoutClickListener = view -> logoutFromCrm();

    private final View.OnClickListener testConnectClickListener = view -> {
        Utils.fbAnalytics(getActivity(), "Config_Test_Connect_Click", "", "", "", 1);
        startActivity(new Intent(getActivity(), ConnectionActivity.class));
    };

    /**
     * The status row is clickable even while logged in, so the action is limited to when the login
     * button is visible.
     */
    private final View.OnClickListener loginClickListener = view -> {
        if (loginBtn.getVisibility() == View.VISIBLE) {
            loginIntoCrm();
        }
    };

    private final View.OnClickListener youtubeClickListener = view -> {
        Utils.fbAnalytics(getActivity(), "Config_YouTube_Guide", "", "", "", 0);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/LNDySmLm-yo")));
    };

    /**
     * With no CRM chosen yet, the spinner is opened instead of a login. Otherwise the first login
     * runs updateDB, which goes on to openNewActivity, and later logins open it directly.
     */
    private void loginIntoCrm() {
        String crmType = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        if (TextUtils.equals(crmType, "choosecrm")) {
            crmSpinner.requestFocus();
            crmSpinner.performClick();
            return;
        }
        if (isChooseCrm)
            updateDB();
        else
            openNewActivity();
    }

    /**
     * After confirmation this clears stored credentials and reloads, so the screen shows the
     * logged-out state.
     */
    private void logoutFromCrm() {
        final View view = getView();
        if (view == null) return;

        androidx.appcompat.app.AlertDialog.Builder builder;

        builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.Mystyle_Dialog);
        builder.setCancelable(false)
                .setTitle(getActivity().getResources().getString(R.string.wanna_sign_out))
                .setPositiveButton(getActivity().getResources().getString(R.string.sign_out), (dialog, which) -> {
                    CrmData.clearAccountCredential();
                    Utils.fbAnalytics(getActivity(), "Config_CRM_Dissconnect", "", "", "", 1);
                    // For this one CRM name the global database id is also reset to -1.
                    if (TextUtils.equals(GetJson.getCrmName(getActivity(),""), "workbooks"))
                        GlobalVariables.workbooksDBId = -1;
                    reloadFragment();
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    private void reloadFragment() {
        // Detaching and attaching recreates the view, and onStart then runs init again. They go in
        // two transactions: one holding both leaves the view as it is.
        getFragmentManager().beginTransaction().detach(SettingFragment.this).commitNow();
        getFragmentManager().beginTransaction().attach(SettingFragment.this).commit();
    }

    /**
     * The type and name arrays are indexed in parallel: a spinner position picks the display name
     * from one and the stored type from the other.
     */
    private void setSpinnerData() {
        try {
            @SuppressLint("ResourcesType")
            final String[] arrType = getResources().getStringArray(R.array.crm_types_array);
            @SuppressLint("ResourcesType") final String[] arrName = getResources().getStringArray(R.array.crm_names_array);
            @SuppressLint("ResourcesType") final ArrayAdapter<?> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_row, R.id.spinner_srm_name, arrName);
            crmSpinner.setAdapter(adapter);
            // The saved position is applied before the listener is set, and the confirmed position
            // is taken from the spinner itself.
            int position = Prefs.getIntPrefsByKey(getActivity(), "crm_position", 0);
            crmSpinner.setSelection(position);
            oldSpinnerSelectedPosition = crmSpinner.getSelectedItemPosition();

            AdapterView.OnItemSelectedListener onSelectedListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> av, View v, final int pos, long id) {
                    // Restoring the old position after a refusal also calls this listener, and
                    // that equal position is ignored here, which stops a loop.
                    if (pos != oldSpinnerSelectedPosition) {
                        // When the previous type is "choosecrm", nothing is stored yet and a
                        // simple confirm is shown; otherwise the dialog warns that local data will
                        // be deleted, since updateCrmInformation clears the contact and record
                        // tables.
                        if (TextUtils.equals(arrType[oldSpinnerSelectedPosition], "choosecrm")) {
                            WorkHelper.showDlg3(getActivity(), arrName[pos],
                                    getResources().getString(R.string.choose_this_crm),
                                    getResources().getString(R.string.yes), view -> {
                                        crmSpinner.setSelection(pos);
                                        oldSpinnerSelectedPosition = pos;
                                        isChooseCrm = false;
                                        updateCrmInformation(pos, arrName[pos], arrType[pos]);
                                    },
                                    getResources().getString(R.string.no), view -> crmSpinner.setSelection(oldSpinnerSelectedPosition),
                                    null, null, null);
                        } else {
                            try {
                                WorkHelper.showDlg3(getActivity(), getResources().getString(R.string.change_crm_dlg),
                                        getResources().getString(R.string.delete_msg_dlg), getResources().getString(R.string.ok), view -> {
                                            crmSpinner.setSelection(pos);
                                            oldSpinnerSelectedPosition = pos;
                                            isChooseCrm = false;
                                            updateCrmInformation(pos, arrName[pos], arrType[pos]);
                                        }, getResources().getString(R.string.cancel), view -> crmSpinner.setSelection(oldSpinnerSelectedPosition), null, null, null);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }

                        }
                        // The event is reported for every differing selection, before the user
                        // answers the dialog.
                        Utils.fbAnalytics(getActivity(), "Config_Select_CRM", "", arrType[pos], "", 1);
                        Log.he(TAG, "changeTypeCrm 1: " + arrType[pos]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            };

            crmSpinner.setOnItemSelectedListener(onSelectedListener);
        } catch (Exception e) {
            Log.e(TAG, "setSpinner: " + e.getMessage());
        }
    }

    private void updateCrmInformation(int pos, String name, String type) {
        // Deletion runs on an io thread and updateDB runs on the main thread only after it
        // completes. The prefs below are written at once, so the new CRM type is already stored
        // when updateDB runs. On error the trace is printed and updateDB is skipped. The current
        // CRM is reloaded from the new type at once, so the login screen opens for the chosen CRM.
        Completable.fromAction(this::clearPredCRMData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateDB, Throwable::printStackTrace);
        Prefs.saveIntPrefsByKey(getActivity(), "crm_position", pos);
        new Prefs(getActivity()).savePrefsByKey("NameCRM", name);
        new Prefs(getActivity()).savePrefsByKey("TypeCRM", type);
        CrmData.setDfaultCurrentCrm(getActivity());
    }

    // удаляем данные
    private void clearPredCRMData() {
        // Empties the contacts and records tables of the previous CRM; an SQL error is logged and
        // the other steps still finish.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.execSQL("delete from contacts");
            db.execSQL("delete from records");
        } catch (Exception ex) {
            Log.e(TAG, "clearPredCRMData;E " + ex.getMessage ());
        } finally {
            // Closing in finally pairs with openDatabase even when a delete fails.
            DBManager.getInstance().closeDatabase();
            Log.d(TAG, "clearPredCRMData");
        }
    }

    /**
     * Runs the two Utils.updateDB calls and then the login flow; if either throws, the error is
     * logged and no login screen opens.
     */
    private void updateDB() {
        try {
            Utils.updateDB(getActivity(), "save_set");
            Utils.updateDB(getActivity(), "log_set");
            isChooseCrm = false;
            openNewActivity();
        } catch (Exception e) {
            Log.e(TAG, "updateDB: " + e.getMessage());
        }
    }

    /**
     * A refused change reverts the checkbox rather than saving it.
     */
    private final CompoundButton.OnCheckedChangeListener ignorePersonalRulesCheckedChangeListener = (buttonView, isChecked) -> {
        if (CorporateSets.isAllowChange("ignore_personal", isChecked + ""))
            Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", isChecked);
        else buttonView.setChecked(!isChecked);
    };

    private final RadioGroup.OnCheckedChangeListener rulesRbGroupCheckedChangeListener = (group, id) -> setCallRules(group);

    /**
     * Picks the login route for the current CRM name after checking that the device is online and
     * that a CRM has been chosen.
     */
    private void openNewActivity() {
        final View view = getView();
        if (view == null) return;
        //интернет
        if (!Utils.isOnline(getActivity())) {
            Utils.showInforamtionAlterDialog(getActivity(), R.string.warning,
                    R.string.no_internet);
            return;
        }
        String crmName = GetJson.getCrmName(getActivity(), "");
        if (TextUtils.equals(crmName, "choosecrm")) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.choose_crm),
                    Toast.LENGTH_SHORT).show();
        } else {
            Utils.fbAnalytics(getActivity(), "Config_Login_Start", "", "", "", 1);
            // Only this fixed list of names, with an auth_type of "oauth", goes to the web OAuth
            // screen.
            if ((TextUtils.equals(crmName, "nimble") ||
                    TextUtils.equals(crmName, "infusionsoft") ||
                    TextUtils.equals(crmName, "pipedrive") ||
                    TextUtils.equals(crmName, "hubspot") ||
                    TextUtils.equals(crmName, "capsule") ||
                    TextUtils.equals(crmName, "amo") ||
                    TextUtils.equals(crmName, "zoho")) &&
                    "oauth".equalsIgnoreCase(CrmData.getAccountParam("", "auth_type", ""))) {
                Utils.fbAnalytics(getActivity(), "Config_Login_Start_Oauth", "", "", "", 1);
                startActivity(new Intent(getActivity(), OauthWebActivity.class));
                return;
            }
            // login with Outlook
            if (TextUtils.equals(crmName, "Outlook CRM") && CrmData.getAccountParam("",
                    "auth_type", "").equalsIgnoreCase("oauth")) {
                // The auth activity is loaded by class name; if it is absent the error is logged
                // and nothing opens.
                Class<?> authActivity = null;
                try {
                    authActivity = Class.forName("entity.OutlookAuthActivity");
                } catch (ClassNotFoundException e) {
                    Log.e("LOG_TAG", "entity.OutlookAuthActivity not found; " + e.getMessage());
                }
                if (authActivity == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), authActivity);

                startActivity(intent);
                return;
            }

            // Any name other than "dynamics" uses the standard login screen with request code
            // 10001, whose result reloads the screen.
            if (!TextUtils.equals(crmName, "dynamics")) {
                Utils.fbAnalytics(getActivity(), "Config_Login_Start_Usually", "", "", "", 1);
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10001);
            }

            //choose dynamics type
            if (TextUtils.equals(crmName, "dynamics")) {

                //restore position of checked dynamics
                int defChecked = 0;
                // The preselected item is 1 only when logged in with the GP flag set, so one item
                // is always checked when OK is pressed.
                if (CrmData.isLogged() && Prefs.getPrefsPtr().isDynamicsGP())
                    defChecked = 1;

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.Mystyle_Dialog);
                builder.setSingleChoiceItems(new CharSequence[]{"Dynamics", "Dynamics GP"}, defChecked, (dialog, which) -> Log.d(TAG, "openNewActivity; checked CRM #" + which, 3)
                );

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Position 0 clears the GP flag and 1 sets it; the current CRM is reloaded
                    // before the login opens, so the login uses the chosen variant.
                    int checkedItemPos = ((androidx.appcompat.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
                    Log.d(TAG, "openNewActivity; setPositiveButton, onClick: checked " + checkedItemPos + " (1 - GP)", 3);
                    if (checkedItemPos == 0) {
                        // dynamics crm
                        Prefs.getPrefsPtr().setDynamicsGP(false);
                        CrmData.setDfaultCurrentCrm(getActivity());
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10001);
                    } else if (checkedItemPos == 1) {
                        // dynamics gp
                        Prefs.getPrefsPtr().setDynamicsGP(true);
                        CrmData.setDfaultCurrentCrm(getActivity());
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10001);
                    }
                    Utils.fbAnalytics(getActivity(), "Config_Login_Start_Usually", "", "", "", 1);
                    dialog.dismiss();
                });
                builder.setTitle(R.string.choose_crm_type);
                builder.create().show();
            }
            // init runs again right away; the dynamics dialog is still open then, since show()
            // does not wait for an answer.
            init(view);
        }
    }

    /**
     * Saves the flag, shows or hides the SMS log menu entry, and on M and up asks for READ_SMS
     * when it is missing.
     */
    private final CompoundButton.OnCheckedChangeListener smsTrackingCheckedChangeListener = (buttonView, isChecked) -> {
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", isChecked);
        //находим меню
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_sms_logs).setVisible(isChecked);

        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request is made through the activity with code 1, so its result goes to the
                // activity, not to this fragment's onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_SMS}, 1);
                }
            }
        }
    };

    /**
     * The rule stored is the checked button's position among the group's children, so the layout
     * order of the radio buttons defines the rule numbers.
     */
    private void setCallRules(RadioGroup group) {
        int idxCurrentButton = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        int oldRule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");
        // An unchanged rule returns here, which also ends the callbacks fired when
        // checkedCurrentRule or a restore checks a button.
        if (idxCurrentButton == oldRule) return;
        // When refused, the old button is checked again; a negative stored rule restores child 1.
        if (!CorporateSets.isAllowChange("rule", "" + idxCurrentButton)) {
            Log.d(TAG, "setRule deny");
            //восстанавливаем прежнее правило
            ((RadioButton) group.getChildAt(oldRule < 0 ? 1 : oldRule)).setChecked(true);
        } else {
            // The UI is updated before saving, so the account-type group appears at once when rule
            // 3 is picked.
            checkedCurrentRule(idxCurrentButton);
            //save rule in shared preferences
            Prefs.getPrefsPtr().saveRules(idxCurrentButton);
        }
    }

    /**
     * Checks the button for the rule and hides the account-type group, which only rule 3 shows
     * again.
     */
    private void checkedCurrentRule(int rule) {
        final View view = getView();
        if (view == null) return;
        //find per account type rg
        final RadioGroup accountTypeRg = view.findViewById(R.id.account_type_rb_group);
        accountTypeRg.setVisibility(View.GONE);
        accountTypeRg.setOnCheckedChangeListener(autoRbGroupCheckedChangeListener);
        //radio buttons
        RadioButton neverBtn = view.findViewById(R.id.never_ask_rb);
        RadioButton askBtn = view.findViewById(R.id.always_ask_rb);
        RadioButton doNotSaveBtn = view.findViewById(R.id.do_not_save_rb);
        RadioButton automaticallyBtn = view.findViewById(R.id.save_automatically_rb);
        //check
        switch (rule) {
            // 0, 2 and 3 map to their buttons; every other value, including 1 and negatives,
            // checks always-ask.
            case 0:
                neverBtn.setChecked(true);
                break;
            case 3:
                automaticallyBtn.setChecked(true);
                accountTypeRg.setVisibility(View.VISIBLE);
                setAccountType(view);
                break;
            case 2:
                doNotSaveBtn.setChecked(true);
                break;
            default:
                askBtn.setChecked(true);
                break;
        }
    }

    /**
     * Each button's tag goes to CrmData.fillAdditionView, and the checks below read each button's
     * visibility after that call.
     */
    private void setAccountType(View view) {
        RadioButton leadBtn = view.findViewById(R.id.lead_type_rb);
        RadioButton contactBtn = view.findViewById(R.id.contact_type_rb);
        RadioButton accountBtn = view.findViewById(R.id.account_type_rb);
        CrmData.fillAdditionView((String) leadBtn.getTag(), leadBtn);
        CrmData.fillAdditionView((String) contactBtn.getTag(), contactBtn);
        CrmData.fillAdditionView((String) accountBtn.getTag(), accountBtn);
        // Stored 0, 1 and 2 check lead, contact or account only if that button is visible, or
        // leave it unchecked.
        int defaultType = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        switch (defaultType) {
            case 2:
                if (accountBtn.getVisibility() == View.VISIBLE)
                    accountBtn.setChecked(true);
                break;
            case 1:
                if (contactBtn.getVisibility() == View.VISIBLE)
                    contactBtn.setChecked(true);
                break;
            case 0:
                if (leadBtn.getVisibility() == View.VISIBLE)
                    leadBtn.setChecked(true);
                break;
            // Any other stored value picks the first visible button in lead, contact, account
            // order.
            default:
                if (leadBtn.getVisibility() == View.VISIBLE)
                    leadBtn.setChecked(true);
                else if (contactBtn.getVisibility() == View.VISIBLE)
                    contactBtn.setChecked(true);
                else if (accountBtn.getVisibility() == View.VISIBLE)
                    accountBtn.setChecked(true);

        }
    }

    /**
     * Maps the checked button's tag to a type (lead 0, contact 1, account 2) and saves it unless
     * CorporateSets refuses.
     */
    private final RadioGroup.OnCheckedChangeListener autoRbGroupCheckedChangeListener = (group, id) -> {
        int oldType = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        //check
        int type;
        RadioButton rb = group.findViewById(id);
        // A null button means the group was cleared, as rb.setChecked(false) below does, so
        // nothing is saved.
        if (rb == null) return;
        if (TextUtils.isEmpty(rb.getTag().toString())) return;
        //set type
        String tag = rb.getTag().toString();
        if (TextUtils.isEmpty(tag)) return;
        switch (tag) {
            case "lead":
                type = 0;
                break;
            case "contact":
                type = 1;
                break;
            case "account":
                type = 2;
                break;
            default:
                Log.e(TAG, "contactLeadListener Unkn TAG");
                return;
        }
        //visible name
        StringBuilder accountTypes = new StringBuilder();
        // Builds the string of visible child indices; with lead and contact visible and contact
        // chosen, the check gets "01 1".
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).getVisibility() == View.VISIBLE)
                accountTypes.append(i);
        //restrictions
        if (!CorporateSets.isAllowChange("save_to", "" + accountTypes + " " + type)) {
            // The refused button is unchecked, which fires this listener again with a null button
            // and returns early.
            rb.setChecked(false);
            // The stored type is used as a child index, so this relies on the group's children
            // being in type order 0, 1, 2.
            if (oldType > -1 && oldType < group.getChildCount())
                ((RadioButton) group.getChildAt(oldType)).setChecked(true);
            return;
        }
        Prefs.getPrefsPtr().savePrefsByKey("accountKey", type);
    };
}
