/*
 * Bridge callback that receives the referral data already serialized into one string.
 */
package im.getsocial.sdk.core.unity.proxy;

/**
 * Unity's side of the referral data listener; the data is a JSON array of objects.
 */
public interface OnReferralDataReceivedListener {
    void onReferralDataReceived(String referralDataJson);
}
