package com.fenvidex.phone2crm.structure;

import com.fenvidex.phone2crm.tools.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call (or message) and the CRM contact it belongs to. getJson() and
 * getContactInfoWithStr() convert it to and from JSON text (stored in records.destination and
 * passed between the service and the screens); every field is kept under its own name.
 */
public class ContactInfo {

    private static final String TAG = "ContactInfo";

    /** Working value: result code while a contact is sought/created (0 ok, 11 busy, 70 failed). */
    public long id = 0;
    /** Id of the call in the phone's call log. */
    public long callHistoryId = 0;
    /** Name of the caller in the phone's call log. */
    public String callHistoryName = "";
    public String number = "";
    /** The number as first reported, before any conversion. */
    public String numberPre = "";
    /** Name of the contact in the CRM. */
    public String name = "";
    public String firstName = "";
    public String lastName = "";
    public String description = "";
    public String crmId = "";
    /** 0 lead, 1 contact, 2 account. */
    public int accountType = 0;
    public String account = "";
    public String company = "";
    /** JSONArray text of extra records (deal, task, ...) to create with the call. */
    public String additionDeals = "";
    /** Call time, ms since epoch. */
    public long date = 0;
    /** Time stored as calls.date_time, ms since epoch. */
    public long timeStamp = 0;
    /** Call duration in seconds. */
    public long duration = 0;
    /** Call direction (call log type). */
    public int directionType = 0;
    /** Path of the call recording, "" when there is none. */
    public String voice_record_filename = "";
    public boolean isMessage = false;
    public String messageBody = "";

    public ContactInfo() {
    }

    public void Set(long callHistoryId, int id, String number, String name, String numberPre,
                    long date, long duration, int directionType, String voiceRecordFilename,
                    String messageBody, boolean isMessage, String description) {
        this.callHistoryId = callHistoryId;
        this.id = id;
        this.number = number;
        this.name = name;
        this.callHistoryName = name;
        this.numberPre = numberPre;
        this.date = date;
        this.timeStamp = date;
        this.duration = duration;
        this.directionType = directionType;
        this.voice_record_filename = voiceRecordFilename;
        this.messageBody = messageBody;
        this.isMessage = isMessage;
        this.description = description;
    }

    /**
     * All fields as a JSONObject (null strings as JSON null), or null if it cannot be built.
     */
    public JSONObject getJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("callHistoryId", callHistoryId);
            jo.put("callHistoryName", str(callHistoryName));
            jo.put("number", str(number));
            jo.put("numberPre", str(numberPre));
            jo.put("name", str(name));
            jo.put("firstName", str(firstName));
            jo.put("lastName", str(lastName));
            jo.put("description", str(description));
            jo.put("crmId", str(crmId));
            jo.put("accountType", accountType);
            jo.put("account", str(account));
            jo.put("company", str(company));
            jo.put("additionDeals", str(additionDeals));
            jo.put("date", date);
            jo.put("timeStamp", timeStamp);
            jo.put("duration", duration);
            jo.put("directionType", directionType);
            jo.put("voice_record_filename", str(voice_record_filename));
            jo.put("isMessage", isMessage);
            jo.put("messageBody", str(messageBody));
            return jo;
        } catch (JSONException e) {
            Log.e(TAG, "getJson E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a ContactInfo from the text getJson() produced. Returns null when the text is null
     * or not a JSON object.
     */
    public static ContactInfo getContactInfoWithStr(String json) {
        if (json == null)
            return null;
        try {
            JSONObject jo = new JSONObject(json);
            ContactInfo ci = new ContactInfo();
            ci.id = jo.optLong("id", ci.id);
            ci.callHistoryId = jo.optLong("callHistoryId", ci.callHistoryId);
            ci.callHistoryName = str(jo, "callHistoryName", ci.callHistoryName);
            ci.number = str(jo, "number", ci.number);
            ci.numberPre = str(jo, "numberPre", ci.numberPre);
            ci.name = str(jo, "name", ci.name);
            ci.firstName = str(jo, "firstName", ci.firstName);
            ci.lastName = str(jo, "lastName", ci.lastName);
            ci.description = str(jo, "description", ci.description);
            ci.crmId = str(jo, "crmId", ci.crmId);
            ci.accountType = jo.optInt("accountType", ci.accountType);
            ci.account = str(jo, "account", ci.account);
            ci.company = str(jo, "company", ci.company);
            ci.additionDeals = str(jo, "additionDeals", ci.additionDeals);
            ci.date = jo.optLong("date", ci.date);
            ci.timeStamp = jo.optLong("timeStamp", ci.timeStamp);
            ci.duration = jo.optLong("duration", ci.duration);
            ci.directionType = jo.optInt("directionType", ci.directionType);
            ci.voice_record_filename = str(jo, "voice_record_filename", ci.voice_record_filename);
            ci.isMessage = jo.optBoolean("isMessage", ci.isMessage);
            ci.messageBody = str(jo, "messageBody", ci.messageBody);
            return ci;
        } catch (Exception e) {
            Log.e(TAG, "getContactInfoWithStr E: " + e.getMessage());
            return null;
        }
    }

    private static Object str(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String str(JSONObject jo, String key, String def) {
        if (!jo.has(key))
            return def;
        return jo.isNull(key) ? null : jo.optString(key);
    }

    @Override
    public String toString() {
        JSONObject jo = getJson();
        return "ContactInfo" + (jo == null ? "{}" : jo.toString());
    }
}
