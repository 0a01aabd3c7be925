package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenvidex.phone2crm.CRMS.ACTEssential;
import com.fenvidex.phone2crm.CRMS.ACTPremium;
import com.fenvidex.phone2crm.CRMS.Agiled;
import com.fenvidex.phone2crm.CRMS.Amo;
import com.fenvidex.phone2crm.CRMS.Apptivo;
import com.fenvidex.phone2crm.CRMS.Base;
import com.fenvidex.phone2crm.CRMS.Bitrix;
import com.fenvidex.phone2crm.CRMS.Bpm;
import com.fenvidex.phone2crm.CRMS.Capsule;
import com.fenvidex.phone2crm.CRMS.Closeio;
import com.fenvidex.phone2crm.CRMS.Dynamics;
import com.fenvidex.phone2crm.CRMS.DynamicsGP;
import com.fenvidex.phone2crm.CRMS.Freshsales;
import com.fenvidex.phone2crm.CRMS.Highrise;
import com.fenvidex.phone2crm.CRMS.Hubspot;
import com.fenvidex.phone2crm.CRMS.Infusionsoft;
import com.fenvidex.phone2crm.CRMS.Insightly;
import com.fenvidex.phone2crm.CRMS.MegaPlan;
import com.fenvidex.phone2crm.CRMS.Nimble;
import com.fenvidex.phone2crm.CRMS.Onepage;
import com.fenvidex.phone2crm.CRMS.Oro;
import com.fenvidex.phone2crm.CRMS.Pipedrive;
import com.fenvidex.phone2crm.CRMS.PipelineDeals;
import com.fenvidex.phone2crm.CRMS.ProsperWorks;
import com.fenvidex.phone2crm.CRMS.SalesForce;
import com.fenvidex.phone2crm.CRMS.Solve;
import com.fenvidex.phone2crm.CRMS.Sugar;
import com.fenvidex.phone2crm.CRMS.Vtiger;
import com.fenvidex.phone2crm.CRMS.Workbooks;
import com.fenvidex.phone2crm.CRMS.YetiForce;
import com.fenvidex.phone2crm.CRMS.Zoho;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class CrmData {
    private static final String LOG_TAG = "CrmData";

    //типы сущностей как обобщенные значение с исключением названий для конкретной СRM
    public static final String ACCOUNTS = "Accounts";
    public static final String CONTACTS = "Contacts";
    public static final String LEADS = "Leads";

    private static Context context;
    private static EntityBaseConfig configureCRM;
    private static CrmLogInfo curCrmLogInfo;
    private static boolean isMultiMode;

    private static CrmData instance;

    public CrmData(Context context, boolean multiMode) {
        // Only the first construction fills the static state. Later instances leave context, multi
        // mode and the current CRM unchanged, and their arguments are ignored.
        if (instance == null) {
            CrmData.context = context;
            isMultiMode = multiMode;
            instance = this;
            setDfaultCurrentCrm(context);
        }
    }

    public static CrmLogInfo getCrmLogInfo() {
        return curCrmLogInfo;
    }

    public static boolean setCurrentCrm(int position) {
        boolean res = true;
        try {
            curCrmLogInfo = new CrmLogInfo(position);
            // Because getCrmObject returns null for an unknown type, true does not guarantee a
            // non-null configuration. On an exception, configureCRM keeps its previous value while
            // curCrmLogInfo is cleared.
            configureCRM = getCrmObject(context, "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "setCurrentCrm ERROR position: " + position);
            curCrmLogInfo = null;
            res = false;
        }
        return res;
    }

    public static boolean setDfaultCurrentCrm(Context context) {
        boolean res = true;
        try {
            curCrmLogInfo = new CrmLogInfo(context);
            configureCRM = getCrmObject(context, "");
            //коррекция null sets
            getConfigureCRM().correctSaveSet(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setDfaultCurrentCrm E: " + e.getMessage());
            curCrmLogInfo = null;
            res = false;
        }
        return res;
    }

    /**
     * Начальный статус кола в сервисе в зависимости от типа CRM
     *
     * @return 0 для перечисленных CRM, иначе 10
     */
    public static int getBeginStatusCall() {
        final String crmType = new Prefs(context).getPrefsByKey("TypeCRM");
        int res;
        // The type string is compared case-sensitively. Listed types start calls with status 0,
        // every other type with 10.
        switch (crmType) {
            case "agiled":
            case "DynamicsGP CRM":
            case "actpremium":
            case "Zurmo CRM":
            case "oro":
            case "solve":
            case "workbooks":
            case "Outlook CRM":
            case "dynamics":
            case "infusionsoft":
                res = 0;
                break;
            default:
                res = 10;
        }
        return res;
    }

    /**
     * Формирование ссылки для воспроизведения записи с учетом спечфики примании реквизитов
     * разными CRM
     *
     * @param description путь к файлу записи
     * @param typeRec 1 - voice note
     * @return описание со ссылкой на голосовую заметку или запись звонка
     */
    public static String getAdditionDescrWithPath(String description, int typeRec) {
        final String crmType = new Prefs(context).getPrefsByKey("TypeCRM");
        String toNote = Phone2CrmApplication.getAppContext().getString(R.string.fn_record_call);
        if (1 == typeRec) {
            toNote = Phone2CrmApplication.getAppContext().getString(R.string.fn_voice_note);
        }
        String res;
        switch (crmType){
            case "highrise":
            case "pipelinedeals":
            case "apptivo":
            case "copper":
            case "actessential":
            case "amo":
            case "freshsales":
            case "close":
            case "onepage":
            case "zendesksell":
                // The CRMs listed above receive plain text, for example "label: /path/rec.mp3".
                // All others get an HTML link: <a href="/path/rec.mp3">label</a>.
                res = String.format("%s: %s", toNote, description);
                break;
            default:
                res = String.format("<a href=\"%s\">%s</a>", description, toNote);
                break;
        }
        return res;
    }

    public static int getNumberCRM(String crmName) {
        Context context = Phone2CrmApplication.getAppContext();
        // An empty name falls back to the current CRM name.
        if (TextUtils.isEmpty(crmName)) {
            crmName = GetJson.getCrmName(context, "");
        }
        final String[] types = context.getResources().getStringArray(R.array.crm_types_array);
        // Returns the index into crm_types_array, matched case-insensitively, or -1 when the name
        // is not listed.
        int res = -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(crmName)) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     *
     * @param type тип сущности
     * @return тип контакта 0 - не определен, 1- person, 2- company, 3 - deal (pipedrive)
     */

    public static int getTypeContactByStrType(String type) {
        // type must not be null. Matching ignores case because the value is lowercased first.
        int res;
        switch (type.toLowerCase()) {
            case "persons":
            case "contacts":
            case "contact":
            case "peoples":
                res = 1;
                break;
            case "companies":
            case "accounts":
            case "account":
                res = 2;
                break;
            default:
                res = 0;
        }
        // "deals" becomes 3 only when the current CRM is pipedrive. For any other CRM it stays 0.
        if ("pipedrive".equals(GetJson.getCrmName(context, ""))) {
            if ("deals".equalsIgnoreCase(type)) {
                res = 3;
            }
        }
        return res;
    }

    public static boolean emptyDescriptionAllow(Context context) {
        String crmName = GetJson.getCrmName(context, "");
        // A null or empty CRM name allows empty descriptions.
        if (!TextUtils.isEmpty(crmName)) {
            switch (crmName) {
                case "DynamicsGP CRM":
                case "Zurmo CRM":
                case "Outlook CRM":
                case "dynamics":
                    return false;
            }
        }
        return true;
    }

    public static EntityBaseConfig getCrmObject(Context context, String crmType) {
        // Side effect before any lookup: in multi mode on the first action, the stored TypeCRM is
        // overwritten with "actessential". An explicit crmType argument still takes precedence for
        // this call only.
        if (Utils.isMulti() && new Prefs(context).checkFirstAction()) {
            new Prefs(context).savePrefsByKey("TypeCRM", "actessential");
            Log.he(LOG_TAG, "getCrmObject changeTypeCrm: " + "actessential");
        }

        final EntityBaseConfig params;
        if (TextUtils.isEmpty(crmType)) {
            crmType = new Prefs(context).getPrefsByKey("TypeCRM");
        }
        // Matching is case-sensitive and must equal the stored type string exactly. Both
        // "sugarcrm" and "suitecrm" map to Sugar, "zendesksell" maps to Base, and "copper" maps to
        // ProsperWorks.
        switch (crmType) {
            case "yetiforce":
                params = new YetiForce(context);
                break;
            case "insightly":
                params = new Insightly(context);
                break;
            case "nimble":
                params = new Nimble(context);
                break;
            case "megaplan":
                params = new MegaPlan(context);
                break;
            case "vtiger":
                params = new Vtiger(context);
                break;
            case "actessential":
                params = new ACTEssential(context);
                break;
            case "dynamics":
                params = new Dynamics(context);
                break;
            case "amo":
                params = new Amo(context);
                break;
            case "capsule":
                params = new Capsule(context);
                break;
            case "salesforce":
                params = new SalesForce(context);
                break;
            case "oro":
                params = new Oro(context);
                break;
            case "zendesksell":
                params = new Base(context);
                break;
            case "hubspot":
                params = new Hubspot(context);
                break;
            case "bpm":
                params = new Bpm(context);
                break;
            case "bitrix24":
                params = new Bitrix(context);
                break;
            case "highrise":
                params = new Highrise(context);
                break;
            case "freshsales":
                params = new Freshsales(context);
                break;
            case "sugarcrm":
            case "suitecrm":
                params = new Sugar(context);
                break;
            case "actpremium":
                params = new ACTPremium(context);
                break;
            case "copper":
                params = new ProsperWorks(context);
                break;
            case "zoho":
                params = new Zoho(context);
                break;
            case "solve":
                params = new Solve(context);
                break;
            case "close":
                params =  new Closeio(context);
                break;
            case "workbooks":
                params = new Workbooks(context);
                break;
            case "apptivo":
                params = new Apptivo(context);
                break;
            case "pipelinedeals":
                params = new PipelineDeals(context);
                break;
            case "infusionsoft":
                params = new Infusionsoft(context);
                break;
            case "agiled":
                params = new Agiled(context);
                break;
            case "onepage":
                params = new Onepage(context);
                break;
            case "DynamicsGP CRM":
                params = new DynamicsGP(context);
                break;
            case "pipedrive":
                params = new Pipedrive(context);
                break;
            default:
                // An unknown type returns null rather than throwing. Callers that dereference the
                // result must handle null.
                Log.e(LOG_TAG, "getCrmObject unkn CRM: " + crmType);
                params = null;
        }
        return params;
    }

    /**
     * Null until a CRM has been set, or when the stored type is unknown.
     */
    public static EntityBaseConfig getConfigureCRM() {
        return configureCRM;
    }

    public static boolean isMultiMode() {
        return isMultiMode;
    }

    public static String getUrlTokenAddressForWebSearch() {
        // Needs the context set by the constructor. Before that, this throws a
        // NullPointerException.
        return context.getString(R.string.web_token_url_address);
    }

    public static String getCrmTypeFromSet() {
        // Falls back to the application context so this can be called before the constructor has
        // run. It does not register an instance.
        if (context == null) {
            context = Phone2CrmApplication.getAppContext();
        }
        return context.getString(R.string.crm_type);
    }

    public static String getCrmType() {
        // This is the type of the current account. getCrmTypeFromSet reads a fixed string resource
        // instead.
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.type;
        }
        return null;
    }

    public static String getAccountParam(String group, String paramName, String defValue) {
        // With no current CRM, every getter overload returns defValue unchanged.
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getAccountParam(group, paramName, defValue);
        }
        return defValue;
    }

    public static boolean getAccountParam(String group, String paramName, boolean defValue) {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getAccountParam(group, paramName, defValue);
        }
        return defValue;
    }

    public static int getAccountParam(String group, String paramName, int defValue) {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getAccountParam(group, paramName, defValue);
        }
        return defValue;
    }

    public static void setAccountParam(String group, String paramName, boolean newValue) {
        // With no current CRM, the value is silently dropped.
        if (curCrmLogInfo != null) {
            curCrmLogInfo.setAccountParam(group, paramName, newValue);
        }
    }

    public static void setAccountParam(String group, String paramName, String newValue) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.setAccountParam(group, paramName, newValue);
        }
    }

    public static void setAccountParam(String group, String paramName, int newValue) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.setAccountParam(group, paramName, newValue);
        }
    }

    /**
     * очистка данных учетки и сброс залогиненности
     */
    public static void clearAccountCredential() {
        // Clears all five credential fields and the logged flag, then persists them in one save.
        if (curCrmLogInfo != null) {
            curCrmLogInfo.setCrmUrl("");
            curCrmLogInfo.setCrmUserName("");
            curCrmLogInfo.setCrmPassword("");
            curCrmLogInfo.setCrmKey("");
            curCrmLogInfo.setCrmSecurityKey("");
            curCrmLogInfo.setLogged(false);
            curCrmLogInfo.save();
        }
    }

    public static boolean getAdditionParam(String group, String item, String crmType, boolean defValue) {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getAdditionParam(group, item, crmType, defValue);
        }
        return defValue;
    }

    public static void fillAuthView(String group, View parent) {
        // With no current CRM, the block is hidden instead of being left empty.
        if (curCrmLogInfo == null) {
            parent.setVisibility(View.GONE);
            return;
        }
        curCrmLogInfo.fillAuthView(group, parent);
    }

    public static void fillAdditionView(String group, View parent) {
        if (curCrmLogInfo == null) {
            parent.setVisibility(View.GONE);
            return;
        }
        curCrmLogInfo.fillAdditionView(group, parent);
    }


    /**
     * @param canSaveEmpty сохранять также пустые значения
     */
    public static void saveCrmAccountInfo(String url, String userName, String password, String key, String securyKey, boolean canSaveEmpty) {
        Log.hd(LOG_TAG, String.format("saveCrmAccountInfo; url=%s crmKey = %s  canSaveEmpty - %s userName - %s", url, TextUtils.isEmpty(key) ? "" : "***", canSaveEmpty, userName));
        // The securyKey argument is left out of this check. A call where only the security key is
        // non-empty and canSaveEmpty is false saves nothing.
        if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(userName) || !TextUtils.isEmpty(password) || !TextUtils.isEmpty(key) || canSaveEmpty) {
            try {
                if (curCrmLogInfo != null) {
                    // Without canSaveEmpty, an empty argument keeps the stored value, so callers
                    // can update single fields. With canSaveEmpty, every field, empty ones
                    // included, is overwritten.
                    if (canSaveEmpty || !TextUtils.isEmpty(url)) curCrmLogInfo.setCrmUrl(url);
                    if (canSaveEmpty || !TextUtils.isEmpty(userName))
                        curCrmLogInfo.setCrmUserName(userName);
                    if (canSaveEmpty || !TextUtils.isEmpty(password))
                        curCrmLogInfo.setCrmPassword(password);
                    if (canSaveEmpty || !TextUtils.isEmpty(key)) curCrmLogInfo.setCrmKey(key);
                    if (canSaveEmpty || !TextUtils.isEmpty(securyKey))
                        curCrmLogInfo.setCrmSecurityKey(securyKey);
                    curCrmLogInfo.save();
                } else {
                    // Thrown so that a missing current CRM takes the same path as a failed save: a
                    // toast, then a log entry.
                    throw new RuntimeException("curCrmLogInfo == null");
                }
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, "saveIsLeadNeedSave  E: " + e.getMessage());
            }
        }
    }


    public static boolean isLogged() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.isLogged();
        }
        return false;
    }

    public static void setLogged(boolean isLogged) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.setLogged(isLogged);
            // Each call with true starts the live service again. Unlike clearAccountCredential,
            // this method calls no save().
            if (isLogged) Utils.launchLiveService(); else Log.e(LOG_TAG,"setLogged FALSE!");

        }
    }

    public static String getCrmKey() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getCrmKey();
        }
        // Returns an empty string, unlike the other credential getters, which return null when no
        // CRM is current.
        return "";
    }

    public static String getCrmUrl() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getCrmUrl();
        }
        return null;
    }

    public static String getCrmUserName() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getCrmUserName();
        }
        return null;
    }

    public static String getCrmPassword() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getCrmPassword();
        }
        return null;
    }

    public static String getCrmSecurityKey() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.getCrmSecurityKey();
        }
        return null;
    }

    public static void saveCrmSecurityKey(String newSecurityKey) {
        if (curCrmLogInfo != null) {
            // Persists at once, unlike setAccountParam.
            curCrmLogInfo.setCrmSecurityKey(newSecurityKey);
            curCrmLogInfo.save();
        }
    }

    public static int getITmp() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.itmp;
        }
        // -1 signals that no CRM is current.
        return -1;
    }

    public static void setITmp(int value) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.itmp = value;
        }
    }

    public static String getTTmp() {
        if (curCrmLogInfo != null) {
            return curCrmLogInfo.ttmp;
        }
        return null;
    }

    public static void setTTmp(String valueTtmp) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.ttmp = valueTtmp;
        }
    }


    public static boolean isDebugMode() {
        // Like getUrlTokenAddressForWebSearch, this needs the constructor to have run first.
        return context.getResources().getBoolean(R.bool.debug_mode);
    }
}
