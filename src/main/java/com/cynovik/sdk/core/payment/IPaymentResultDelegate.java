package com.cynovik.sdk.core.payment;

/**
 * Receives the outcome of LfyPaymentManager.pay; id is the guide's id as text.
 */
public interface IPaymentResultDelegate {
    void onPaymentCanceled(String id);

    void onPaymentFailed(String id, String error);

    void onPaymentSucceeded(String id, String receipt);
}
