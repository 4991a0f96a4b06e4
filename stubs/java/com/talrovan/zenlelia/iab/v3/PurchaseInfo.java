// Part of the in-app billing stand-in (see BillingProcessor): the purchase data as JSON and its
// signature.
package com.talrovan.zenlelia.iab.v3;

public class PurchaseInfo
{
    public final String responseData;
    public final String signature;

    PurchaseInfo(String responseData, String signature)
    {
        this.responseData = responseData;
        this.signature = signature;
    }
}
