package com.fenvidex.phone2crm.rest;

import android.os.AsyncTask;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

/**
 * Sends the purchase data (order, account, time, expiry, period, token) to the backend's
 * /api/purchases.
 */
public class SavePlayMarketData extends AsyncTask<Void, Void, String[]> {
    private static final String TAG = "SavePlayMarketData";
    private final String orderId;
    private final String account;
    private final String purchaseTime;
    private final String expired;
    private final String period;
    private final String token;

    public SavePlayMarketData(String orderId, String account, String purchaseTime, String expired,
                              String period, String token) {
        this.orderId = orderId;
        this.account = account;
        this.purchaseTime = purchaseTime;
        this.expired = expired;
        this.period = period;
        this.token = token;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        return Utils.postFormToBackend(Phone2CrmApplication.getAppContext(), "/api/purchases",
                "order_id", orderId, "account", account, "purchase_time", purchaseTime,
                "expired", expired, "period", period, "token", token);
    }

    @Override
    protected void onPostExecute(String[] res) {
        Log.d(TAG, "purchases: " + (res == null ? "no answer" : res[0] + " " + res[1]));
    }
}
