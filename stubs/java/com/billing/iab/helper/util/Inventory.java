// Stand-in for the in-app billing helper (no store here): what the user owns and the item listings.
package com.billing.iab.helper.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
}
