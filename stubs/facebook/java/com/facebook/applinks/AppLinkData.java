/*
 * Answers at once on the caller's thread, ignoring context; Facebook's SDK validates context and
 * calls back later on a background thread.
 */
package com.facebook.applinks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the Facebook SDK's deferred app link class (test code, never shipped with
 * the library): only the members that im.getsocial.sdk.core.util.AppLinkData reaches by
 * reflection. Instead of asking Facebook's servers, a fetch answers with the link a test set
 * through {@link #setDeferredAppLink(String)}, or with null when none is set.
 */
public class AppLinkData {
    private static String deferredAppLink;

    /** Read by reflection: the link's arguments, its URL under APPLINK_NATIVE_URL. */
    private JSONObject arguments = new JSONObject();

    public static void setDeferredAppLink(String url) {
        deferredAppLink = url;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        AppLinkData appLinkData = null;
        if (deferredAppLink != null) {
            appLinkData = new AppLinkData();
            try {
                appLinkData.arguments.put("com.facebook.platform.APPLINK_NATIVE_URL", deferredAppLink);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        completionHandler.onDeferredAppLinkDataFetched(appLinkData);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
