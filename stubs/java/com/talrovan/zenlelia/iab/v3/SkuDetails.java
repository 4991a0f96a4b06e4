// Part of the in-app billing stand-in (see BillingProcessor): one product listing of the store.
package com.talrovan.zenlelia.iab.v3;

import com.google.gson.Gson;

import java.util.Locale;

public class SkuDetails
{
    public final String productId;
    public final String title;
    public final Double priceValue;
    public final String currency;

    SkuDetails(String productId, String title, double priceValue, String currency)
    {
        this.productId = productId;
        this.title = title;
        this.priceValue = priceValue;
        this.currency = currency;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "%s: %s, %.2f %s", productId, title, priceValue, currency);
    }
}
