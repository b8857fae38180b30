// Stand-in for the in-app billing helper (no store here): an item's store listing. Only a test may
// make one (IabHelper.offerSkuForTest).
package com.billing.iab.helper.util;

public class SkuDetails {
    public String sku;
    public String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}
