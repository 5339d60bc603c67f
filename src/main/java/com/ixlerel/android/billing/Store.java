/*
 * Wraps Google Play Billing for in-app products and ties each purchase to a backend server through
 * three JSON HTTP posts. A single shared instance holds the registered product ids, a cache of
 * their details and the billing client. For that reason init must run before buy, queryProduct or
 * transaction, and queryProduct should finish before purchases are reported so their price and
 * currency can be filled in. A purchase goes from buy to the server's invoice endpoint, then the
 * Play billing flow, the server's consume endpoint, Play's consume call and finally the server's
 * purchase endpoint, whose answer reaches the BuyCallback. Purchases already owned can be pushed
 * through the same consume path with transaction.
 */
package com.ixlerel.android.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixlerel.android.Util;
import com.ixlerel.android.core.PlatformData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton created by getInstance. The activity passed to init, not this
 * object, is the one used for UI work, the billing flow, toasts and HTTP requests.
 */
public class Store extends Activity {
    public static final String TAG = "LCP";
    private static Store store = null;
    private Context currentContext = null;
    private Activity currentActivity = null;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClient mBillingClient;
    /**
     * Product ids registered through addProduct, without duplicates. They decide which ids
     * queryProduct asks Play about, which owned purchases transaction consumes, and whether
     * purchaseRequest looks up a price.
     */
    private List<String> skuList = null;
    /**
     * Latest SkuDetails returned by queryProduct, replaced as a whole on each non-null response.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Maps each product id to the JSON text made by skuDetailsToJson. getProduct reads it, and
     * purchaseRequest takes price and currency from it.
     */
    private HashMap<String, String> skuDetailListJson;
    private boolean testfailcase = false;
    /**
     * Callback given to init. The listener built there captures the parameter, while buy and
     * transaction pass this field on.
     */
    private BuyCallback buyCallback;
    /**
     * Id from the latest buy call. It is reported on cancel because a cancelled flow returns no
     * purchase to name the product.
     */
    private String buyingSku;

    //Singleton
    public static Store getInstance() {
        // Lazy creation without locking. The null checks fill in empty collections so later
        // methods can read them without guarding.
        if (store == null) {
            store = new Store();

            if (store.skuList == null) {
                store.skuList = new ArrayList<>();
            }

            if (store.skuDetailListJson == null) {
                store.skuDetailListJson = new HashMap<>();
            }

            if (store.skuDetailsList == null) {
                store.skuDetailsList = new ArrayList<>();
            }
        }
        return store;
    }

    public void init(final Activity activity, final BuyCallback buyCallback) {
        this.currentContext = this;
        this.currentActivity = activity;
        this.buyCallback = buyCallback;

        // Builds the listener and client on the UI thread of the given activity, so mBillingClient
        // may not exist yet right after init returns.
        this.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Receives the outcome of every billing flow started by launchBillingFlow.
                purchasesUpdatedListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        debugLog("onPurchasesUpdated");

                        // On OK, each returned purchase goes through consume, the server-and-Play
                        // consume path, which ends in buyCallback.onSuccess or onFailed.
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            for (Purchase purchase : purchases) {
                                consume(purchase, buyCallback);
                            }
                        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            // A cancel carries no purchase, so the product is named from buyingSku
                            // as set by the latest buy.
                            debugLog("BillingClient.BillingResponse.USER_CANCELED");
                            if (buyCallback != null) {
                                buyCallback.onCancel(buyingSku);
                            }
                        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                        } else {
                            // Other error codes report onFailed for each returned purchase. When
                            // the list is null, no callback fires.
                            if (purchases != null) {
                                for (Purchase purchase : purchases) {
                                    debugLog("OnBuyProductFailed " + purchase.getSku());
                                    if (buyCallback != null) {
                                        buyCallback.onFailed(purchase.getSku());
                                    }
                                }
                            }
                        }
                    }
                };

                // The client is bound to the activity and sends purchase updates to the listener
                // above. startConnection answers asynchronously.
                mBillingClient = BillingClient.newBuilder(currentActivity).setListener(purchasesUpdatedListener).build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        debugLog("BillingClient onBillingSetupFinished\nbillingResponseCode " + billingResponseCode);
                        if (billingResponseCode == BillingClient.BillingResponse.OK) {
                            debugLog("BillingClient.BillingResponse.OK");
                        } else if (billingResponseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            debugLog("BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                        }

                        // Runs whatever the setup response code, so products added before init get
                        // their details once the connection is set up. With no ids registered,
                        // nothing is queried.
                        if (skuList.size() > 0) {
                            queryProduct(null);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        debugLog("BillingClient onBillingServiceDisconnected");
                    }
                });
            }
        });


    }

    public void addProduct(String productId) {
        // Null or empty ids are ignored, and an id already present is not added again, so adding
        // "coins_100" twice leaves one entry.
        if (!Util.isNullOrEmpty(productId)) {
            if (skuList == null) {
                skuList = new ArrayList<>();
            }
            if (!skuList.contains(productId)) {
                debugLog("addProduct " + productId);
                skuList.add(productId);
            }
        }
    }

    /**
     * Returns the cached JSON text for the id, or an empty string when no details for that id have
     * been received. Callers that parse the result must handle that case.
     */
    public String getProduct(String productId) {
        String productInfo = "";
        if (skuDetailListJson != null) {
            if (skuDetailListJson.containsKey(productId)) {
                productInfo = skuDetailListJson.get(productId);
            }
        }
        return productInfo;
    }

    /**
     * Asks Play for details of every registered id as in-app products. The callback runs once the
     * answer arrives, or right away when no id is registered. mBillingClient must already exist,
     * so init has to run first.
     */
    public void queryProduct(QueryProductCallback queryProductCallback) {

        if (skuList == null) {
            skuList = new ArrayList<>();
        }
        if (skuDetailListJson == null) {
            skuDetailListJson = new HashMap<>();
        }

        if (skuDetailsList == null) {
            skuDetailsList = new ArrayList<>();
        }

        if (skuList.size() > 0) {
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            debugLog("BillingClient onSkuDetailsResponse responseCode " + responseCode);
                            if (skuDetailsList != null) {
                                // The listener parameter hides the field, hence Store.this. Both
                                // caches are rebuilt only when a list arrives, so a null answer
                                // keeps the previous details.
                                Store.this.skuDetailsList = new ArrayList<>();
                                Store.this.skuDetailListJson = new HashMap<>();
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Store.this.skuDetailsList.add(skuDetails);
                                    JSONObject json = skuDetailsToJson(skuDetails);
                                    skuDetailListJson.put(skuDetails.getSku(), json.toString());
                                    debugLog("onSkuDetailsResponse SkuDetails " + json);
                                }
                            }

                            // Called regardless of the response code, so onComplete does not mean
                            // the details were found.
                            if (queryProductCallback != null) {
                                queryProductCallback.onComplete();
                            }
                        }
                    });
        } else {
            if (queryProductCallback != null) {
                queryProductCallback.onComplete();
            }
        }
    }

    /**
     * Copies the SkuDetails getters into a JSONObject under their getter names. priceAmountMicros
     * is the price times one million, so 0.99 becomes 990000. A failed put is logged, and the
     * fields set so far are still returned.
     */
    public JSONObject skuDetailsToJson(SkuDetails skuDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("description", skuDetails.getDescription());
            json.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
            json.put("introductoryPrice", skuDetails.getIntroductoryPrice());
            json.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
            json.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
            json.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
            json.put("price", skuDetails.getPrice());
            json.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
            json.put("sku", skuDetails.getSku());
            json.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
            json.put("title", skuDetails.getTitle());
            json.put("type", skuDetails.getType());
            json.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
        } catch (Exception e) {
            debugLog("SkuDetailsToJson exception " + e.getMessage());
        }

        return json;
    }

    /**
     * First step of finishing a purchase: the server's consume endpoint must answer SUCCESS before
     * Play is asked to consume. The server's response text is passed on as it arrived.
     */
    public void consume(Purchase purchase, BuyCallback buyCallback) {
        consumeRequest(purchase, new InvoiceCallback() {
            @Override
            public void onSuccess(String response) {
                // Calls the String overload below with the server's response, which must carry
                // purchase_token and product_id.
                consume(response, buyCallback);
                return;
            }
        });
    }

    /**
     * Second step: consumes the token on Play using the fields from the server response, then on
     * OK hands the same text to purchaseRequest. Text without those keys throws JSONException,
     * which is only printed, so no callback fires.
     */
    public void consume(final String iapResultJson, final BuyCallback buyCallback) {
        try {
            JSONObject object = new JSONObject(iapResultJson);
            String purchaseToken = object.getString("purchase_token");
            final String finalProductId = object.getString("product_id");
            mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String outToken) {
                    // Only an OK consume leads to reporting the purchase. Any other code reports
                    // the product as failed.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        purchaseRequest(iapResultJson, buyCallback);
                    } else {
                        if (buyCallback != null) {
                            buyCallback.onFailed(finalProductId);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes every owned purchase whose product is registered through the consume path, as a fresh
     * purchase would be. Each registered id triggers its own queryPurchases call.
     */
    public void transaction() {
        for (String transaction_product : skuList) {
            Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            debugLog("transaction " + transaction_product + " purchaseResponseCode  " + purchaseResult.getResponseCode());
            try {
                for (Purchase purchase : purchaseResult.getPurchasesList()) {
                    // compareTo returning 0 means the two ids are equal strings.
                    if (purchase.getSku().compareTo(transaction_product) == 0) {
                        consume(purchase, buyCallback);
                    }
                }
            } catch (Exception e) {
                // An exception for one id, such as a null purchase list, is printed, and the loop
                // goes on with the next id.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a purchase: the server must first create an invoice for the product and answer
     * SUCCESS, and only then is the Play billing flow launched. If the invoice request does not
     * succeed, nothing else happens and no callback fires.
     */
    public void buy(final String productId) {
        buyingSku = productId;
        invoiceRequest(productId, new InvoiceCallback() {
            @Override
            public void onSuccess(String response) {
                debugLog("invoiceRequest onSuccess " + response);
                // Built from the product id and type only, so the flow does not need cached
                // SkuDetails.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();

                // launchBillingFlow returns a code as the flow is shown. The finished purchase
                // itself arrives later in onPurchasesUpdated.
                int flowResponseCode = mBillingClient.launchBillingFlow(currentActivity, flowParams);
                System.out.println(productId + " flowResponseCode  " + flowResponseCode);
                // Reads the purchases owned at this moment, which lets an owned but unconsumed
                // copy of the product be found.
                Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                int purchaseResponseCode = purchaseResult.getResponseCode();

                // On OK, only the first owned purchase with this id is consumed. When none is
                // owned yet, the method stops, and the new purchase is handled by
                // onPurchasesUpdated.
                if (flowResponseCode == BillingClient.BillingResponse.OK) {

                    System.out.println(productId + " purchaseResponseCode " + purchaseResponseCode + " size " + purchaseResult.getPurchasesList().size());

                    Purchase reservation_purchase = null;
                    for (Purchase purchase : purchaseResult.getPurchasesList()) {
                        if (purchase.getSku().compareTo(productId) == 0) {
                            reservation_purchase = purchase;
                            break;
                        }
                    }
                    if (reservation_purchase == null) return;

                    consume(reservation_purchase, buyCallback);

                } else if (flowResponseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {

                    // When Play says the product is already owned, every owned purchase of it is
                    // consumed. This makes it buyable again and reports it through the same
                    // callback.
                    System.out.println(" purchaseResponseCode " + purchaseResponseCode + " size " + purchaseResult.getPurchasesList().size());
                    for (Purchase purchase : purchaseResult.getPurchasesList()) {
                        if (purchase.getSku().compareTo(productId) == 0) {
                            consume(purchase, buyCallback);
                        }
                    }

                }
            }

        });


    }


    /**
     * The http request to create a new invoice for the iap product
     *
     * @param product_id the product to create the invoice for
     * @param invoiceCallback called with the server response when the status is SUCCESS
     */
    public void invoiceRequest(String product_id, final InvoiceCallback invoiceCallback) {
        // The invoice carries the platform ids from PlatformData, the product id and store 1.
        // Fields not set here keep whatever IapProduct starts them with.
        IapProduct invoice = new IapProduct();
        invoice.aid = PlatformData.getAid();
        invoice.pid = PlatformData.getPid();
        invoice.user_id = PlatformData.getUserId();
        invoice.product_id = product_id;
        invoice.store = 1;

        try {
            // Jackson turns the IapProduct fields into the request body.
            String invoiceJsonString = new ObjectMapper().writeValueAsString(invoice);

            debugLog("invoiceRequest " + invoiceJsonString);

            AsyncHttpClient httpClient = new AsyncHttpClient();
            StringEntity entity = new StringEntity(invoiceJsonString);

            // The address is the base, the API version and the endpoint joined with slashes, so
            // base B and version V give B/V/invoice.
            httpClient.post(currentActivity, PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/invoice", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    debugLog("HttpClient" + PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/invoice post onSuccess " + new String(response) + " " + statusCode);

                    String rspstr = new String(response);
                    JSONObject rspjobject = null;
                    String status = "";

                    try {
                        rspjobject = new JSONObject(rspstr);
                        // A body that is not JSON, or has no status, leaves status empty, so the
                        // check below fails and no callback runs.
                        status = rspjobject.getString("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if ("SUCCESS".equals(status)) {
                        if (invoiceCallback != null) {
                            // rspjobject cannot be null here, because status only becomes SUCCESS
                            // after parsing worked.
                            invoiceCallback.onSuccess(rspjobject.toString());
                        }
                    }
                }

                // An HTTP failure calls nothing, so a failed invoice request ends the purchase
                // without reaching buyCallback.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the purchase fields Play returned, including the original JSON receipt and the
     * purchase token, to the server's consume endpoint. Price and currency go out as 0 and empty;
     * purchaseRequest fills them in later from the cached details.
     */
    public void consumeRequest(Purchase purchase, final InvoiceCallback invoiceCallback) {
        IapProduct invoice = new IapProduct();
        invoice.aid = PlatformData.getAid();
        invoice.pid = PlatformData.getPid();
        invoice.sid = 0L;
        invoice.user_id = PlatformData.getUserId();
        invoice.bundle_name = purchase.getPackageName();
        invoice.invoice_time = purchase.getPurchaseTime();
        invoice.product_id = purchase.getSku();
        invoice.price = 0L;
        invoice.currency = "";
        invoice.store = 1;
        invoice.order_id = purchase.getOrderId();
        invoice.receipt = purchase.getOriginalJson();
        invoice.purchase_token = purchase.getPurchaseToken();

        try {
            String invoiceJsonString = new ObjectMapper().writeValueAsString(invoice);
            debugLog("consumeRequest " + invoiceJsonString);

            AsyncHttpClient httpClient = new AsyncHttpClient();
            StringEntity entity = new StringEntity(invoiceJsonString);

            httpClient.post(currentActivity, PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/consume", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    debugLog("HttpClient onSuccess " + PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/consume post onSuccess " + new String(response) + " " + statusCode);

                    String rspstr = new String(response);
                    JSONObject rspjobject = null;
                    String status = "";

                    try {
                        rspjobject = new JSONObject(rspstr);
                        status = rspjobject.getString("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only a SUCCESS status goes on to consumeAsync. Any other outcome, including
                    // an HTTP failure, ends the flow with no callback.
                    if ("SUCCESS".equals(status)) {
                        if (invoiceCallback != null) {
                            invoiceCallback.onSuccess(rspjobject.toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a consumed purchase to the server's purchase endpoint.
     *
     * @param rspstr the consume response json of the purchase
     */
    public void purchaseRequest(String rspstr, final BuyCallback callback) {
        // Third step: reads the ids back from the consume response, adds price and currency from
        // the cached details and posts them to the purchase endpoint. That endpoint's answer
        // decides between onSuccess and onFailed.
        JSONObject object;
        String order_id = null, bundle_name = null, product_id = null, purchase_token = null, currency = "";
        long price = 0;
        int store = 0;
        // A missing key stops reading at that key, leaving later fields null or 0, while the
        // request is still sent.
        try {
            object = new JSONObject(rspstr);
            order_id = object.getString("order_id");
            bundle_name = object.getString("bundle_name");
            product_id = object.getString("product_id");
            purchase_token = object.getString("purchase_token");
            store = object.getInt("store");
            object.getString("invoice_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Price and currency come only from details cached by queryProduct. With no cached
            // entry, getProduct gives empty text, parsing throws, and the defaults 0 and empty
            // currency are sent. With cached details of 0.99 USD, the request carries 990000 and
            // USD.
            if (skuList.contains(product_id)) {
                JSONObject productObject = new JSONObject(getProduct(product_id));
                price = productObject.getLong("priceAmountMicros");
                currency = productObject.getString("priceCurrencyCode");
            }
        } catch (Exception e) {
            debugLog("consumeAsync " + e.getMessage());
        }

        // final so the response handlers can name the product in onFailed.
        final IapProduct invoice = new IapProduct();
        invoice.aid = PlatformData.getAid();
        invoice.pid = PlatformData.getPid();
        invoice.sid = 0L;
        invoice.user_id = PlatformData.getUserId();
        invoice.bundle_name = bundle_name;
        invoice.product_id = product_id;
        invoice.price = price;
        invoice.currency = currency;
        invoice.store = store;
        invoice.order_id = order_id;
        invoice.purchase_token = purchase_token;

        try {
            String invoiceJsonString = new ObjectMapper().writeValueAsString(invoice);

            AsyncHttpClient httpClient = new AsyncHttpClient();
            StringEntity entity = new StringEntity(invoiceJsonString);
            httpClient.post(currentActivity, PlatformData.getUrl() + "/" + PlatformData.getApiVersionString() + "/purchase", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.d(TAG, "/" + PlatformData.getApiVersionString() + "/purchase Http Post Success " + new String(response) + " " + statusCode);

                    String rspstr = new String(response);
                    JSONObject rspjobject = null;
                    String status = "";
                    try {
                        rspjobject = new JSONObject(rspstr);
                        status = rspjobject.getString("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A body that is not JSON fails the purchase. A JSON body passes only with
                    // status SUCCESS, and then the whole response text goes to onSuccess.
                    if (rspjobject == null) {
                        if (callback != null) {
                            callback.onFailed(invoice.product_id);
                        }
                    } else {
                        if ("SUCCESS".equals(status)) {
                            if (callback != null) {
                                callback.onSuccess(rspjobject.toString());
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailed(invoice.product_id);
                            }
                        }
                    }
                }

                // Unlike the invoice and consume requests, an HTTP failure here is reported
                // through onFailed.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    debugLog("Http Post Fail InvoiceInapppurchase Status Code:" + statusCode);
                    if (callback != null) {
                        callback.onFailed(invoice.product_id);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Deprecated
    public static String purchaseToJson(Purchase purchase) {
        // Builds JSON text from a purchase's order id, package, time, token, signature and sku. A
        // failed put is printed, and the partial object is returned.
        JSONObject json = new JSONObject();

        try {
            json.put("orderId", purchase.getOrderId());
            json.put("packageName", purchase.getPackageName());
            json.put("purchaseTime", purchase.getPurchaseTime());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("signature", purchase.getSignature());
            json.put("sku", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public void debugLog(String message) {
        // Logs in debug or test mode. In debug mode it also shows a short toast on the init
        // activity, once one is set.
        if (PlatformData.isDebugMode() || PlatformData.isTestMode()) {
            Log.d(TAG, getClass().getSimpleName() + " " + message);
        }
        if (PlatformData.isDebugMode()) {
            if (currentActivity != null) {
                Toast.makeText(currentActivity, getClass().getSimpleName() + " " + message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
