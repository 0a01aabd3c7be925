package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.ContactInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * What every CRM configuration shares: the record form that NewCall shows (driven by the "forms"
 * section of the CRM's config_data_send raw file), the correction of missing save settings (from
 * the save_set raw file) and the CRM calls, which answer "failed" here. A CRM with a real
 * connector overrides the calls.
 */
public class EntityBaseConfig {
    private static final String TAG = "EntityBaseConfig";

    protected final Context context;

    // The form currently shown by NewCall.
    private Activity formActivity;
    private String formTypeTask;
    private final List<JSONObject> formFields = new ArrayList<>();
    private final List<EditText> formEdits = new ArrayList<>();
    private JSONObject configureData;

    public EntityBaseConfig(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public String createContactInCrm(Context ctx, ContactInfo contact) {
        Log.e(TAG, "createContactInCrm not supported for " + crmName());
        return null;
    }

    public JSONArray searchObjectEvent(Context ctx, String phone, boolean all) {
        Log.e(TAG, "searchObjectEvent not supported for " + crmName());
        return null;
    }

    public String sendDataAboutCallToCrm(Context ctx, ContactInfo contact) {
        Log.e(TAG, "sendDataAboutCallToCrm not supported for " + crmName());
        return null;
    }

    public boolean updateDataAboutCallToCrm(Context ctx, String crmCallId, String description) {
        Log.e(TAG, "updateDataAboutCallToCrm not supported for " + crmName());
        return false;
    }

    public String createAdditionRecord(Context ctx, JSONObject record, ContactInfo contact) {
        Log.e(TAG, "createAdditionRecord not supported for " + crmName());
        return null;
    }

    /**
     * One cheap authenticated request with the stored account data; true when the CRM accepts it.
     */
    public boolean verifyLogin(Context ctx) {
        Log.e(TAG, "verifyLogin not supported for " + crmName());
        return false;
    }

    protected String crmName() {
        return getClass().getSimpleName();
    }

    /**
     * Writes each setting of the CRM's save set (a flat JSON object: preference key to default
     * value) into the "Prefs" file when that key has no value yet.
     */
    public void correctSaveSet(Context ctx) throws JSONException {
        JSONObject saveSet = readRawJson(ctx, GetJson.getSaveSet(ctx));
        SharedPreferences sp = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Iterator<String> keys = saveSet.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sp.contains(key)) continue;
            Object val = saveSet.get(key);
            if (val instanceof Boolean) {
                editor.putBoolean(key, (Boolean) val);
            } else if (val instanceof Integer) {
                editor.putInt(key, (Integer) val);
            } else if (val instanceof Long) {
                editor.putLong(key, (Long) val);
            } else {
                editor.putString(key, String.valueOf(val));
            }
            Log.d(TAG, "correctSaveSet " + crmName() + " " + key + " = " + val);
        }
        editor.commit();
    }

    /**
     * The layout that holds the form; throws when the CRM has no form for this record type.
     */
    public int getInflateResourceId(String typeTask) throws JSONException {
        getFormConfig(typeTask);
        return R.layout.crm_record_form;
    }

    /**
     * Prepares an empty form for a new record; default values come from the config.
     */
    public void configureInflateView(Activity activity, String typeTask, View inflated) throws JSONException {
        buildForm(activity, typeTask, inflated);
        for (int i = 0; i < formFields.size(); i++) {
            formEdits.get(i).setText(defaultValue(formFields.get(i).optString("default")));
        }
    }

    /**
     * Fills the form from a record made earlier by this form (its "typeTask" picks the form).
     */
    public void configureInflateView(Activity activity, JSONObject editData, View inflated) throws JSONException {
        buildForm(activity, editData.getString("typeTask"), inflated);
        for (int i = 0; i < formFields.size(); i++) {
            formEdits.get(i).setText(editData.optString(formFields.get(i).getString("name")));
        }
    }

    /**
     * Checks the form: false (and a toast) when a required field is empty or a value does not
     * match its pattern; otherwise the record is built for getConfigureDataJson().
     */
    public boolean saveDataToJson() throws JSONException {
        if (formTypeTask == null) return false;
        JSONObject data = new JSONObject();
        data.put("typeTask", formTypeTask);
        for (int i = 0; i < formFields.size(); i++) {
            JSONObject field = formFields.get(i);
            EditText edit = formEdits.get(i);
            String name = field.getString("name");
            String value = edit.getText().toString().trim();
            String error = null;
            if (value.isEmpty()) {
                if (field.optBoolean("required")) error = context.getString(R.string.crm_form_required, fieldLabel(name));
            } else {
                String pattern = field.optString("pattern");
                if (!pattern.isEmpty() && !value.matches(pattern))
                    error = context.getString(R.string.crm_form_invalid, fieldLabel(name));
            }
            if (error != null) {
                edit.setError(error);
                edit.requestFocus();
                Toast.makeText(formActivity != null ? formActivity : context, error, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!value.isEmpty()) data.put(name, value);
        }
        configureData = data;
        return true;
    }

    public JSONObject getConfigureDataJson() throws JSONException {
        if (configureData == null) {
            configureData = new JSONObject().put("typeTask", formTypeTask == null ? "" : formTypeTask);
        }
        return configureData;
    }

    private JSONObject getFormConfig(String typeTask) throws JSONException {
        JSONObject forms = readRawJson(context, GetJson.getConfigData(context)).optJSONObject("forms");
        JSONObject form = forms == null ? null : forms.optJSONObject(typeTask);
        if (form == null) throw new JSONException("no " + typeTask + " form for " + crmName());
        return form;
    }

    private void buildForm(Activity activity, String typeTask, View inflated) throws JSONException {
        JSONArray fields = getFormConfig(typeTask).getJSONArray("fields");
        LinearLayout container = inflated.findViewById(R.id.crm_form_fields);
        container.removeAllViews();
        formActivity = activity;
        formTypeTask = typeTask;
        formFields.clear();
        formEdits.clear();
        configureData = null;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("name");
            TextView label = new TextView(activity);
            label.setText(fieldLabel(name));
            container.addView(label);
            EditText edit = new EditText(activity);
            edit.setTag(name);
            edit.setInputType(inputType(field.optString("input")));
            container.addView(edit);
            formFields.add(field);
            formEdits.add(edit);
        }
    }

    private String fieldLabel(String name) {
        switch (name) {
            case "subject":
                return context.getString(R.string.crm_form_subject);
            case "note":
                return context.getString(R.string.crm_form_note);
            case "due_date":
                return context.getString(R.string.crm_form_due_date);
            case "due_time":
                return context.getString(R.string.crm_form_due_time);
            case "value":
                return context.getString(R.string.crm_form_value);
            case "currency":
                return context.getString(R.string.crm_form_currency);
            default:
                return new Prefs(context).getNameFieldWithType(name);
        }
    }

    /**
     * The InputType for the "input" of a field in a CRM config (record forms and login fields).
     */
    public static int inputType(String input) {
        switch (input) {
            case "url":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case "password":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case "multiline":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            case "date":
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            case "time":
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
            case "number":
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * "{date}" is today as yyyy-MM-dd, "{time}" the current time as HH:mm; anything else is used
     * as it is.
     */
    private static String defaultValue(String def) {
        if ("{date}".equals(def)) return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if ("{time}".equals(def)) return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        return def;
    }

    /**
     * The JSON object held in a raw resource; an empty object for resource id 0.
     */
    public static JSONObject readRawJson(Context ctx, int resId) throws JSONException {
        if (resId == 0) return new JSONObject();
        try (InputStream in = ctx.getResources().openRawResource(resId)) {
            String text = new String(Utils.readAll(in), "UTF-8").trim();
            return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
        } catch (java.io.IOException e) {
            throw new JSONException("raw " + resId + ": " + e.getMessage());
        }
    }
}
