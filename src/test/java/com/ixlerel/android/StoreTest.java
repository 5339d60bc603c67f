/*
 * Checks in-app purchases of "gem100" against the billing client's in-memory store and a local
 * game server. Setup lists the product at 990000 micros in USD, signs in through Facebook so the
 * store has a player, and registers the product. A billing flow pays only when payNext was called
 * before it; otherwise the user cancels. A paid purchase stays owned until it is consumed.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.ixlerel.UnityMessages;
import com.ixlerel.android.billing.Store;
import com.ixlerel.android.core.PlatformData;
import com.ixlerel.androidplugin.MainActivity;

import gameserver.GameServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private GameServer server;
    private MainActivity activity;
    private final Store store = Store.getInstance();

    @Before
    public void start() throws Exception {
        server = GameServer.start("secret");
        PlatformData.setTestMode(true);
        PlatformData.setTestUrl(server.url());
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"gem100\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 gems\"}"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthFacebookTest.signIn(activity);
        store.addProduct("gem100");
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void paidPurchaseIsInvoicedConsumedAndPurchased() throws Exception {
        // Querying ends in a single OnQueryProductComplete, after which the product's details are
        // kept as JSON.
        store.queryProduct(activity.queryProductCallback);
        assertEquals(Arrays.asList("LCP.OnQueryProductComplete()"), UnityMessages.all());
        assertEquals("100 gems", new JSONObject(store.getProduct("gem100")).getString("title"));

        // The payment flag is read and reset when the next flow starts, so it covers exactly one
        // purchase.
        BillingClient.payNext();
        store.buy("gem100");

        // A paid buy reports OnSuccess with the price in micros and the currency, and the purchase
        // is consumed through the server once.
        JSONObject purchase = new JSONObject(UnityMessages.await("OnSuccess"));
        assertEquals("SUCCESS", purchase.getString("status"));
        assertEquals(990000, purchase.getLong("price"));
        assertEquals("USD", purchase.getString("currency"));
        assertEquals(1, server.received("/v2/consume").size());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // Without payNext the flow answers USER_CANCELED, so Unity gets OnCancel with the sku and
        // the server consumes nothing.
        store.buy("gem100");

        assertEquals("gem100", UnityMessages.await("OnCancel"));
        assertTrue(server.received("/v2/consume").isEmpty());
    }

    @Test
    public void transactionConsumesAPurchaseLeftOwned() throws Exception {
        boolean[] invoiced = {false};
        // Gets an invoice from the server, then buys through a separate billing client, so the
        // plugin never sees the purchase and it stays owned.
        store.invoiceRequest("gem100", response -> invoiced[0] = true);
        UnityMessages.until(() -> invoiced[0]);
        BillingClient.payNext();
        BillingClient.newBuilder(activity).setListener((code, purchases) -> { }).build()
                .launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku("gem100").build());
        // The purchase is added by a posted callback, so until must idle the looper until it
        // appears.
        UnityMessages.until(() -> !BillingClient.newBuilder(activity).build().queryPurchases("inapp").getPurchasesList().isEmpty());

        // transaction finds the owned purchase and finishes it, ending in OnSuccess.
        store.transaction();

        assertEquals("SUCCESS", new JSONObject(UnityMessages.await("OnSuccess")).getString("status"));
    }
}
