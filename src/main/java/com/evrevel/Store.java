/*
 * Connects to the in-app billing service (API version 3) and uses it to look up product prices,
 * start purchases, restore owned purchases and consume them, reporting each outcome to native code
 * through the static native callbacks keyed by an action handle. onCreate binds the service;
 * onServiceConnected checks billing support on an AsyncTask and only then publishes iabService and
 * calls notifyAll on the connection object. Each queued task waits on that same monitor until
 * iabService is set. Product lookups run on one worker thread and purchase work on another, so
 * tasks in each queue run one at a time in order. The PURCHASES_UPDATED receiver is registered
 * only while the store is both started (start/stop) and resumed (onResume/onPause).
 */
package com.evrevel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class Store {
    /**
     * Set only after isBillingSupported returns OK and cleared on disconnect; queued tasks read it
     * while holding the connection monitor.
     */
    static IInAppBillingService iabService;
    /**
     * Native callbacks; the long action identifies the native request being answered, and a
     * request is answered through these callbacks.
     */
    static native void onGetProducts(
        long action,
        String[] ids,
        String[] prices,
        long[] priceAmountMillis,
        String[] priceCurrencyCodes
    );
    static native void onGetProductsError(long action, int errorCode);
    static native void onPurchase(long action, String orderId, String purchaseToken, String purchaseData, String dataSignature);
    static native void onPurchaseCancelled(long action);
    static native void onPurchaseError(long action, int errorCode);
    /**
     * Carries no action because it reports owned purchases that resumePurchases finds, not ones
     * that a native request started.
     */
    static native void purchaseSucceeded(String id, String orderId, String purchaseToken, String purchaseData, String dataSignature);
    /**
     * Error codes passed to the native error callbacks: UNAVAILABLE when no service exists at call
     * time, UNKNOWN for any later failure.
     */
    static native void destroyPurchaseAction(long action);
    @Retention(RetentionPolicy.SOURCE)
    @interface Error {
        int UNAVAILABLE = 1;
        int UNKNOWN = 2;
    }
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP = "inapp";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final int PURCHASE_STATE_CANCELLED = 1;
    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_REFUNDED = 2;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String SUBS = "subs";
    /**
     * Identifies the buy-intent result in onActivityResult.
     */
    static final int REQUEST_CODE = 1000;
    public static final String TAG = Store.class.getSimpleName();
    static boolean isConnected = false;
    static boolean isBound = false;
    static boolean isListening = false;
    /**
     * isStopped and isPaused both start true; the receiver is registered only when both are false,
     * and each pair of lifecycle calls flips one flag and calls listen or ignore only if the other
     * flag allows it.
     */
    static boolean isStopped = true;
    static boolean isPaused = true;
    /**
     * Set by the caller of resumePurchases and cleared on the purchase thread once the queued task
     * has the service, so repeated broadcasts don't pile up restore tasks while the service is
     * missing.
     */
    static volatile boolean resumingPurchases = false;
    /**
     * SKUs that are being bought or have been reported to native code and not yet finished; it is
     * changed only by tasks on the purchase thread.
     */
    static HashSet<String> purchasingSkus = new HashSet<>();
    /**
     * Non-zero while the buy screen for that action is open; set on the purchase thread, then read
     * and cleared in onActivityResult.
     */
    static long purchaseAction = 0;
    /**
     * Each queue has a single consumer thread, so product lookups never wait behind purchase work
     * and vice versa.
     */
    static LinkedBlockingQueue<Runnable> getProductsQueue = new LinkedBlockingQueue<>();
    static Thread getProductsThread = new Thread(TAG) {
        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until a task arrives; the loop ends only when the thread is
                    // interrupted.
                    getProductsQueue.take().run();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    static LinkedBlockingQueue<Runnable> purchaseQueue = new LinkedBlockingQueue<>();
    static Thread purchaseThread = new Thread(TAG) {
        @Override
        public void run() {
            try {
                while (true) {
                    purchaseQueue.take().run();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    static {
        // Both workers start when the Store class is first initialized.
        getProductsThread.start();
        purchaseThread.start();
    }

    static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Inside this anonymous class, this is the connection object, so it is the same
            // monitor the queued tasks wait on.
            synchronized (this) {
                isConnected = true;
            }
            final IInAppBillingService newIabService = IInAppBillingService.Stub.asInterface(service);
            if (newIabService != null) {
                final String packageName = Activity.instance.getPackageName();
                // isBillingSupported is a remote call, so it runs on an AsyncTask rather than in
                // this callback.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int response = newIabService.isBillingSupported(3, packageName, INAPP);
                            if (response == BILLING_RESPONSE_RESULT_OK) {
                                synchronized (connection) {
                                    // If a disconnect happened while the support check ran,
                                    // isConnected is false and the new service is dropped.
                                    if (isConnected) {
                                        iabService = newIabService;
                                        //Wake the queued tasks waiting for the service.
                                        connection.notifyAll();
                                    }
                                }
                                Log.d(TAG, "In-app billing version 3 supported.");
                                return;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "In-app billing version 3 isn't supported.");
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                isConnected = false;
                // Clearing the service makes newly queued tasks block until a reconnect publishes
                // a new one.
                iabService = null;
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            synchronized (this) {
                isConnected = false;
                iabService = null;
            }
            // onCreate throws while still bound, so the old binding is released first and then a
            // fresh one is made.
            onDestroy();
            onCreate();
        }
    };

    static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumePurchases();
        }
    };

    /**
     * Throws if the receiver is already registered, so each call must be paired with ignore; it
     * also queues a restore at once, so purchases that changed while nothing was listening are
     * picked up.
     */
    static void listen() {
        if (isListening) {
            throw new RuntimeException();
        }
        Activity.instance.registerReceiver(receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        isListening = true;
        resumePurchases();
    }

    static void ignore() {
        if (isListening) {
            Activity.instance.unregisterReceiver(receiver);
            isListening = false;
        }
    }

    /**
     * Returns the CHANNEL meta-data value with a fixed prefix when it is present; otherwise, or if
     * the package lookup fails, it returns "Play".
     */
    public static String getName() {
        try {
            String channel = Activity.instance.getPackageManager().getApplicationInfo(Activity.instance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
            if (channel != null) {
                return "Flexion-" + channel;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Play";
    }

    /**
     * Throws if already bound; isBound stores the result of bindService, so when binding fails it
     * stays false and queued tasks keep waiting.
     */
    public static void onCreate() {
        if (isBound) {
            throw new RuntimeException();
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        isBound = Activity.instance.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void onDestroy() {
        if (isBound) {
            Activity.instance.unbindService(connection);
            isBound = false;
        }
    }

    public static void onResume() {
        isPaused = false;
        if (!isStopped) {
            listen();
        }
    }

    public static void onPause() {
        isPaused = true;
        if (!isStopped) {
            ignore();
        }
    }

    /**
     * A missing code counts as OK. The value may be boxed as Integer or Long: an Integer unboxes
     * directly, while a Long makes the first cast throw and is then narrowed, for example Long 7
     * becomes 7. Any other type throws to the caller.
     */
    static int parseResponseCode(Object responseCode) {
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        try {
            return (int)responseCode;
        }
        catch (ClassCastException e) {
            return (int)(long)responseCode;
        }
    }

    static int getResponseCode(Bundle extras) {
        return parseResponseCode(extras.get(RESPONSE_CODE));
    }

    static int getResponseCode(Intent intent) {
        return parseResponseCode(intent.getExtras().get(RESPONSE_CODE));
    }

    /**
     * Queues one pass over the owned purchases; the flag check skips queuing while an earlier pass
     * is still waiting for the service.
     */
    static void resumePurchases() {
        if (!resumingPurchases) {
            resumingPurchases = true;
            try {
                purchaseQueue.put(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (connection) {
                            try {
                                while (iabService == null) {
                                    // wait releases the monitor, so the AsyncTask in
                                    // onServiceConnected can take it and publish the service.
                                    connection.wait();
                                }
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            finally {
                                // The flag is cleared once the service is obtained or the wait is
                                // interrupted, so a broadcast that arrives during the query queues
                                // another pass.
                                resumingPurchases = false;
                            }
                            try {
                                String continuationToken = null;
                                // Results come in pages; each OK response may carry a continuation
                                // token, and the loop stops once it is null.
                                do {
                                    Bundle purchases = iabService.getPurchases(3, Activity.instance.getPackageName(), INAPP, continuationToken);
                                    int responseCode = getResponseCode(purchases);
                                    Log.d(TAG, "resumePurchases responseCode: " + responseCode + ".");
                                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                        continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);
                                        ArrayList<String> purchasePayloadList = purchases.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                                        ArrayList<String> signatureList = purchases.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                                        for (int i = 0; i < purchasePayloadList.size(); ++i) {
                                            try {
                                                String purchaseData = purchasePayloadList.get(i);
                                                JSONObject purchaseDataJSON = new JSONObject(purchaseData);
                                                // Only purchased items are reported; cancelled or
                                                // refunded entries are skipped.
                                                if (purchaseDataJSON.getInt("purchaseState") == PURCHASE_STATE_PURCHASED) {
                                                    String id = purchaseDataJSON.getString("productId");
                                                    // add returns false for a SKU that is already being
                                                    // bought or was already reported and not yet
                                                    // finished, so each is reported once until finish
                                                    // removes it.
                                                    if (purchasingSkus.add(id)) {
                                                        try {
                                                            //This shouldn't throw, otherwise the catch block will unlock the uncompleted purchase.
                                                            purchaseSucceeded(id, purchaseDataJSON.optString("orderId"), purchaseDataJSON.getString("purchaseToken"), purchaseData, signatureList.get(i));
                                                        }
                                                        catch (Exception e) {
                                                            purchasingSkus.remove(id);
                                                            // The rethrow goes to the per-item catch, so the
                                                            // remaining purchases in the page are still
                                                            // processed.
                                                            throw e;
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception e) {
                                                // One malformed entry is logged and skipped without
                                                // stopping the rest of the page.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                while (continuationToken != null);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                resumingPurchases = false;
            }
        }
    }

    /**
     * Posted to the UI thread so that isStopped, isPaused and the receiver registration change
     * together on one thread.
     */
    static void start() {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isStopped = false;
                if (!isPaused) {
                    listen();
                }
            }
        });
    }

    static void stop() {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isStopped = true;
                if (!isPaused) {
                    ignore();
                }
            }
        });
    }

    /**
     * Fails at once with UNAVAILABLE if no service exists at call time; otherwise the lookup is
     * queued and reported later through onGetProducts or onGetProductsError.
     */
    static void getProducts(final long action, final String[] skus) {
        if (iabService == null) {
            Log.d(TAG, "getProducts iabService is null.");
            onGetProductsError(action, Error.UNAVAILABLE);
            return;
        }
        try {
            getProductsQueue.put(new Runnable() {
                @Override
                public void run() {
                    synchronized (connection) {
                        try {
                            while (iabService == null) {
                                connection.wait();
                            }
                            //Request the details in batches of 20.
                            final int maxBatchSize = 20;
                            List<String> skusList = Arrays.asList(skus);
                            ArrayList<String> idL = new ArrayList<>();
                            ArrayList<String> priceL = new ArrayList<>();
                            ArrayList<Long> priceAmountMillisL = new ArrayList<>();
                            ArrayList<String> priceCurrencyCodesL = new ArrayList<>();
                            for (int from = 0; from < skus.length; from += maxBatchSize) {
                                // The end index is clamped; for example, 45 SKUs give the batches
                                // 0-19, 20-39 and 40-44.
                                List<String> skusBatchList = skusList.subList(from, Math.min(from + maxBatchSize, skus.length));
                                Bundle detailsBundle = new Bundle();
                                detailsBundle.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skusBatchList));
                                Bundle details = iabService.getSkuDetails(3, Activity.instance.getPackageName(), INAPP, detailsBundle);
                                int responseCode = getResponseCode(details);
                                Log.d(TAG, "getProducts responseCode: " + responseCode + ".");
                                List<String> detailsList = details.getStringArrayList(DETAILS_LIST);
                                for (String detailsString : detailsList) {
                                    JSONObject detailsJSON = new JSONObject(detailsString);
                                    idL.add(detailsJSON.getString("productId"));
                                    priceL.add(detailsJSON.getString("price"));
                                    // Micros are converted to millis with rounding; for example
                                    // 1234567 micros becomes 1234.567 and rounds to 1235, and
                                    // 990000 becomes 990.
                                    priceAmountMillisL.add(Math.round(detailsJSON.getDouble("price_amount_micros") / 1000));
                                    priceCurrencyCodesL.add(detailsJSON.getString("price_currency_code"));
                                }
                            }
                            // The four lists are filled together per details entry, so index i
                            // refers to the same product in every array handed to native code.
                            String[] ids = new String[idL.size()];
                            idL.toArray(ids);
                            String[] prices = new String[priceL.size()];
                            priceL.toArray(prices);
                            long[] priceAmountMillis = new long[priceAmountMillisL.size()];
                            for (int i = 0; i < priceAmountMillisL.size(); ++i) {
                                priceAmountMillis[i] = priceAmountMillisL.get(i);
                            }
                            String[] priceCurrencyCodes = new String[priceCurrencyCodesL.size()];
                            priceCurrencyCodesL.toArray(priceCurrencyCodes);
                            onGetProducts(action, ids, prices, priceAmountMillis, priceCurrencyCodes);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, such as a remote error, a missing details list or
                            // malformed JSON, is reported as UNKNOWN.
                            onGetProductsError(action, Error.UNKNOWN);
                        }
                    }
                }
            });
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            onGetProductsError(action, Error.UNKNOWN);
        }
    }

    /**
     * Fails at once with UNAVAILABLE if no service exists at call time; otherwise the queued task
     * ends in onPurchase, an error, or a launched buy screen whose result arrives in
     * onActivityResult.
     */
    static void purchase(final long action, final String sku) {
        if (iabService == null) {
            Log.d(TAG, "purchase iabService is null.");
            onPurchaseError(action, Error.UNAVAILABLE);
            return;
        }
        try {
            purchaseQueue.put(new Runnable() {
                @Override
                public void run() {
                    synchronized (connection) {
                        // Only one buy flow may be open at a time, because purchaseAction is
                        // single-valued and is cleared only in onActivityResult.
                        if (purchaseAction != 0) {
                            throw new RuntimeException();
                        }
                        // The SKU is marked before the request, so a restore pass can't report it
                        // while it is being bought.
                        purchasingSkus.add(sku);
                        try {
                            while (iabService == null) {
                                connection.wait();
                            }
                            Bundle buyIntentBundle = iabService.getBuyIntent(3, Activity.instance.getPackageName(), sku, INAPP, null);
                            int responseCode = getResponseCode(buyIntentBundle);
                            Log.d(TAG, "purchase responseCode: " + responseCode + ".");
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                // Set before launching so that onActivityResult can find the
                                // action, and reset if the launch throws.
                                purchaseAction = action;
                                try {
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                                    Activity.instance.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                                    // The result arrives later in onActivityResult, so this return
                                    // skips the error report at the end of the task.
                                    return;
                                }
                                catch (Exception e) {
                                    purchaseAction = 0;
                                    throw e;
                                }
                            }
                            else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                //Look up the owned purchase and report it.
                                String continuationToken = null;
                                do {
                                    Bundle purchases = iabService.getPurchases(3, Activity.instance.getPackageName(), INAPP, continuationToken);
                                    int purchasesResponseCode = getResponseCode(purchases);
                                    Log.d(TAG, "purchase purchasesResponseCode: " + purchasesResponseCode + ".");
                                    if (purchasesResponseCode == BILLING_RESPONSE_RESULT_OK) {
                                        continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);
                                        ArrayList<String> skuList = purchases.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                                        ArrayList<String> purchasePayloadList = purchases.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                                        ArrayList<String> signatureList = purchases.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                                        for (int i = 0; i < purchasePayloadList.size(); ++i) {
                                            // The SKU, data and signature lists are parallel, so
                                            // the matching index selects the data and signature
                                            // for this SKU.
                                            if (skuList.get(i).equals(sku)) {
                                                String purchaseData = purchasePayloadList.get(i);
                                                JSONObject purchaseDataJSON = new JSONObject(purchaseData);
                                                onPurchase(action, purchaseDataJSON.optString("orderId"), purchaseDataJSON.getString("purchaseToken"), purchaseData, signatureList.get(i));
                                                return;
                                            }
                                        }
                                        Log.d(TAG, "Sku not found: " + sku + ".");
                                    }
                                }
                                while (continuationToken != null);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached by every path that did not return: a non-OK response, an owned
                        // SKU not found in any page, or an exception.
                        onPurchaseError(action, Error.UNKNOWN);
                    }
                }
            });
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            onPurchaseError(action, Error.UNKNOWN);
        }
    }

    /**
     * Returns true whenever the request code is this store's, even with no pending action, and
     * false otherwise so the caller can handle the result.
     */
    public static boolean onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            Log.d(TAG, "onActivityResult resultCode: " + resultCode + ".");
            Log.d(TAG, "onActivityResult data: " + (data != null) + ".");
            if (purchaseAction != 0) {
                Activity.instance.m_blockSplashScreen = true;
                long action = purchaseAction;
                // Cleared before reporting, so a new purchase can start and this action gets a
                // single report.
                purchaseAction = 0;
                if (data != null) {
                    try {
                        int responseCode = getResponseCode(data);
                        Log.d(TAG, "onActivityResult responseCode: " + responseCode + ".");
                        // RESULT_OK with an OK billing code reports the purchase; RESULT_OK with
                        // any other code, or an exception, falls through to the error report
                        // below.
                        if (resultCode == android.app.Activity.RESULT_OK) {
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
                                JSONObject purchaseDataJSON = new JSONObject(purchaseData);
                                onPurchase(action, purchaseDataJSON.optString("orderId"), purchaseDataJSON.getString("purchaseToken"), purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE));
                                return true;
                            }
                        }
                        else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                            onPurchaseCancelled(action);
                            return true;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onPurchaseError(action, Error.UNKNOWN);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the purchase thread, so it comes after purchase tasks queued earlier; the response
     * code is only logged.
     */
    static void consume(final String sku, final String purchaseToken) {
        try {
            purchaseQueue.put(new Runnable() {
                @Override
                public void run() {
                    synchronized (connection) {
                        try {
                            while (iabService == null) {
                                connection.wait();
                            }
                            int responseCode = iabService.consumePurchase(3, Activity.instance.getPackageName(), purchaseToken);
                            Log.d(TAG, "consume responseCode: " + responseCode + ".");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal is queued behind earlier purchase-thread tasks; once it runs, a later restore pass
     * can report the SKU again if it is still owned.
     */
    static void finish(final String sku) {
        try {
            purchaseQueue.put(new Runnable() {
                @Override
                public void run() {
                    synchronized (connection) {
                        purchasingSkus.remove(sku);
                    }
                }
            });
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
