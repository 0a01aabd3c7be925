/*
 * Implements the CRM operations for Pipedrive on top of EntityBaseConfig: login check, phone
 * search, person creation, call logging, note appending, and deal or activity creation. Every
 * operation builds a JSON body and passes it to request(), which assembles the URL, sends it and
 * hands back the reply's data object or null. The public methods catch JSON and parsing errors,
 * log them and return null or false instead of throwing, while request() also records HTTP and
 * connection failures in ErrorLog. The helpers putPerson, subject and utc shape the bodies by
 * linking the person id, wording the subject and converting times to UTC.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pipedrive REST API v1 with api_token auth: requests go to
 * <company url>/api/v1/<path>?api_token=<token>, with the url and token the user entered at login
 * (CrmData.getCrmUrl / getCrmKey). Persons are the contacts; a call is an activity of type "call".
 */
public class Pipedrive extends EntityBaseConfig {
    private static final String TAG = "Pipedrive";

    public Pipedrive(Context context) {
        super(context);
    }

    @Override
    public boolean verifyLogin(Context ctx) {
        // Any failure inside request() (missing url or token, non-2xx status, success false,
        // network error) yields null, so this is true only for a fully successful reply.
        return request("GET", "users/me", null) != null;
    }

    /**
     * Persons whose phone contains the digits of phone, as
     * {"Id","Name","Phone","attributes":{"type":"persons"}}; null when none.
     */
    @Override
    public JSONArray searchObjectEvent(Context ctx, String phone, boolean all) {
        String term = Utils.getStringForPathSearch(phone);
        // Terms shorter than two characters are rejected before any request is made.
        if (term.length() < 2) {
            Log.e(TAG, "searchObjectEvent: no number to search");
            return null;
        }
        // fields=phone limits matching to phone numbers; the term is URL-encoded so symbols such
        // as + survive the query string.
        JSONObject data = request("GET", "persons/search?fields=phone&term=" + encode(term), null);
        if (data == null) return null;
        // request() already unwrapped "data", so the hits sit in data.items, and each hit wraps
        // the person in its own "item" object.
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) return null;
        JSONArray res = new JSONArray();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).getJSONObject("item");
                JSONArray phones = item.optJSONArray("phones");
                // Reports the person's first listed phone, falling back to the searched number
                // when the hit carries none.
                String found = phones != null && phones.length() > 0 ? phones.optString(0) : phone;
                res.put(new JSONObject()
                        .put("Id", String.valueOf(item.get("id")))
                        .put("Name", item.optString("name"))
                        .put("Phone", found)
                        .put("attributes", new JSONObject().put("type", "persons")));
            }
        } catch (Exception e) {
            Log.e(TAG, "searchObjectEvent E: " + e.getMessage());
            return null;
        }
        return res;
    }

    /**
     * A new person with the contact's name (or first + last name, or the number) and number;
     * returns the created person as JSON text (with "id"), null on failure.
     */
    @Override
    public String createContactInCrm(Context ctx, ContactInfo contact) {
        // Name fallback: for firstName "Ann" and lastName null the joined text "Ann " trims to
        // "Ann"; when all three are empty the number becomes the name.
        String name = contact.name;
        if (TextUtils.isEmpty(name)) {
            name = ((contact.firstName == null ? "" : contact.firstName) + " "
                    + (contact.lastName == null ? "" : contact.lastName)).trim();
        }
        if (TextUtils.isEmpty(name)) name = contact.number;
        try {
            JSONObject body = new JSONObject().put("name", name);
            // A phone entry is sent only for a non-empty number, as the single primary entry
            // labelled work.
            if (!TextUtils.isEmpty(contact.number)) {
                body.put("phone", new JSONArray().put(new JSONObject()
                        .put("value", contact.number).put("primary", true).put("label", "work")));
            }
            JSONObject data = request("POST", "persons", body);
            // Unlike the other methods, this returns the whole created object as text rather than
            // only its id.
            return data == null ? null : data.toString();
        } catch (Exception e) {
            Log.e(TAG, "createContactInCrm E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Logs the call as a done activity of type "call" on the person crmId; returns its id, null on
     * failure.
     */
    @Override
    public String sendDataAboutCallToCrm(Context ctx, ContactInfo contact) {
        try {
            // A date of zero or less means none was recorded, so the current time is used.
            Date when = contact.date > 0 ? new Date(contact.date) : new Date();
            // duration is in seconds and becomes hours:minutes with the seconds dropped: 3725
            // gives 3725/3600 = 1 and (3725 % 3600)/60 = 125/60 = 2, so "01:02". done=1 records
            // the call as already completed.
            JSONObject body = new JSONObject()
                    .put("subject", subject(ctx, contact))
                    .put("type", "call")
                    .put("note", contact.description == null ? "" : contact.description)
                    .put("due_date", utc("yyyy-MM-dd", when))
                    .put("due_time", utc("HH:mm", when))
                    .put("done", 1)
                    .put("duration", String.format(Locale.US, "%02d:%02d",
                            contact.duration / 3600, (contact.duration % 3600) / 60));
            putPerson(body, contact);
            JSONObject data = request("POST", "activities", body);
            // data.get("id") throws when the reply has no id; that lands in the catch and returns
            // null.
            return data == null ? null : String.valueOf(data.get("id"));
        } catch (Exception e) {
            Log.e(TAG, "sendDataAboutCallToCrm E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds description to the note of the call activity callId.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context ctx, String crmCallId, String description) {
        if (TextUtils.isEmpty(crmCallId)) {
            Log.e(TAG, "updateDataAboutCallToCrm: no call id");
            return false;
        }
        // Encoding keeps the id a single path segment; the same path is used for the read and the
        // write.
        String path = "activities/" + encode(crmCallId);
        // The note is read first because the PUT replaces it, so appending needs the current text.
        JSONObject activity = request("GET", path, null);
        if (activity == null) return false;
        String note = activity.optString("note");
        // optString returns the text "null" for a JSON null, so isNull is checked as well. An
        // existing "Left voicemail" plus "Callback" becomes "Left voicemail<br>Callback".
        if (activity.isNull("note") || note.isEmpty()) note = description;
        else note = note + "<br>" + description;
        try {
            return request("PUT", path, new JSONObject().put("note", note)) != null;
        } catch (Exception e) {
            Log.e(TAG, "updateDataAboutCallToCrm E: " + e.getMessage());
            return false;
        }
    }

    /**
     * A record from the NewCall form: "deal" → a deal, "call"/"task" → an activity of that type,
     * both on the contact's person. Returns the new id, null on failure.
     */
    @Override
    public String createAdditionRecord(Context ctx, JSONObject record, ContactInfo contact) {
        String typeTask = record.optString("typeTask");
        try {
            JSONObject body;
            String path;
            if ("deal".equals(typeTask)) {
                path = "deals";
                body = new JSONObject().put("title", record.getString("title"));
                // A non-numeric value makes parseDouble throw, which fails the whole record
                // through the catch; a lowercase currency such as "eur" is sent as "EUR".
                if (record.has("value")) body.put("value", Double.parseDouble(record.getString("value")));
                if (record.has("currency")) body.put("currency", record.getString("currency").toUpperCase(Locale.US));
            } else if ("call".equals(typeTask) || "task".equals(typeTask)) {
                path = "activities";
                body = new JSONObject()
                        .put("subject", record.getString("subject"))
                        .put("type", typeTask)
                        .put("note", record.optString("note"))
                        .put("done", 0);
                if (record.has("due_date")) {
                    // The form holds local date and time; Pipedrive takes them in UTC.
                    String time = record.optString("due_time");
                    // The pattern depends on whether a time was entered, so a date-only value is
                    // parsed by the date pattern alone.
                    SimpleDateFormat local = new SimpleDateFormat(time.isEmpty() ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm", Locale.US);
                    // A malformed date or time throws ParseException and the record is not
                    // created.
                    Date due = local.parse(time.isEmpty() ? record.getString("due_date") : record.getString("due_date") + " " + time);
                    // A date with no time is sent unchanged, since shifting a bare date to UTC
                    // could move it to another day. With a time, a device at UTC+2 sends 09:30 as
                    // 07:30, and 01:00 moves due_date back one day.
                    if (time.isEmpty()) {
                        body.put("due_date", record.getString("due_date"));
                    } else {
                        body.put("due_date", utc("yyyy-MM-dd", due));
                        body.put("due_time", utc("HH:mm", due));
                    }
                }
            } else {
                // Any other typeTask is left to the inherited handler, with no Pipedrive request.
                return super.createAdditionRecord(ctx, record, contact);
            }
            // The person link is added after the body is complete, for deals and activities alike.
            putPerson(body, contact);
            JSONObject data = request("POST", path, body);
            return data == null ? null : String.valueOf(data.get("id"));
        } catch (Exception e) {
            Log.e(TAG, "createAdditionRecord " + typeTask + " E: " + e.getMessage());
            return null;
        }
    }

    private static void putPerson(JSONObject body, ContactInfo contact) throws Exception {
        // Only an all-digit crmId is linked; a null contact or non-numeric id leaves the record
        // without a person. More than 19 digits overflows Long.parseLong, which throws to the
        // caller's catch.
        if (contact != null && !TextUtils.isEmpty(contact.crmId) && TextUtils.isDigitsOnly(contact.crmId)) {
            body.put("person_id", Long.parseLong(contact.crmId));
        }
    }

    private static String subject(Context ctx, ContactInfo contact) {
        // Uses the bare number when the name is empty or equals the number; otherwise "Ann (555)"
        // style, name then number in brackets.
        String who = TextUtils.isEmpty(contact.name) || contact.name.equals(contact.number)
                ? contact.number : contact.name + " (" + contact.number + ")";
        int res;
        if (contact.isMessage) {
            // For messages only 2 counts as outgoing; every other direction is treated as
            // incoming.
            res = contact.directionType == 2 ? R.string.crm_sms_outgoing : R.string.crm_sms_incoming;
        } else {
            // Calls map 1 to incoming, 2 to outgoing and 3 to missed; any other value falls to the
            // generic wording.
            switch (contact.directionType) {
                case 1:
                    res = R.string.crm_call_incoming;
                    break;
                case 2:
                    res = R.string.crm_call_outgoing;
                    break;
                case 3:
                    res = R.string.crm_call_missed;
                    break;
                default:
                    res = R.string.crm_call_other;
            }
        }
        // The chosen string resource is formatted with who as its argument.
        return ctx.getString(res, who);
    }

    private static String utc(String pattern, Date date) {
        // A new formatter each call keeps SimpleDateFormat, which holds mutable state, from being
        // shared between calls.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String encode(String s) {
        try {
            // If encoding throws, the raw text is returned unencoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * One API call; returns the reply's "data" object (an empty object when data is not an
     * object), or null after logging the failure and setting ErrorLog.
     */
    private JSONObject request(String method, String path, JSONObject body) {
        String url = CrmData.getCrmUrl();
        String token = CrmData.getCrmKey();
        // Missing credentials are reported as 401 in ErrorLog without any network call.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            Log.e(TAG, method + " " + path + ": not logged in (no url or api token)");
            ErrorLog.set(401, "Pipedrive: no url or api token", path);
            return null;
        }
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        // Paths that already carry a query, such as the search, get the token with & instead of a
        // second ?.
        String full = url + "/api/v1/" + path + (path.contains("?") ? "&" : "?") + "api_token=" + encode(token.trim());

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setRequestMethod(method);
            // Connecting may take up to 15 seconds and each read up to 30 before a timeout
            // exception reaches the catch.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so names with
                // multi-byte letters declare the right size for fixed-length streaming.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            // Error statuses expose their body only through getErrorStream, which may be null;
            // text then stays empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    text = new String(Utils.readAll(is), "UTF-8");
                }
            }
            // A body that is not a JSON object, such as an HTML error page, becomes an empty
            // reply, so success reads false and the failure branch runs.
            JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            // Success needs both a 2xx status and success true in the body; either alone is
            // treated as failure.
            if (code >= 200 && code < 300 && reply.optBoolean("success")) {
                JSONObject data = reply.optJSONObject("data");
                Log.d(TAG, method + " " + path + " -> " + code);
                // When data is an array or null the caller gets an empty object, so lookups of
                // "id" on it fail in the caller.
                return data != null ? data : new JSONObject();
            }
            // Uses Pipedrive's "error" field, or the raw body when there is none.
            String error = reply.optString("error", text);
            Log.e(TAG, method + " " + path + " -> " + code + " " + error);
            ErrorLog.set(code, "Pipedrive: " + error, path);
        } catch (Exception e) {
            Log.e(TAG, method + " " + path + " E: " + e.getMessage());
            // Exceptions are recorded with code 0, which has no HTTP status, so they stay apart
            // from server errors.
            ErrorLog.set(0, "Pipedrive: " + e.getMessage(), path);
        } finally {
            // Runs on every path, including early failures, so no connection stays open.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
