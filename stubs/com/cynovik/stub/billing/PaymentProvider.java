// Stand-in for the app's payment provider (its billing service is not served here). It answers
// "unpaid" to every purchase; only a test's own call to setPaidForTest(true) makes it answer paid.
package com.cynovik.stub.billing;

import java.util.UUID;

public final class PaymentProvider {
    private static volatile boolean sPaid;

    private PaymentProvider() {
    }

    /** Returns a receipt "PAY-..." when paid, or null when the purchase was not paid. */
    public static String purchase(String productId) {
        return sPaid ? "PAY-" + UUID.randomUUID() : null;
    }

    /** Only tests call this. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }
}
