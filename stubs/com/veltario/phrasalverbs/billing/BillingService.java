// Stand-in: the store's billing service is not served here.
package com.veltario.phrasalverbs.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service; no store is reached. It keeps, per product, the order
 * id the store would report for it. Every product starts unpaid, so a purchase or a restore answers
 * nothing until a test's own call to setPaid marks a product paid; the app never calls setPaid.
 */
public class BillingService {

    private static final Map<String, String> paidOrders = new HashMap<>();

    /** Marks product as paid under orderId, as if the store had charged for it; null unpays it. Tests only. */
    public static synchronized void setPaid(String product, String orderId) {
        if (orderId == null) {
            paidOrders.remove(product);
        } else {
            paidOrders.put(product, orderId);
        }
    }

    /** Runs the purchase of product: the order id when the store took payment, else null. */
    public static synchronized String purchase(String product) {
        return paidOrders.get(product);
    }

    /** The products the store holds as paid, with their order ids. */
    public static synchronized Map<String, String> restore() {
        return new HashMap<>(paidOrders);
    }
}
