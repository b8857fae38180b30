// Stand-in for the in-app billing helper (no store here): an owned item. Only a test may make one
// (IabHelper.recordPurchaseForTest).
package com.billing.iab.helper.util;

public class Purchase {
    public String sku;
    public String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
