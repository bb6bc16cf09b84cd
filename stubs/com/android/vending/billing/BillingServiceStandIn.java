/*
 * Stand-in for Google Play's billing service, which is not on this machine. The store answers
 * unpaid: nothing can be bought through it, and it owns nothing unless a test adds a purchase
 * with addPurchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unlike Play billing, getBuyIntent always answers code 3 with no buy intent, isBillingSupported
 * answers 0 for any version or type, and getPurchases ignores type and continuation token and
 * gives each purchase an empty signature; consumePurchase removes the first purchase whose token
 * matches, else returns 8.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<JSONObject> mOwned = new ArrayList<JSONObject>();

    /**
     * For tests only: the store now owns this purchase, as if the user had paid.
     */
    public void addPurchase(String productId, String purchaseToken, String developerPayload) throws JSONException {
        mOwned.add(new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                .put("purchaseState", "0").put("developerPayload", developerPayload));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mOwned) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : mOwned) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                mOwned.remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
