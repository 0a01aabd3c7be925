/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications or stored
 * preference changes. onMessageReceived sends any message that carries a data map to handleData,
 * and otherwise shows the title and body of the notification part through sendNotif. handleData
 * reads the "id" key to pick one effect: it either calls Log.sendLogsToAmazon, writes a
 * preference, or builds a notification whose tap opens a URL from the "link" JSON or
 * AboutActivity, after filtering on CRM type and corporate plan. Both notification paths use
 * channel "channel_id_01" and notification id 4, so each new notification replaces the one before
 * it.
 */
package com.fenvidex.phone2crm.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.AboutActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageService";

    /**
     * Key under which onNewToken saves the push token through Prefs.
     */
    public static final String GET_FBTOKEN = "push_token";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload:  data > 0", 5);
                handleData(remoteMessage.getData());

            } else {
                // These start empty so that a message with no notification part works out:
                // getNotification() returns null, the call below throws, the catch logs it, body
                // stays "" and no notification is shown.
                String body = "";
                String title = "";
                try {
                    body = remoteMessage.getNotification().getBody();
                    title = remoteMessage.getNotification().getTitle();
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived getbody E: " + e.getMessage());
                }
                Log.d(TAG, "onMessageReceived Body: " + body);
                if (!TextUtils.isEmpty(body)) {
                    sendNotif(title, body);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onMessageReceived E0: " + ex.getMessage());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is only stored here. Any code that needs it reads it later under GET_FBTOKEN.
        Prefs.getPrefsPtr().savePrefsByKey(GET_FBTOKEN, s);
        Log.he(TAG, "onNewToken");
    }


    /**
     * Posts a plain notification whose tap opens MainActivity. A null or empty body means nothing
     * is posted, and any exception while building or posting is logged, not thrown.
     */
    void sendNotif(String title, String msgBody) {

        Log.d(TAG, "sendNotif", 5);

        if(TextUtils.isEmpty(msgBody)) {
            return;
        }

        try {
            String channelId = "channel_id_01";
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, so older devices skip this block and
            // use channelId only as a builder argument. Creating a channel with an id that already
            // exists is allowed on every call, and the existing channel keeps the settings the
            // user sees.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, "CT_CHANNEL", importance);
                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                // Vibration timing in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setContentTitle(title)
                    .setContentText(msgBody);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            Notification n = notificationBuilder.build();
            // Auto-cancel removes the notification from the shade once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 4, shared with handleData, so a new push overwrites the notification
            // already shown instead of adding another.
            mNotificationManager.notify(4, n);
        } catch (Exception ex) {
            Log.e(TAG, "sendNotif: E " + ex.getMessage());
        }
    }

    /*
    Data payload keys: id, title, body, crm, corporateKey,
    link (JSON object with "url1"), sp, sp_val, sp_type
     */

    void handleData(Map<String, String> data) {

        try {

            String effect = data.get("id");
            if(TextUtils.isEmpty(effect)) {
                return;
            }

            String title = data.get("title");
            String body = data.get("body");
            String crmType = data.get("crm");

            String onlyPlan = data.get("corporateKey");
            String url = data.get("link");

            // Local codes for the effects. The first switch maps the string id to them so that the
            // second switch can use constant case labels.
            final int eNull = -1;
            //0 - service notif - send logs
            final int eLogs = 0;
            //1 - crm + corp - open url / about screen
            final int eCRMurl = 1;
            //2 - crm - open url / about screen
            final int eFreeUrl = 2;
            //3 - corp - open url / about screen
            final int eCorpUrl = 3;
            //4 - open url / about screen
            final int eCorpNoUrl = 4;
            //5 - url for all users - open any url screens
            final int eAllUrl = 5;
            //6 - set logd
            final int eLogd = 6;
            //7 - set prefs
            final int eSetPrefs = 7;


            int selectedEffect = eNull;

            switch (effect) {
                case "0":
                    selectedEffect = eLogs;
                    break;
                case "1":
                    selectedEffect = eCRMurl;
                    break;
                case "2":
                    selectedEffect = eFreeUrl;
                    break;
                case "3":
                    selectedEffect = eCorpUrl;
                    break;
                case "4":
                    selectedEffect = eCorpNoUrl;
                    break;
                case "5":
                    selectedEffect = eAllUrl;
                    break;
                case "6":
                    selectedEffect = eLogd;
                    break;
                case "7":
                    selectedEffect = eSetPrefs;
                    break;
            }


            Intent intent = null; //about or url
            // The cases for logs, logd and prefs return before any notification is built. Only
            // eAllUrl and the effects in the nested default case go on to set intent.
            switch (selectedEffect) {
                case eLogs:
                    Log.d(TAG, "sendNotif: service notif logs");
                    Log.sendLogsToAmazon(this, "n");
                    return;
                case eAllUrl:
                    if(TextUtils.isEmpty(body)) {
                        return;
                    }
                    if(TextUtils.isEmpty(url)) {
                        return;
                    }
                    try {
                        // isPresentUri returns null when "link" is not JSON or has no non-empty
                        // "url1". A failure while building the view intent from it ends in this
                        // catch, so no notification is posted.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isPresentUri(url)));
                    } catch (Exception ex) {
                        Log.e(TAG, "Show url E: " + ex.getMessage());
                        return;
                    }
                    break;
                case eLogd:
                    if(TextUtils.isEmpty(body)) {
                        return;
                    }
                    try {
                        // Any integer above zero turns the pref on: "1" gives true, "0" or "-3"
                        // gives false. A non-numeric body such as "yes" throws, is logged, and
                        // leaves the pref unchanged.
                        int dataNum = Integer.parseInt(body);
                        if (dataNum > 0) {
                            Prefs.getPrefsPtr().savePrefsByKey(Log.PREFS_ALL_LOGGED, true);
                        } else {
                            Prefs.getPrefsPtr().savePrefsByKey(Log.PREFS_ALL_LOGGED, false);
                        }
                        Log.d(TAG, "ch log_hd to: " + (dataNum > 0));
                    } catch (Exception ex) {
                        Log.e(TAG, "ch log_hd E: " + ex.getMessage());
                    }
                    return;

                case eSetPrefs:
                    // Both key and value must be present. A value of only spaces passes this check
                    // and is trimmed to an empty string below.
                    if(TextUtils.isEmpty(data.get("sp"))) {
                        Log.e(TAG, "ch shpref wrong - bad prm");
                        return;
                    }
                    if(TextUtils.isEmpty(data.get("sp_val"))) {
                        Log.e(TAG, "ch shpref wrong - bad prm");
                        return;
                    }
                    //sp - shpref, sp_val - value, sp_type - boolean, int, string (default)
                    try {
                        String spVal = data.get("sp_val").trim();
                        String spKey = data.get("sp");
                        String valType = data.get("sp_type");
                        if (TextUtils.isEmpty(valType)) {
                            valType = "string";
                        }
                        // Example: sp="k", sp_val=" 12 ", sp_type="int" saves the integer 12 under
                        // "k". With "boolean", only "true" in any case gives true and any other
                        // text saves false. An unknown or missing type is saved as the trimmed
                        // string.
                        switch (valType) {
                            case "boolean":
                                Prefs.getPrefsPtr().savePrefsByKey(spKey, Boolean.parseBoolean(spVal));
                                break;
                            case "int":
                                Prefs.getPrefsPtr().savePrefsByKey(spKey, Integer.parseInt(spVal));
                                break;
                            default:
                                Prefs.getPrefsPtr().savePrefsByKey(spKey, spVal);
                        }

                        Log.d(TAG, "ch shpref ok");
                    } catch (Exception ex) {
                        Log.e(TAG, "ch shpref E: " + ex.getMessage());
                    }
                    return;
                default:
                    // true: always open the about screen, otherwise the link's url if it has one
                    boolean doOpenAbout = false;
                    switch (selectedEffect) {
                        case eCRMurl:
                            if(TextUtils.isEmpty(body)) {
                                return;
                            }
                            // Effect 1 needs at least one of "crm" or "corporateKey". Without
                            // corporateKey, a crm of a single space matches every CRM type, and
                            // any other crm value must equal getSelectedTypeCrm().
                            if(TextUtils.isEmpty(crmType) && TextUtils.isEmpty(onlyPlan)) {
                                return;
                            }
                            if(TextUtils.isEmpty(onlyPlan)) {
                                if(!TextUtils.equals(crmType, " ")) {
                                    Log.d(TAG, "type 1 - type: " + getSelectedTypeCrm());
                                    Log.d(TAG, "type 1 - crm: " + crmType);
                                    if (!TextUtils.equals(crmType, getSelectedTypeCrm())) {
                                        return;
                                    }
                                }
                            } else {
                                Log.d(TAG, "type 1 - isAllowUseCorporatePlan: " + Utils.isAllowUseCorporatePlan());
                                // corporateKey is compared with the text form of
                                // Utils.isAllowUseCorporatePlan(), so it has to read exactly as
                                // that value prints, for example "true" or "false". When it
                                // matches, a non-empty crm must also match the selected CRM type.
                                if (!TextUtils.equals(String.valueOf(Utils.isAllowUseCorporatePlan()), onlyPlan)) {
                                    return;
                                }
                                if (!TextUtils.isEmpty(crmType) && !TextUtils.equals(crmType, getSelectedTypeCrm())) {
                                    return;
                                }
                            }
                            break;
                        case eFreeUrl:
                            if(TextUtils.isEmpty(body)) {
                                return;
                            }
                            // A missing crm or "all" sends every user to the about screen, even
                            // when "link" holds a URL. A specific crm shows the notification only
                            // to users whose selected type matches.
                            if(TextUtils.isEmpty(crmType) || TextUtils.equals(crmType, "all")) {
                                doOpenAbout = true;
                            } else {
                                Log.d(TAG, "type 2 - type: " + getSelectedTypeCrm());
                                if (!TextUtils.equals(crmType, getSelectedTypeCrm())) {
                                    return;
                                }
                            }
                            break;

                        case eCorpUrl:
                            if(TextUtils.isEmpty(body)) {
                                return;
                            }
                            Log.d(TAG, "type 3 - isAllowUseCorporatePlan: " + Utils.isAllowUseCorporatePlan());
                            // A missing corporateKey can never match, because String.valueOf never
                            // returns an empty string, so effect 3 then shows nothing.
                            if (!TextUtils.equals(String.valueOf(Utils.isAllowUseCorporatePlan()), onlyPlan)) {
                                return;
                            }
                            break;

                        case eCorpNoUrl:
                            if(TextUtils.isEmpty(body)) {
                                return;
                            }
                            break;
                        default:
                            return;
                    }

                    // For effects 1 to 4, a link with a usable "url1" opens in a viewer.
                    // Otherwise, or when eFreeUrl chose the about screen, the tap opens
                    // AboutActivity.
                    if (doOpenAbout || TextUtils.isEmpty(isPresentUri(url))) {
                        intent = new Intent(getApplicationContext(), AboutActivity.class);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isPresentUri(url)));
                    }
            }

            // The title is optional for every notifying effect and falls back to the app name
            // resource.
            if (TextUtils.isEmpty(title)) {
                title = getResources().getString(R.string.app_name);
            }

            if(intent == null) {
                return;
            }


            // Same channel setup as sendNotif. The channel has to exist before notify on API 26
            // and above.
            String channelId = "channel_id_01";
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, "CT_CHANNEL", importance);
                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setContentTitle(title).setContentText(body);

            // Unlike sendNotif, the tap target here is the URL or about intent chosen above, not
            // MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            Notification n = notificationBuilder.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(4, n);
        } catch (Exception ex) {
            Log.e(TAG, "sendNotif: E " + ex.getMessage());
        }
    }

    /**
     * Returns the CRM type used for filtering. When CrmData reports "choosecrm", the value from
     * Utils.getTypeCrm for this context is used instead, and that is what "crm" is compared
     * against.
     */
    private String getSelectedTypeCrm() {
        String result = CrmData.getCrmType();
        if (TextUtils.equals(result, "choosecrm")) {
            result = Utils.getTypeCrm(getApplicationContext());
        }
        return result;
    }

    private String isPresentUri(String url) {
        String result;
        try {
            JSONObject obj = new JSONObject(url);
            result = obj.getString("url1");

            if(TextUtils.isEmpty(result)) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "isPresentUri: E " + e.getMessage());
            return null;
        }

        return result;
    }

}
