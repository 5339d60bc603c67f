// Stand-in for Play Billing's BillingClient (Play Billing Library 1.x, not served here): the
// device's billing service, shared by every client. It sells the products listed in its catalogue
// (addProduct) and keeps the purchases made until they are consumed. A billing flow returns OK once
// started; when the user has chosen, the client's PurchasesUpdatedListener gets the outcome on the
// main thread: unpaid (USER_CANCELED), unless a test called payNext, then the new purchase (OK).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean paid;
    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Lists a product in the store's catalogue (what the store's console does).
     */
    public static void addProduct(SkuDetails product) {
        catalogue.put(product.getSku(), product);
    }

    /**
     * Test only: the user pays in the next billing flow.
     */
    public static void payNext() {
        paid = true;
    }

    /**
     * Always answers OK at once, on the calling thread; the real client binds to the Play billing
     * service and reports setup later.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        if (!catalogue.containsKey(params.sku)) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(params.sku)) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        final boolean pays = paid;
        paid = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!pays) {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                return;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productId", params.sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", UUID.randomUUID().toString()).toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            purchases.add(purchase);
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
        });
        return BillingResponse.OK;
    }

    /**
     * The type is ignored and every unconsumed purchase comes back, while the real client returns
     * only purchases of the asked type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchases.remove(purchase);
                listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
