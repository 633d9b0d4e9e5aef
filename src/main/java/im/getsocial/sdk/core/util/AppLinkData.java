/*
 * Fetches deferred app-link data from the Facebook SDK entirely through reflection, so that SDK is
 * only looked up at run time. A dynamic proxy implements the SDK's completion interface. When the
 * SDK calls back with one non-null argument, a token is pulled from that object's private
 * arguments JSON and passed to the caller's CompletionHandler. Reflection failures are logged
 * rather than thrown, so when the SDK class is absent the handler is simply never called.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {
    private static final String TAG = "Facebook AppLinkData";

    public static void fetchDeferredAppLinkData(final Context context, final CompletionHandler completionHandler) {
        try {
            Class<?> completionHanderClass = Class.forName("com.facebook.applinks.AppLinkData$CompletionHandler");
            Object completionHandlerInstance = Proxy.newProxyInstance(completionHanderClass.getClassLoader(), new Class<?>[]{completionHanderClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Every method invoked on the proxy lands here. Only a call with exactly one
                    // non-null argument reaches the handler, and null is returned for every call.
                    if (completionHandler != null && args.length == 1 && args[0] != null) {
                        String bundleToken = parseBundleToken(args[0]);
                        completionHandler.onDeferredAppLinkDataFetched(bundleToken);
                    }

                    return null;
                }
            });

            Class<?> appLinkDataClass = Class.forName("com.facebook.applinks.AppLinkData");
            Method fetchDeferredAppLinkDataMethod = appLinkDataClass.getMethod("fetchDeferredAppLinkData", Context.class, completionHanderClass);
            // The target is null because the method is static. The application context is passed
            // in place of the context given to this method.
            fetchDeferredAppLinkDataMethod.invoke(null, context.getApplicationContext(), completionHandlerInstance);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Log.e(TAG, e, "");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Failed to find class com.facebook.applinks.AppLinkData, make sure you're using Facebook SDK 4.x");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e, "");
        }
    }

    private static String parseBundleToken(Object appLinkData) {
        Class<?> appLinkDataClass;
        try {
            appLinkDataClass = Class.forName("com.facebook.applinks.AppLinkData");
            Field argumentsField = appLinkDataClass.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            JSONObject arguments = (JSONObject) argumentsField.get(appLinkData);
            String nativeUrl = arguments.getString("com.facebook.platform.APPLINK_NATIVE_URL");
            // Everything after the first '=' becomes the token, so a url ending in "?t=abc" yields
            // "abc". With no '=', indexOf gives -1 and the whole url is returned.
            int indexOfParams = nativeUrl.indexOf("=");
            return nativeUrl.substring(indexOfParams + 1, nativeUrl.length());
        } catch (ClassNotFoundException | JSONException | IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, e);
        }

        // Reached on any reflection or JSON failure, so the handler can be called with a null
        // token.
        return null;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(String bundleToken);
    }
}
