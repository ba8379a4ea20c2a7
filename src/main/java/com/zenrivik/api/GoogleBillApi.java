/*
 * Connects a game to Google Play Billing for one-off in-app products and reports each outcome to
 * the Lua global function GLF_onGoogleBillCallback. setActivity must run first, since it builds
 * the single static BillingClient that every other method uses and starts its connection.
 * startPurchase queries the SKU and launches the purchase screen. Play delivers the result to
 * onPurchaseBillResult, which passes each purchase to handlePurchase; that method reports the
 * token to Lua and then consumes the purchase. startCheckOrder sends already-owned purchases
 * through the same handlePurchase path.
 */
package com.zenrivik.api;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillApi {

    public static Activity mActivity;
    private static BillingClient billingClient;
    private static PurchasesUpdatedListener purchaseUpdateListener;
    /**
     * Retry budget for BILLING_UNAVAILABLE during setup. It is decremented on each such result and
     * never reset, so from 3 there are at most two reconnect attempts over the app's lifetime (3→2
     * retry, 2→1 retry, 1→0 stop).
     */
    private static int recnn_times = 3;
    public static int gpPurchaseCallback = 0;
    /**
     * Last setup response code, appended to every error message sent to Lua. It keeps its initial
     * value until the first setup callback arrives.
     */
    public static int connect_retcode = 202103;

    public static void setActivity(Activity act) {
        mActivity = act;

        Log.d("GP_PURCHASE:==== >>>", "init and connect >>>>>>");
        purchaseUpdateListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                onPurchaseBillResult(billingResult,list);
            }
        };

        // With pending purchases enabled, Play can deliver purchases that are not yet paid;
        // handlePurchase only logs those and does not consume them.
        billingClient = BillingClient.newBuilder(mActivity).setListener(purchaseUpdateListener).enablePendingPurchases().build();
        doConnectGp();
    }

    private static void doConnectGp() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                int code = billingResult.getResponseCode();
                connect_retcode = code;
                Log.d("GP_PURCHASE:==== >>>", "ConnectGp CODE:>>>>>>> " + code);

                // OK only logs. BILLING_UNAVAILABLE retries while the budget lasts. Any other code
                // is stored in connect_retcode without a retry.
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log.d("GP_PURCHASE:==== >>>", "ConnectGp SUCCESS");
                }else if(code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    recnn_times--;
                    Log.d("GP_PURCHASE:==== >>>", "ConnectGp Retry:>>>>>>> " + recnn_times);
                    if (recnn_times > 0) {
                        doConnectGp();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("GP_PURCHASE:==== >>>", "ConnectGp Discnn !!!!");
                // A disconnect always reconnects and is not limited by recnn_times.
                doConnectGp();
            }
        });
    }

    // Handles in-app purchases that are still owned, e.g. from an interrupted earlier flow
    public static void startCheckOrder() {

        // This is a synchronous call that depends on the client already being connected. It looks
        // only at INAPP products, matching the type queried in doQuerySkus.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        BillingResult billingResult = purchasesResult.getBillingResult();
        int code = billingResult.getResponseCode();
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        Log.d("GP_PURCHASE:==== >>>", "startCheckOrder result code: " + code);

        // A failed query or null list reports nothing to Lua.
        if (code == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            Log.d("GP_PURCHASE:==== >>>", "startCheckOrder List: " + purchaseList.size());
            for (Purchase purchase : purchaseList) {
                Log.d("GP_PURCHASE:==== >>>", "startCheckOrder PurSTATE: " + purchase.getPurchaseState());
                handlePurchase(purchase);
            }
        }
    }


    public static void startPurchase(String skuId, int callback) {
        gpPurchaseCallback = callback;
        Log.d("GP_PURCHASE:==== >>>", "startPurchase: " + skuId);
        doQuerySkus(skuId);
    }

    private static void doQuerySkus(String skuId) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(skuId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        Log.d("GP_PURCHASE:==== >>>", "QuerySkus: " + skuId);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int code = billingResult.getResponseCode();
                Log.d("GP_PURCHASE:==== >>>", "QuerySkus result: " + code);
                Log.d("GP_PURCHASE:==== >>>", "QuerySkus details: " + skuDetailsList);

                // A billing flow is launched for every detail returned. An OK result with an empty
                // list launches nothing and sends no callback to Lua.
                if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d("GP_PURCHASE:==== >>>", "SkuDetails: " + skuDetails.getSku() + skuDetails.getPrice());
                        doLaunchPurchase(skuDetails);
                    }
                }else {
                    // After a disconnect the client reconnects, but this purchase is not retried.
                    // Lua still receives retCode "1".
                    if(code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                        doConnectGp();
                    }
                    onLuaCallback("1", "GP_BILL_ERR.QuerySuks:code" + code + "conn_ret:" + connect_retcode,"");
                }
            }
        });
    }

    private static void doLaunchPurchase(SkuDetails skuDetails){

        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Only the launch status is logged here; the purchase outcome arrives later through
        // purchaseUpdateListener.
        BillingResult r = billingClient.launchBillingFlow(mActivity, flowParams);
        Log.d("GP_PURCHASE:==== >>>", "LaunchBill : "+  r.getResponseCode());
    }


    private static void onPurchaseBillResult(BillingResult billingResult, List<Purchase> list){
        int code = billingResult.getResponseCode();
        Log.d("GP_PURCHASE:==== >>>", "onListenerUpdte->BillResult code: " + code);

        if (code == BillingClient.BillingResponseCode.OK && list != null) {
            Log.d("GP_PURCHASE:==== >>>", "onListenerUpdte->BillResult List.size: " + list.size());
            for (Purchase p : list) {
                handlePurchase(p);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("GP_PURCHASE:==== >>>", "onBillResult ERROR:  User Cancelled");
        } else {
            onLuaCallback("2", "GP_BILL_ERR.PurchaseResult:code" + code + "conn_ret:" + connect_retcode,"");
        }
    }

    private static void handlePurchase(Purchase purchase) {

        // Only completed purchases are reported and consumed, and consuming lets the same product
        // be bought again. Lua is told before the consume call, and the consume result is ignored.
        // If consuming fails, the purchase stays owned and a later startCheckOrder reports it
        // again, so the same purToken can reach Lua more than once.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String purToken = purchase.getPurchaseToken();
            String skuId = purchase.getSku();
            Log.d("GP_PURCHASE:==== >>>", "HandlePurchase->PURCHASED!!: " + skuId + ": " + purToken);

            onLuaCallback("0", purToken,skuId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purToken).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                }
            });

        } else {
            Log.d("GP_PURCHASE:==== >>>", "HandlePurchase->PENDING??: " + purchase.getSku());
        }
    }

    /**
     * The JSON sent to Lua has the form {"retCode":"0","purToken":token,"sku_id":sku} on success.
     * For errors, retCode is "1" (SKU query) or "2" (purchase result), purToken carries the error
     * text, and sku_id is empty.
     */
    private static void onLuaCallback(String retCode, String purToken, String skuId){
        JSONObject jo = new JSONObject();
        try {
            jo.put("retCode", retCode);
            jo.put("purToken", purToken);
            jo.put("sku_id",skuId);
        } catch (JSONException e) {}
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("GLF_onGoogleBillCallback", jo.toString());
    }

}
