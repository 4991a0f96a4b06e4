// Part of the in-app billing stand-in (see BillingProcessor): the details of one purchase.
package com.talrovan.zenlelia.iab.v3;

public class TransactionDetails
{
    public final PurchaseInfo purchaseInfo;

    TransactionDetails(PurchaseInfo purchaseInfo)
    {
        this.purchaseInfo = purchaseInfo;
    }
}
