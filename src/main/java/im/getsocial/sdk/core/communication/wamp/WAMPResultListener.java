/*
 * Callers subclass this to get the keyword-argument object of a WAMP reply or event, or an error
 * message, with a stored wish for main-thread delivery.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

/**
 * Hears the reply of a WAMP call or the events of a subscription.
 */
public abstract class WAMPResultListener {

    private final boolean listenOnMainThread;

    public WAMPResultListener(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    /**
     * Receives the keyword-argument part of the message as a Gson object, not the whole message.
     */
    public abstract void onSuccess(JsonObject argumentsKw);

    public abstract void onFailure(String errorMessage);
}
