/*
 * Exercises GoogleBillApi against the stub BillingClient under Robolectric and reads the results
 * back from the Android log. Each callback to Lua is parsed from the bridge stub's log lines as
 * JSON, connection attempts are counted from GoogleBillApi's own log lines, and ownership is
 * checked by asking a fresh client for the owned purchases. The stub's answers are static and are
 * reset before each test, but its owned list is never cleared, so purchases left owned by one test
 * remain owned in later ones.
 */
package com.zenrivik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillApiTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The connection and payment answers are static, so a value set by an earlier test would
        // otherwise carry over into this one.
        BillingClient.setConnectionAnswer(BillingClient.BillingResponseCode.OK);
        BillingClient.setPaymentAnswer(Purchase.PurchaseState.UNSPECIFIED_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void connectsToPlayBilling() {
        // Seeding an impossible code proves that setActivity itself wrote connect_retcode, rather
        // than a value left over from an earlier test.
        GoogleBillApi.connect_retcode = -100;
        GoogleBillApi.setActivity(activity);
        assertEquals(BillingClient.BillingResponseCode.OK, GoogleBillApi.connect_retcode);
    }

    @Test
    public void paidPurchaseIsReportedToLuaAndConsumed() throws Exception {
        // With PURCHASED, the stub's launchBillingFlow adds the purchase to the owned list and
        // reports OK, so a missing token afterwards shows that it was consumed.
        BillingClient.setPaymentAnswer(Purchase.PurchaseState.PURCHASED);
        GoogleBillApi.setActivity(activity);
        GoogleBillApi.startPurchase("coins_100", 1);

        List<JSONObject> calls = luaCalls();
        assertEquals(1, calls.size());
        assertEquals("0", calls.get(0).getString("retCode"));
        assertEquals("coins_100", calls.get(0).getString("sku_id"));
        String token = calls.get(0).getString("purToken");
        assertFalse(token.isEmpty());
        assertFalse(ownedTokens().contains(token));
    }

    @Test
    public void ownedPurchaseIsRecoveredAndConsumed() throws Exception {
        // The stub stores this as already owned, as if an earlier flow had been interrupted before
        // it was consumed.
        Purchase owned = BillingClient.addOwnedPurchase("gems_10", Purchase.PurchaseState.PURCHASED);
        GoogleBillApi.setActivity(activity);
        GoogleBillApi.startCheckOrder();

        List<JSONObject> calls = luaCalls();
        assertEquals(1, calls.size());
        assertEquals("0", calls.get(0).getString("retCode"));
        assertEquals(owned.getPurchaseToken(), calls.get(0).getString("purToken"));
        assertEquals("gems_10", calls.get(0).getString("sku_id"));
        assertFalse(ownedTokens().contains(owned.getPurchaseToken()));
    }

    // recnn_times counts down once for the whole run: only this test lets the connection fail.
    @Test
    public void unavailableBillingIsTriedThreeTimesThenPurchaseFails() throws Exception {
        BillingClient.setConnectionAnswer(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        GoogleBillApi.setActivity(activity);
        // All three attempts happen inside setActivity; startPurchase then makes one more, giving
        // four.
        assertEquals(3, connectionTries());
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, GoogleBillApi.connect_retcode);

        GoogleBillApi.startPurchase("coins_100", 1);
        assertEquals(4, connectionTries());
        assertEquals("1", luaCalls().get(0).getString("retCode"));
    }

    @Test
    public void blankIdFailsTheDetailsQueryWithoutReconnecting() throws Exception {
        GoogleBillApi.setActivity(activity);
        // The stub trims the id and answers DEVELOPER_ERROR (5), so purToken is expected to
        // contain "code5" while the connection count stays at 1.
        GoogleBillApi.startPurchase(" ", 1);

        assertEquals(1, connectionTries());
        JSONObject call = luaCalls().get(0);
        assertEquals("1", call.getString("retCode"));
        assertTrue(call.getString("purToken").contains("code" + BillingClient.BillingResponseCode.DEVELOPER_ERROR));
    }

    @Test
    public void unpaidAndPendingPurchasesReachLuaNotAtAll() throws Exception {
        GoogleBillApi.setActivity(activity);
        // The default UNSPECIFIED_STATE answer makes the stub report USER_CANCELED.
        GoogleBillApi.startPurchase("coins_100", 1);
        assertTrue(luaCalls().isEmpty());

        BillingClient.setPaymentAnswer(Purchase.PurchaseState.PENDING);
        int ownedBefore = ownedTokens().size();
        GoogleBillApi.startPurchase("pending_gems", 1);
        assertTrue(luaCalls().isEmpty());
        // A pending purchase stays owned because the stub's consumeAsync removes only PURCHASED
        // purchases.
        assertEquals(ownedBefore + 1, ownedTokens().size());

        // The id is now owned, so the stub answers ITEM_ALREADY_OWNED, which is expected to reach
        // Lua as retCode "2".
        GoogleBillApi.startPurchase("pending_gems", 1);
        assertEquals("2", luaCalls().get(0).getString("retCode"));
    }

    /**
     * Depends on GoogleBillApi logging exactly "ConnectGp CODE:" under this tag once per attempt.
     */
    private static int connectionTries() {
        int tries = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GP_PURCHASE:==== >>>")) {
            if (item.msg.startsWith("ConnectGp CODE:")) {
                tries++;
            }
        }
        return tries;
    }

    /**
     * Every log line under this tag must start with the GLF_onGoogleBillCallback prefix; the rest
     * of the line is parsed as JSON.
     */
    private static List<JSONObject> luaCalls() throws Exception {
        List<JSONObject> calls = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(new JSONObject(item.msg.substring("GLF_onGoogleBillCallback ".length())));
        }
        return calls;
    }

    /**
     * The connection is needed because the stub returns a null list when not connected. The owned
     * list is static, so this separate client sees the same purchases as GoogleBillApi's client.
     */
    private List<String> ownedTokens() {
        BillingClient client = BillingClient.newBuilder(activity).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {}

            @Override
            public void onBillingServiceDisconnected() {}
        });
        List<String> tokens = new ArrayList<String>();
        for (Purchase purchase : client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            tokens.add(purchase.getPurchaseToken());
        }
        return tokens;
    }
}
