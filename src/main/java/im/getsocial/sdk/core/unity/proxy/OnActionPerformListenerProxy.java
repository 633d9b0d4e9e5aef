/*
 * Bridge callback that takes the action as an int, together with the finalizer object passed
 * through from the listener it mirrors.
 */
package im.getsocial.sdk.core.unity.proxy;

import im.getsocial.sdk.core.GetSocial.OnActionPerformListener.ActionFinalizer;

/**
 * Unity's side of GetSocial.OnActionPerformListener; the action is its int value.
 */
public interface OnActionPerformListenerProxy {
    void onActionPerform(int action, ActionFinalizer finalizer);
}
