package com.zenrivik.example;

import android.app.Activity;

import com.zenrivik.api.GoogleBillApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays the game's part. Its activity hands itself to GoogleBillApi, then, as the Lua
// scripts would, it buys each id of the system property "skus" (comma-separated) and recovers the
// purchases still owned. Run: mvn -q test -Dtest=BillingExample -Dskus=coins_100,gems_10
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleBillApi.setActivity(activity);
        for (String skuId : System.getProperty("skus", "").split(",", -1)) {
            GoogleBillApi.startPurchase(skuId, 1);
        }
        GoogleBillApi.startCheckOrder();
    }
}
