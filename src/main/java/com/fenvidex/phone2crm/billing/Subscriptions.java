/*
 * Sells and checks the personal subscription through Google Play Billing, stores its end date in
 * prefs and reports it to one of two listener interfaces. buySubscription opens a connection,
 * queries the four subscription SKUs and launches the purchase flow for the requested one. Play
 * then calls purchasesUpdatedListener, which marks the plan active, saves the end date, sends the
 * order to the server and acknowledges the purchase. checkSubscription opens a connection,
 * publishes SKU details and scans the owned subscriptions to mark the plan active or inactive.
 * onEndConnection notifies the listeners and closes the BillingClient half a second later, so each
 * operation starts its own connection.
 */
package com.fenvidex.phone2crm.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenvidex.phone2crm.rest.SavePlayMarketData;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.LogUsers;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * checkSubscription<br>
 * buySubscription<br>
 * onEndConnection<br>
 */
public class Subscriptions implements ISubscriptions {
    private static final String TAG = "Subscriptions";
    /**
     * Shared state: saveExpiredDate overwrites it with the period label of the sku it handles, and
     * sendDataIntoDB reads it afterwards, so saveExpiredDate must run first. An unknown sku leaves
     * the previous value in place.
     */
    private String subsPeriod = "Fault Subscription Period";

    /**
     * Built in every constructor with purchasesUpdatedListener, which is where results of the
     * purchase flow arrive.
     */
    private final BillingClient billingClient;

    /**
     * Each constructor sets at most one of the two listeners; the plain-context constructor sets
     * neither.
     */
    private IBillingResult iBillingResult;
    private IPersonalBillingResult iPersonalBillingResult;

    private final Context context;

    public Subscriptions(Context context) {
        this.context = context;
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public Subscriptions(Context context, IBillingResult iBillingResult) {
        this.context = context;
        this.iBillingResult = iBillingResult;
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public Subscriptions(Context context, IPersonalBillingResult iPersonalBillingResult) {
        this.context = context;
        this.iPersonalBillingResult = iPersonalBillingResult;
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public void buySubscription(final String currentSku) {
        try {
            if (billingClient == null) {
                onEndConnection(null);
                return;
            }

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                        // The check date is stored under "lstchkperssbs" as soon as the connection
                        // opens, before any purchase exists.
                        Prefs.getPrefsPtr().savePrefsByKey("lstchkperssbs", Utils.getTodayYYYYMMDD());

                        showProductsToBuy(currentSku);
                    } else {
                        // A failed setup is reported as a null date, which also closes the
                        // connection.
                        onEndConnection(null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "connection: " + e.getMessage());
            onEndConnection(null);
        }
    }

    private void showProductsToBuy(String currentSku) {

        Log.hd(TAG, "showProductsToBuy " + currentSku);

        // These four ids are the only ones queried; saveExpiredDate maps each of them to a month
        // count.
        List<String> skuList = new ArrayList<>();
        skuList.add("montly_subs");
        skuList.add("three_month_subs");
        skuList.add("six_month_subs");
        skuList.add("yearly_subs");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {

                            // for showing products by fragment
                            Log.he(TAG, String.format("querySkuDetailsAsync sku: %s %s", currentSku, iBillingResult));
                            // An empty currentSku means the details are only displayed: the
                            // IBillingResult listener is served first, and the personal listener
                            // only if the first is absent.
                            if (TextUtils.isEmpty(currentSku) && iBillingResult != null) {
                                iBillingResult.onSubscriptionDetail(skuDetailsList);
                                return;
                            }

                            // for showing products by activity
                            if (TextUtils.isEmpty(currentSku) && iPersonalBillingResult != null) {
                                iPersonalBillingResult.onSubscriptionDetail(skuDetailsList);
                                return;
                            }

                            // With a SKU given, the first detail whose id equals it starts the
                            // purchase flow; if none matches, nothing further happens here.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if (currentSku.equals(sku)) {
                                    launchPurchaseFlow(skuDetails);
                                    break;
                                }
                            }
                        } else {
                            // A failed query or a null list reports a null date.
                            onEndConnection(null);
                        }
                    }
                });
    }

    private void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // launchBillingFlow needs an Activity, so this cast throws when the class was built with
        // any other Context.
        billingClient.launchBillingFlow((Activity) context, purchaseParams);
    }

    @Override
    public void checkSubscription() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // Starts a details query with an empty SKU, which hands the list to whichever
                    // listener is set; that query completes independently of the purchase scan
                    // below.
                    showProductsToBuy("");

                    // queryPurchases is synchronous, so it is called only here, after setup has
                    // reported OK.
                    List<Purchase> purchasesList = queryPurchases();

                    Log.d(TAG, "checkSubscription->purchasesList: " + purchasesList);

                    if (purchasesList != null && !purchasesList.isEmpty()) {
                        // Each entry is handled on its own. A purchased entry with a sku activates
                        // the plan and reports its date; any other entry deactivates. With several
                        // entries the listeners are called once per entry, and the last entry
                        // decides the stored flags.
                        for (int i = 0; i < purchasesList.size(); i++) {
                            if (!TextUtils.isEmpty(purchasesList.get(i).getSku())
                                    && purchasesList.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                Purchase purchase = purchasesList.get(i);
                                String sku = purchase.getSku();
                                long purchaseTimeMillis = purchase.getPurchaseTime();

                                payComplete(purchase);
                                String expiredDate = saveExpiredDate(sku, purchaseTimeMillis);
                                onEndConnection(expiredDate);
                            } else {
                                Log.d(TAG, "checkSubscription -> sku is empty or purchase is not completed(User have not subscription)!");
                                payDeactivate();
                            }
                        }
                    } else {
                        // No owned subscriptions means the plan is switched off and a null date is
                        // reported.
                        payDeactivate();
                    }

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private List<Purchase> queryPurchases() {
        Log.d(TAG, "queryPurchases");
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return purchasesResult.getPurchasesList();
    }

    /**
     * Устанавливаем все в исходное положение после окончания ключа
     */
    private void payDeactivate() {
        try {
            // These two flags are the reverse of what payComplete sets.
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseperosnalPlan", false);
            Prefs.getPrefsPtr().savePrefsByKey("buySubscription", true);
        } catch (Exception e) {
            Log.e(TAG, "payDeactivate E: " + e.getMessage());
        }
        // Kept outside the try, so listeners still hear the result when saving prefs fails.
        onEndConnection(null);
    }

    /**
     * Play calls this after launchBillingFlow. Only the first purchase in the list drives
     * activation, the end date and the server record, while every purchase in the list goes
     * through handlePurchase.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchaseList) -> {
        Log.d(TAG, "onPurchasesUpdated resp code: " + billingResult.getResponseCode());
        Log.d(TAG, "onPurchasesUpdated [0]-OK,[1]-USER_CANCELED,[6]-ERROR,[7]-ITEM_ALREADY_OWNED");
        String expiredDate = null;
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            try {
                // An empty list throws IndexOutOfBoundsException here; the catch logs it and
                // expiredDate stays null.
                if (!TextUtils.isEmpty(purchaseList.get(0).toString())
                        && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Purchase purchase = (purchaseList.get(0));
                    String sku = purchase.getSku();
                    long purchaseTimeMillis = (purchase.getPurchaseTime());

                    payComplete(purchase);

                    //сохранение даты окончания подписки.
                    expiredDate = saveExpiredDate(sku, purchaseTimeMillis);

                    // send the purchase data to the server
                    sendDataIntoDB(purchaseList.get(0), expiredDate);
                }
            } catch (Exception e) {
                Log.e(TAG, "onPurchasesUpdated E: " + e.getMessage());
            }

            Log.d(TAG, "purchasesUpdatedListener -> Is user have subscription: " + Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUse", false));

            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase);
            }
        }
        // Runs for every response code, so a cancel or an error reaches the listeners as a null
        // date.
        onEndConnection(expiredDate);
    };

    /**
     * Store account(info from gmail)
     * Store orderId
     * Store token
     * Store product
     */
    private void sendDataIntoDB(Purchase purchase, String expiredDate) {
        try {
            String orderId = purchase.getOrderId();
            String token = purchase.getPurchaseToken();
            long purchaseTimeMillis = purchase.getPurchaseTime();
            String gmailAccount = Utils.getAccount();
            // The purchase time is sent as Date.toString() text, while expiredDate uses the
            // pattern set in saveExpiredDate.
            String purchaseTimeString = new Date(purchaseTimeMillis).toString();

            // subsPeriod here holds the label set by the saveExpiredDate call made just before
            // this method.
            new SavePlayMarketData(orderId, gmailAccount, purchaseTimeString, expiredDate, subsPeriod, token).execute();

        } catch (Exception e) {
            Log.e(TAG, "sendDataIntoDB E: " + e.getMessage());
        }
    }

    /**
     * Save and return expired date for personal plan
     */
    private String saveExpiredDate(String sku, long purchaseTimeMillis) {
        int countMonth = 0;
        // This pattern uses the 12-hour hh field, and the same form is stored and reported as the
        // end date.
        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        switch (sku) {
            case "montly_subs":
                countMonth = 1;
                subsPeriod = "Monthly";
                break;
            case "three_month_subs":
                countMonth = 3;
                subsPeriod = "Three Month";
                break;
            case "six_month_subs":
                countMonth = 6;
                subsPeriod = "Six Month";
                break;
            case "yearly_subs":
                countMonth = 12;
                subsPeriod = "Yearly";
                break;
            // An unrecognised sku counts as six months and leaves subsPeriod unchanged.
            default:
                countMonth = 6;
                break;
        }

        // For example, "three_month_subs" gives countMonth 3, and the result is three calendar
        // months after the purchase time, saved as "expiredpersonaldate".
        String dateSubs = getDateSubscription(purchaseTimeMillis, countMonth, sdfs);
        Prefs.getPrefsPtr().savePrefsByKey("expiredpersonaldate", dateSubs);
        Prefs.getPrefsPtr().savePrefsByKey("lstchkperssbs", Utils.getTodayYYYYMMDD());
        return dateSubs;
    }

    /**
     * Adds up the lengths of countMonth consecutive months, starting with the purchase month, and
     * moves the purchase time forward by that many days. For a January purchase in a non-leap year
     * with countMonth 3, that is 31 + 28 + 31 = 90 days, landing on the same day in April.
     */
    private String getDateSubscription(long purchaseTimeMillis, int countMonth, SimpleDateFormat sdfs) {
        try {
            String s;
            Date date = new Date(purchaseTimeMillis);
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            int sum_day = 0;
            int sind = c.get(Calendar.MONTH);
            for (int i = 0; i < countMonth; i++) {
                // A month index past 11 rolls into the next year, so for a December purchase, sind
                // + 1 measures January of the following year.
                GregorianCalendar gc = new GregorianCalendar(c.get(Calendar.YEAR), sind + i, c.get(Calendar.DAY_OF_MONTH));
                sum_day += gc.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            c.add(Calendar.DATE, sum_day);
            date = c.getTime();

            s = sdfs.format(date);
            Log.d(TAG, "getDateSubscription -> sum_day:" + sum_day + " date: " + s);
            return s;
        } catch (Exception e) {
            Log.e(TAG, "getDateSubscription E: " + e.getMessage());
            // On failure null is returned, and saveExpiredDate stores and returns that null.
            return null;
        }
    }

    private void handlePurchase(Purchase purchase) {

        // Only PURCHASED entries are acknowledged; PENDING ones are only logged until a later
        // update reports them purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d(TAG, "handlePurchase: user purchased a subscription");
                    } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                        Log.d(TAG, "handlePurchase: user already have a subscription");
                    } else {
                        Log.e(TAG, "handlePurchase: Error getResponseCode: " + billingResult.getResponseCode());
                    }
                }
            };

            // Only unacknowledged purchases are handled, so a repeated callback does not resend
            // the acknowledgement, analytics event or app log file.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The acknowledgement completes asynchronously, and its result is only logged by
                // the listener above.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                Utils.fbAnalytics(null, "Subscription_Confirm_Purchase", "", "", "", 1);

                Log.sendFileAboutApp(null, "ps");
                Log.d(TAG, "handlePurchase acknowledgePurchase", 5);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.d(TAG, "handlePurchase -> state purchase: PENDING", 5);
        }
    }

    private void payComplete(Purchase purchase) {
        try {
            String sku = purchase.getSku();

            // Marks the personal plan active and stops asking the user to buy; payDeactivate sets
            // both flags back.
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUseperosnalPlan", true);
            Prefs.getPrefsPtr().savePrefsByKey("buySubscription", false);
            // The whole purchase, as text from toString(), is stored under "purchaseid".
            Prefs.getPrefsPtr().savePrefsByKey("purchaseid", purchase.toString());

            Utils.launchLiveService();

            //log personal user data
            logUserData(sku);

        } catch (Exception e) {
            Log.e(TAG, "payComplete E: " + e.getMessage());
        }
    }

    //отправляет personal данные юзера
    private void logUserData(String korp_key) {
        // The sku fills the key argument of LogUsers, and the Google account from Utils.getAccount
        // stands where the corporate path passes an email.
        String useruniquekey = Prefs.getStringPrefsByKey(context, "useruniquekey");
        String typeCrm = new Prefs(context).getPrefsByKey("TypeCRM");//type of CRM
        String gmail = Utils.getAccount();

        new LogUsers(context, gmail, useruniquekey, korp_key, typeCrm, Utils.getAppInfo()).execute();
    }

    @Override
    public void onEndConnection(String expiredDate) {
        Log.hd(TAG, "onEndConnection");
        // Both listeners are called if set, though the constructors set at most one.
        if (iBillingResult != null) {
            iBillingResult.onSubscriptionResult(expiredDate);
        }
        if (iPersonalBillingResult != null) {
            iPersonalBillingResult.onSubscriptionResult(expiredDate);
        }
        // The connection is closed on a separate thread after a 500 ms sleep, so the listener
        // calls above finish before endConnection runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.hd(TAG, "onEndConnection bg");
                    Thread.sleep(500);
                    billingClient.endConnection();
                } catch (Exception e) {
                    Log.e(TAG, "onEndConnection E: " + e.getMessage());
                }
            }
        }).start();
    }
}
