// Stand-in for the in-app billing library: no billing service can be had here. The store's
// listings, its paid marks and the owned products live in this class. It answers unpaid: only a
// test's own markPaid call lets a purchase go through. No licence key is checked.
package com.talrovan.zenlelia.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingProcessor
{
    public static final int PURCHASE_FLOW_REQUEST_CODE = 2061;
    public static final String PURCHASE_ACTION = "com.talrovan.zenlelia.iab.v3.PURCHASE";
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public interface IBillingHandler
    {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();

        void onDetailsFailed(int errorCode);
    }

    static final Map<String, SkuDetails> listings = new LinkedHashMap<String, SkuDetails>();
    static final Set<String> paidProducts = new HashSet<String>();
    static final List<String> ownedProducts = new ArrayList<String>();

    final Context context;
    final IBillingHandler handler;
    boolean initialized = false;
    String pendingProductId;

    /** Puts a product on the store. */
    public static void addListing(String productId, String title, double priceValue, String currency)
    {
        listings.put(productId, new SkuDetails(productId, title, priceValue, currency));
    }

    /** For tests only: from now on, purchases of this product are paid. */
    public static void markPaid(String productId)
    {
        paidProducts.add(productId);
    }

    public static boolean isIabServiceAvailable(Context context)
    {
        return true;
    }

    public BillingProcessor(Context context, String licenseKey, String merchantId, final IBillingHandler handler)
    {
        this.context = context;
        this.handler = handler;
        // Binding the service finishes later on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                initialized = true;
                handler.onBillingInitialized();
                handler.onPurchaseHistoryRestored();
            }
        });
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public List<String> listOwnedProducts()
    {
        return new ArrayList<String>(ownedProducts);
    }

    public SkuDetails getPurchaseListingDetails(String productId)
    {
        return listings.get(productId);
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIdList)
    {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String productId : productIdList)
        {
            if (listings.containsKey(productId))
            {
                found.add(listings.get(productId));
            }
        }
        if (found.isEmpty())
        {
            handler.onDetailsFailed(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        return found;
    }

    /** Starts the store's purchase screen; its result comes back through handleActivityResult. */
    public boolean purchase(Activity activity, String productId)
    {
        pendingProductId = productId;
        Intent intent = new Intent(PURCHASE_ACTION);
        intent.putExtra("productId", productId);
        activity.startActivityForResult(intent, PURCHASE_FLOW_REQUEST_CODE);
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE)
        {
            return false;
        }
        if (!paidProducts.contains(pendingProductId))
        {
            handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
            return true;
        }
        JsonObject purchaseData = new JsonObject();
        purchaseData.addProperty("productId", pendingProductId);
        purchaseData.addProperty("packageName", context.getPackageName());
        purchaseData.addProperty("purchaseTime", System.currentTimeMillis());
        purchaseData.addProperty("purchaseState", 0);
        purchaseData.addProperty("purchaseToken", UUID.randomUUID().toString());
        String responseData = purchaseData.toString();
        ownedProducts.add(pendingProductId);
        handler.onProductPurchased(pendingProductId, new TransactionDetails(new PurchaseInfo(responseData, signature(responseData))));
        return true;
    }

    // The store signs purchase data with its own key; with no store here this is a digest of it.
    static String signature(String responseData)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(responseData.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
