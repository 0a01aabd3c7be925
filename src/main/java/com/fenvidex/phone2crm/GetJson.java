/*
 * Maps the CRM type key stored in preferences to the raw JSON resource ids for four kinds of
 * per-CRM data: send config, log set, save set and debug log set. Every getter calls getCrmName
 * with an empty string, so the saved "TypeCRM" preference decides the result, and then a switch
 * picks the resource. Each getter returns 0 for a key it does not know and logs an error. An
 * Android resource id is never 0, so callers must check for it. getCrmName can first overwrite the
 * stored key with "choosecrm", which changes what every later getter returns. All members are
 * static and need no activity instance.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class GetJson extends AppCompatActivity {

    private static final String TAG = "GetJson";


    /**
     * Returns typeCrm unchanged when it is non-empty, and otherwise the stored "TypeCRM"
     * preference. When Utils.isMulti() and checkFirstAction() are both true, the stored key is
     * first rewritten to "choosecrm". A caller passing "" then gets "choosecrm" back, while a
     * caller passing a real key still gets that key even though the preference was rewritten.
     */
    public static String getCrmName(Context context, String typeCrm) {
        // The rewrite runs before the fallback read so that the fallback below already sees
        // "choosecrm". Each getter in this class calls this method, so in that case each of them
        // switches on "choosecrm".
        if (Utils.isMulti() && new Prefs(context).checkFirstAction()) {
            new Prefs(context).savePrefsByKey("TypeCRM", "choosecrm");
            Log.he(TAG, "changeTypeCrm: " + "choosecrm");
        }

        // TextUtils.isEmpty is true for both null and "", so a null argument also falls back to
        // the stored preference.
        if (TextUtils.isEmpty(typeCrm)) {
            typeCrm = new Prefs(context).getPrefsByKey("TypeCRM");
        }
        return typeCrm;
    }

    /**
     * Get int resource id of Config data for current CRM, which stay in RES.RAW
     *
     * @return int resource id of JSON data
     */
    public static int getConfigData(Context context) {
        // The empty argument forces the lookup of the stored key instead of one supplied by the
        // caller.
        String typeCrm = getCrmName(context, "");

        // The value stays 0 if no case matches; 0 is never a valid Android resource id, so callers
        // can tell "no config" apart from a real resource.
        int fileName = 0;
        switch (typeCrm) {
            // These three labels fall through to one shared resource. The grouping differs between
            // the getters: getSaveSet and getLogSetDebug split these keys into different groups.
            case "sugarcrm":
            case "suitecrm":
            case "agiled":
                fileName = R.raw.config_data_send_sugar;
                break;
            case "solve":
                fileName = R.raw.config_data_send_solve;
                break;
            case "close":
                fileName = R.raw.config_data_send_closeio;
                break;
            case "oro":
                fileName = R.raw.config_data_send_oro;
                break;
            case "actpremium":
                fileName = R.raw.config_data_send_premium;
                break;
            case "actessential":
                fileName = R.raw.config_data_send_essential;
                break;
            case "bpm":
                fileName = R.raw.config_data_send_bpm;
                break;
            case "zoho":
                fileName = R.raw.config_data_send_zoho;
                break;
            // The key and the resource suffix differ here, so searching the raw folder by key text
            // will not find the file; this switch is the only link between them.
            case "zendesksell":
                fileName = R.raw.config_data_send_base;
                break;
            case "pipedrive":
                fileName = R.raw.config_data_send_pipedrive;
                break;
            case "infusionsoft":
                fileName = R.raw.config_data_send_infusionsoft;
                break;
            case "vtiger":
                fileName = R.raw.config_data_send_vtiger;
                break;
            // "choosecrm" is the placeholder that getCrmName writes in multi mode. Traced through
            // the getters, it selects config_data_send_suite here, log_set_suite in getLogSet,
            // save_set_sugar in getSaveSet and log_set_debug_suite in getLogSetDebug.
            case "choosecrm":
                fileName = R.raw.config_data_send_suite;
                break;
            case "hubspot":
                fileName = R.raw.config_data_send_hubspot;
                break;
            case "yetiforce":
                fileName = R.raw.config_data_send_yetiforce;
                break;
            case "salesforce":
                fileName = R.raw.config_data_send_salesforce;
                break;
            case "nimble":
                fileName = R.raw.config_data_send_nimble;
                break;
            // Switch labels match exactly and are case-sensitive, space included. The lowercase
            // label near the end of this switch selects a different resource whose name ends with
            // an underscore.
            case "DynamicsGP CRM":
                fileName = R.raw.config_data_send_dynamics;
                break;
            case "megaplan":
                fileName = R.raw.config_data_send_megaplan;
                break;
            case "freshsales":
                fileName = R.raw.config_data_send_freshsales;
                break;
            case "apptivo":
                fileName = R.raw.config_data_send_apptivo;
                break;
            case "insightly":
                fileName = R.raw.config_data_send_insightly;
                break;
            case "amo":
                fileName = R.raw.config_data_send_amo;
                break;
            case "onepage":
                fileName = R.raw.config_data_send_onepage;
                break;
            case "bitrix24":
                fileName = R.raw.config_data_send_bitrix;
                break;
            // As with other labels here, the key text does not match the resource name, so
            // renaming a resource means editing all four switches.
            case "copper":
                fileName = R.raw.config_data_send_prosperworks;
                break;
            case "highrise":
                fileName = R.raw.config_data_send_highrise;
                break;
            case "pipelinedeals":
                fileName = R.raw.config_data_send_pipelinedeals;
                break;
            case "capsule":
                fileName = R.raw.config_data_send_capsule;
                break;
            case "workbooks":
                fileName = R.raw.config_data_send_workbooks;
                break;
            case "dynamics":
                fileName = R.raw.config_data_send_dynamics_;
                break;

            // An unknown key or an empty stored key lands here; nothing is thrown, and the method
            // returns 0.
            default:
                Log.e(TAG, "getConfigData unkn CRM: " + typeCrm);
                break;
        }
        return fileName;
    }

    /**
     * Get int resource id of Log set data for current CRM, which stay in RES.RAW
     *
     * @return int resource id of JSON data
     */
    public static int getLogSet(Context context) {
        // Same lookup as getConfigData, but it picks from the log_set_ resources. A key added to
        // one getter has to be added to every one of them, or that getter falls to its default and
        // returns 0.
        String typeCrm = getCrmName(context, "");

        int fileName = 0;
        switch (typeCrm) {
            // The grouping matches getConfigData: these three keys share one resource.
            case "sugarcrm":
            case "suitecrm":
            case "agiled":
                fileName = R.raw.log_set_sugar;
                break;
            case "solve":
                fileName = R.raw.log_set_solve;
                break;
            case "close":
                fileName = R.raw.log_set_closeio;
                break;
            case "oro":
                fileName = R.raw.log_set_oro;
                break;
            case "actpremium":
                fileName = R.raw.log_set_premium;
                break;
            case "actessential":
                fileName = R.raw.log_set_essential;
                break;
            case "bpm":
                fileName = R.raw.log_set_bpm;
                break;
            case "zoho":
                fileName = R.raw.log_set_zoho;
                break;
            case "zendesksell":
                fileName = R.raw.log_set_base;
                break;
            case "pipedrive":
                fileName = R.raw.log_set_pipedrive;
                break;
            case "infusionsoft":
                fileName = R.raw.log_set_infusionsoft;
                break;
            case "vtiger":
                fileName = R.raw.log_set_vtiger;
                break;
            // Here "choosecrm" maps to the suite log set, as it does to the suite send config in
            // getConfigData.
            case "choosecrm":
                fileName = R.raw.log_set_suite;
                break;
            case "hubspot":
                fileName = R.raw.log_set_hubspot;
                break;
            case "yetiforce":
                fileName = R.raw.log_set_yetiforce;
                break;
            case "salesforce":
                fileName = R.raw.log_set_salesforce;
                break;
            case "nimble":
                fileName = R.raw.log_set_nimble;
                break;
            case "DynamicsGP CRM":
                fileName = R.raw.log_set_dynamics;
                break;
            case "megaplan":
                fileName = R.raw.log_set_megaplan;
                break;
            case "freshsales":
                fileName = R.raw.log_set_freshsales;
                break;
            case "apptivo":
                fileName = R.raw.log_set_apptivo;
                break;
            case "insightly":
                fileName = R.raw.log_set_insightly;
                break;
            case "amo":
                fileName = R.raw.log_set_amo;
                break;
            case "onepage":
                fileName = R.raw.log_set_onepage;
                break;
            case "bitrix24":
                fileName = R.raw.log_set_bitrix;
                break;
            case "copper":
                fileName = R.raw.log_set_prosperworks;
                break;
            case "highrise":
                fileName = R.raw.log_set_highrise;
                break;
            case "pipelinedeals":
                fileName = R.raw.log_set_pipelinedeals;
                break;
            case "capsule":
                fileName = R.raw.log_set_capsule;
                break;
            case "workbooks":
                fileName = R.raw.log_set_workbooks;
                break;
            case "dynamics":
                fileName = R.raw.log_set_dynamics_;
                break;

            // Logs the unresolved key and returns 0.
            default:
                Log.e(TAG, "getLogSet unkn CRM: " + typeCrm);
                break;
        }

        return fileName;
    }

    /**
     * Get int resource id of Save set data for current CRM, which stay in RES.RAW
     *
     * @return int resource id of JSON data
     */
    public static int getSaveSet(Context context) {
        String typeCrm = getCrmName(context, "");
        // Only this getter logs the resolved key before switching, so the log shows which key was
        // in use even when the result is 0.
        Log.he(TAG, "getSaveSet CRM: " + typeCrm);
        int fileName = 0;
        switch (typeCrm) {
            // Unlike the other getters, "choosecrm" joins the first group here. The third key of
            // the other getters' first group is missing and appears further down with the
            // yetiforce save set.
            case "sugarcrm":
            case "suitecrm":
            case "choosecrm":
                fileName = R.raw.save_set_sugar;
                break;
            case "solve":
                fileName = R.raw.save_set_solve;
                break;
            case "close":
                fileName = R.raw.save_set_closeio;
                break;
            case "oro":
                fileName = R.raw.save_set_oro;
                break;
            case "actpremium":
                fileName = R.raw.save_set_premium;
                break;
            case "actessential":
                fileName = R.raw.save_set_essential;
                break;
            case "bpm":
                fileName = R.raw.save_set_bpm;
                break;
            case "zoho":
                fileName = R.raw.save_set_zoho;
                break;
            case "zendesksell":
                fileName = R.raw.save_set_base;
                break;
            case "pipedrive":
                fileName = R.raw.save_set_pipedrive;
                break;
            case "infusionsoft":
                fileName = R.raw.save_set_infusionsoft;
                break;
            case "vtiger":
                fileName = R.raw.save_set_vtiger;
                break;
            case "hubspot":
                fileName = R.raw.save_set_hubspot;
                break;
            case "yetiforce":
            // This fall-through gives the two keys the same save set, so a change to
            // save_set_yetiforce also affects the key listed with it.
            case "agiled":
                fileName = R.raw.save_set_yetiforce;
                break;
            case "salesforce":
                fileName = R.raw.save_set_salesforce;
                break;
            case "nimble":
                fileName = R.raw.save_set_nimble;
                break;
            case "DynamicsGP CRM":
                fileName = R.raw.save_set_dynamics;
                break;
            case "megaplan":
                fileName = R.raw.save_set_megaplan;
                break;
            case "freshsales":
                fileName = R.raw.save_set_freshsales;
                break;
            case "apptivo":
                fileName = R.raw.save_set_apptivo;
                break;
            case "insightly":
                fileName = R.raw.save_set_insightly;
                break;
            case "amo":
                fileName = R.raw.save_set_amo;
                break;
            case "onepage":
                fileName = R.raw.save_set_onepage;
                break;
            case "bitrix24":
                fileName = R.raw.save_set_bitrix;
                break;
            case "copper":
                fileName = R.raw.save_set_prosperworks;
                break;
            case "highrise":
                fileName = R.raw.save_set_highrise;
                break;
            case "pipelinedeals":
                fileName = R.raw.save_set_pipelinedeals;
                break;
            case "capsule":
                fileName = R.raw.save_set_capsule;
                break;
            case "workbooks":
                fileName = R.raw.save_set_workbooks;
                break;
            case "dynamics":
                fileName = R.raw.save_set_dynamics_;
                break;

            // Unknown keys log an error and return 0, as in the other getters.
            default:
                Log.e(TAG, "getSaveSet unkn CRM: " + typeCrm);
                break;
        }

        return fileName;
    }

    /**
     * Get int resource id of debug Log set data for current CRM, which stay in RES.RAW
     *
     * @return int resource id of JSON data
     */
    public static int getLogSetDebug(Context context) {
        // Same pattern again, for the log_set_debug_ resources.
        String typeCrm = getCrmName(context, "");

        int fileName = 0;
        switch (typeCrm) {
            // This getter splits the first group of getConfigData: these two keys share the sugar
            // debug set, while the key after them pairs with "choosecrm" on the suite debug set.
            case "sugarcrm":
            case "agiled":
                fileName = R.raw.log_set_debug_sugar;
                break;
            case "suitecrm":
            case "choosecrm":
                fileName = R.raw.log_set_debug_suite;
                break;
            case "solve":
                fileName = R.raw.log_set_debug_solve;
                break;
            case "close":
                fileName = R.raw.log_set_debug_closeio;
                break;
            case "oro":
                fileName = R.raw.log_set_debug_oro;
                break;
            case "actpremium":
                fileName = R.raw.log_set_debug_premium;
                break;
            case "actessential":
                fileName = R.raw.log_set_debug_essential;
                break;
            case "bpm":
                fileName = R.raw.log_set_debug_bpm;
                break;
            case "zoho":
                fileName = R.raw.log_set_debug_zoho;
                break;
            case "zendesksell":
                fileName = R.raw.log_set_debug_base;
                break;
            case "pipedrive":
                fileName = R.raw.log_set_debug_pipedrive;
                break;
            case "infusionsoft":
                fileName = R.raw.log_set_debug_infusionsoft;
                break;
            case "vtiger":
                fileName = R.raw.log_set_debug_vtiger;
                break;
            case "hubspot":
                fileName = R.raw.log_set_debug_hubspot;
                break;
            case "yetiforce":
                fileName = R.raw.log_set_debug_yetiforce;
                break;
            case "salesforce":
                fileName = R.raw.log_set_debug_salesforce;
                break;
            case "nimble":
                fileName = R.raw.log_set_debug_nimble;
                break;
            case "DynamicsGP CRM":
                fileName = R.raw.log_set_debug_dynamics;
                break;
            case "megaplan":
                fileName = R.raw.log_set_debug_megaplan;
                break;
            case "freshsales":
                fileName = R.raw.log_set_debug_freshsales;
                break;
            case "apptivo":
                fileName = R.raw.log_set_debug_apptivo;
                break;
            case "insightly":
                fileName = R.raw.log_set_debug_insightly;
                break;
            case "amo":
                fileName = R.raw.log_set_debug_amo;
                break;
            case "onepage":
                fileName = R.raw.log_set_debug_onepage;
                break;
            case "bitrix24":
                fileName = R.raw.log_set_debug_bitrix;
                break;
            case "copper":
                fileName = R.raw.log_set_debug_prosperworks;
                break;
            case "highrise":
                fileName = R.raw.log_set_debug_highrise;
                break;
            case "pipelinedeals":
                fileName = R.raw.log_set_debug_pipelinedeals;
                break;
            case "capsule":
                fileName = R.raw.log_set_debug_capsule;
                break;
            case "workbooks":
                fileName = R.raw.log_set_debug_workbooks;
                break;
            case "dynamics":
                fileName = R.raw.log_set_debug_dynamics_;
                break;

            // Unknown keys log here and the method returns 0.
            default:
                Log.e(TAG, "getLogSetDebug unkn CRM: " + typeCrm);
                break;
        }
        return fileName;
    }

}
