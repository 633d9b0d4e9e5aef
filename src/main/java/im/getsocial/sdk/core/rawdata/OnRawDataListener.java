/*
 * Callback pair that returns a raw read's JSON text, or a failure message as text.
 */
package im.getsocial.sdk.core.rawdata;

/**
 * Gets the JSON text of a raw read, or the reason it failed.
 */
public interface OnRawDataListener {

    void onSuccess(String data);

    void onFailure(String error);
}
