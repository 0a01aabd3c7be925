package com.fenvidex.phone2crm.structure;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The account of one CRM: credentials, logged flag and account params, kept in the "Prefs" file
 * under keys "crm_<type>_...". Account params start from the "account" section of the CRM's
 * config_data_send raw file; the login fields come from its log_set raw file (log_set_debug in
 * debug mode); which of lead/contact/account the CRM has comes from the "addition" section.
 */
public class CrmLogInfo {
    private static final String TAG = "CrmLogInfo";

    public String type;
    public int itmp = 0;
    public String ttmp = "";

    private final Context context;
    private JSONObject config;
    private JSONObject params;
    private String crmUrl;
    private String crmUserName;
    private String crmPassword;
    private String crmKey;
    private String crmSecurityKey;
    private boolean logged;

    /**
     * The CRM at this index of R.array.crm_types_array.
     */
    public CrmLogInfo(int position) throws JSONException {
        context = Phone2CrmApplication.getAppContext();
        type = context.getResources().getStringArray(R.array.crm_types_array)[position];
        load();
    }

    /**
     * The current CRM (pref "TypeCRM").
     */
    public CrmLogInfo(Context ctx) throws JSONException {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        type = GetJson.getCrmName(context, "");
        load();
    }

    private String key(String name) {
        return "crm_" + type + "_" + name;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    private void load() throws JSONException {
        config = EntityBaseConfig.readRawJson(context, GetJson.getConfigData(context));
        SharedPreferences sp = prefs();
        crmUrl = sp.getString(key("url"), "");
        crmUserName = sp.getString(key("user_name"), "");
        crmPassword = sp.getString(key("password"), "");
        crmKey = sp.getString(key("key"), "");
        crmSecurityKey = sp.getString(key("security_key"), "");
        logged = sp.getBoolean(key("logged"), false);

        // Defaults from the config, with the values saved for this account over them.
        JSONObject account = config.optJSONObject("account");
        params = account == null ? new JSONObject() : new JSONObject(account.toString());
        String stored = sp.getString(key("params"), "");
        if (!TextUtils.isEmpty(stored)) {
            JSONObject storedParams = new JSONObject(stored);
            Iterator<String> groups = storedParams.keys();
            while (groups.hasNext()) {
                String group = groups.next();
                JSONObject from = storedParams.getJSONObject(group);
                JSONObject to = params.optJSONObject(group);
                if (to == null) {
                    to = new JSONObject();
                    params.put(group, to);
                }
                Iterator<String> names = from.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    to.put(name, from.get(name));
                }
            }
        }
    }

    /**
     * Writes credentials, the logged flag and the account params.
     */
    public void save() {
        prefs().edit()
                .putString(key("url"), crmUrl)
                .putString(key("user_name"), crmUserName)
                .putString(key("password"), crmPassword)
                .putString(key("key"), crmKey)
                .putString(key("security_key"), crmSecurityKey)
                .putBoolean(key("logged"), logged)
                .putString(key("params"), params.toString())
                .commit();
    }

    public String getAccountParam(String group, String name, String def) {
        JSONObject g = params.optJSONObject(group);
        if (g == null || !g.has(name)) return def;
        return g.optString(name, def);
    }

    public boolean getAccountParam(String group, String name, boolean def) {
        JSONObject g = params.optJSONObject(group);
        if (g == null) return def;
        return g.optBoolean(name, def);
    }

    public int getAccountParam(String group, String name, int def) {
        JSONObject g = params.optJSONObject(group);
        if (g == null) return def;
        return g.optInt(name, def);
    }

    public void setAccountParam(String group, String name, boolean value) {
        putParam(group, name, value);
    }

    public void setAccountParam(String group, String name, String value) {
        putParam(group, name, value);
    }

    public void setAccountParam(String group, String name, int value) {
        putParam(group, name, value);
    }

    private void putParam(String group, String name, Object value) {
        try {
            JSONObject g = params.optJSONObject(group);
            if (g == null) {
                g = new JSONObject();
                params.put(group, g);
            }
            g.put(name, value);
        } catch (JSONException e) {
            Log.e(TAG, "setAccountParam " + type + " " + group + "/" + name + " E: " + e.getMessage());
        }
    }

    public void setCrmUrl(String crmUrl) {
        this.crmUrl = crmUrl;
    }

    public void setCrmUserName(String crmUserName) {
        this.crmUserName = crmUserName;
    }

    public void setCrmPassword(String crmPassword) {
        this.crmPassword = crmPassword;
    }

    public void setCrmKey(String crmKey) {
        this.crmKey = crmKey;
    }

    public void setCrmSecurityKey(String crmSecurityKey) {
        this.crmSecurityKey = crmSecurityKey;
    }

    public String getCrmUrl() {
        return crmUrl;
    }

    public String getCrmUserName() {
        return crmUserName;
    }

    public String getCrmPassword() {
        return crmPassword;
    }

    public String getCrmKey() {
        return crmKey;
    }

    public String getCrmSecurityKey() {
        return crmSecurityKey;
    }

    /**
     * The flag is written to the preferences at once, since callers set it after saving the
     * credentials.
     */
    public void setLogged(boolean logged) {
        this.logged = logged;
        prefs().edit().putBoolean(key("logged"), logged).commit();
    }

    public boolean isLogged() {
        return logged;
    }

    /**
     * Whether the CRM has this record kind: the "addition" section of the config, e.g. group
     * "lead" item "visible". A crmType other than this account's type gives def.
     */
    public boolean getAdditionParam(String group, String item, String crmType, boolean def) {
        if (!TextUtils.isEmpty(crmType) && !crmType.equals(type)) return def;
        JSONObject addition = config.optJSONObject("addition");
        JSONObject g = addition == null ? null : addition.optJSONObject(group);
        if (g == null) return def;
        return g.optBoolean(item, def);
    }

    /**
     * Shows parent (a lead/contact/account choice, group = its tag) only when the CRM has that
     * kind, and gives it the CRM's own name for it ("label" in the config).
     */
    public void fillAdditionView(String group, View parent) {
        boolean visible = getAdditionParam(group, "visible", type, false);
        parent.setVisibility(visible ? View.VISIBLE : View.GONE);
        JSONObject addition = config.optJSONObject("addition");
        JSONObject g = addition == null ? null : addition.optJSONObject(group);
        if (visible && g != null && parent instanceof TextView && g.has("label")) {
            ((TextView) parent).setText(new Prefs(context).getNameFieldWithType(g.optString("label")));
        }
    }

    /**
     * Adds the login fields of this group (the "auth" section of the log set) to parent, a
     * ViewGroup: for each a label and an EditText whose tag is the field name (its "store" under
     * R.id.login_store), filled with the stored value. Without fields for the group, parent is
     * hidden.
     */
    public void fillAuthView(String group, View parent) {
        JSONArray fields = null;
        try {
            boolean debug = context.getResources().getBoolean(R.bool.debug_mode);
            JSONObject logSet = EntityBaseConfig.readRawJson(context, debug ? GetJson.getLogSetDebug(context) : GetJson.getLogSet(context));
            JSONObject auth = logSet.optJSONObject("auth");
            fields = auth == null ? null : auth.optJSONArray(group);
        } catch (Exception e) {
            Log.e(TAG, "fillAuthView " + type + " E: " + e.getMessage());
        }
        if (fields == null || fields.length() == 0) {
            parent.setVisibility(View.GONE);
            return;
        }
        ViewGroup container = (ViewGroup) parent;
        Context ctx = parent.getContext();
        Prefs labels = new Prefs(context);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String name = field.optString("name");
            TextView label = new TextView(ctx);
            label.setText(labels.getNameFieldWithType(name));
            container.addView(label);
            EditText edit = new EditText(ctx);
            edit.setTag(name);
            edit.setTag(R.id.login_store, field.optString("store"));
            edit.setHint(field.optString("hint"));
            edit.setInputType(EntityBaseConfig.inputType(field.optString("input")));
            edit.setText(storedValue(field.optString("store")));
            container.addView(edit);
        }
        parent.setVisibility(View.VISIBLE);
    }

    private String storedValue(String store) {
        switch (store) {
            case "url":
                return crmUrl;
            case "user_name":
                return crmUserName;
            case "password":
                return crmPassword;
            case "key":
                return crmKey;
            case "security_key":
                return crmSecurityKey;
            default:
                return "";
        }
    }
}
