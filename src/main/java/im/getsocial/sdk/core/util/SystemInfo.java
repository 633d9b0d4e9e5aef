/*
 * Gathers device, OS, locale, carrier and hardware facts from Android's Build constants and a
 * caller-supplied Context, and writes the main ones into a Gson JsonObject under fixed keys.
 * Missing Build or carrier strings become the "UNKNOWN" sentinel, while the Boolean probes return
 * null when the answer cannot be obtained. Every member is static, so no state is shared between
 * calls.
 */
package im.getsocial.sdk.core.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.strings.Localisation;

import java.lang.reflect.Method;

public class SystemInfo {

    /**
     * Sentinel returned in place of null strings, so JSON values built from these getters are
     * never null.
     */
    private final static String UNKNOWN = "UNKNOWN";

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? UNKNOWN : Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND == null ? UNKNOWN : Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL == null ? UNKNOWN : Build.MODEL;
    }

    public static String getOperatingSystemName() {
        return "Android";
    }

    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE == null ? UNKNOWN : Build.VERSION.RELEASE;
    }

    public static String getOperatingSystemInternalVersion() {
        return Build.VERSION.INCREMENTAL == null ? UNKNOWN : Build.VERSION.INCREMENTAL;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    @SuppressWarnings("deprecation")
    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }


    public static String getCarrier(Context context) {
        TelephonyManager mTelephonyManager  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager or a null operator name both give UNKNOWN, so callers never
        // receive null. The name is read twice, once for the check and once for the result.
        return mTelephonyManager == null || mTelephonyManager.getNetworkOperatorName() == null ? UNKNOWN : mTelephonyManager.getNetworkOperatorName();
    }

    /**
     * Returns true or false from hasSystemFeature, resolved by reflection on the PackageManager's
     * runtime class. Returns null if the method lookup or the call throws, so null means the
     * answer is unknown rather than that the feature is absent.
     */
    public static Boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Boolean hasTelephony = false;
        @SuppressWarnings("rawtypes")
        Class cls = packageManager.getClass();
        Method method;
        try {
            method = cls.getMethod("hasSystemFeature", String.class);
            hasTelephony = (Boolean) method.invoke(packageManager, "android.hardware.telephony");
        } catch (Exception e) {
            hasTelephony = null;
        }
        return hasTelephony;
    }

    public static Boolean hasWifiConnection(Context context) {
        // The permission is checked before ConnectivityManager is queried. Without
        // ACCESS_NETWORK_STATE the method returns null rather than false, so callers can tell "not
        // allowed to ask" from "not connected".
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A null NetworkInfo for TYPE_WIFI counts as not connected.
            return mWifi != null && mWifi.isConnected();
        } else {
            return null;
        }
    }

    /**
     * Null covers two cases: the device has no default adapter, or querying the adapter throws
     * SecurityException. Otherwise the adapter's enabled state is returned.
     */
    public static Boolean hasBluetoothEnabled() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return null;
            } else {
                return bluetoothAdapter.isEnabled();
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Works the same way as hasTelephony but asks for the NFC feature, returning null if the
     * reflective call fails.
     */
    public static Boolean hasNfc(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Boolean hasNfc = false;
        @SuppressWarnings("rawtypes")
        Class cls = packageManager.getClass();
        Method method;
        try {
            method = cls.getMethod("hasSystemFeature", String.class);
            hasNfc = (Boolean) method.invoke(packageManager, "android.hardware.nfc");
        } catch (Exception e) {
            hasNfc = null;
        }
        return hasNfc;
    }

    /**
     * Adds or replaces the listed keys on the caller's object; other existing properties are kept.
     * Screen width and height are stored as numbers, for example 1080 and 1920, while the rest are
     * strings.
     */
    public static void mergeIntoJSONObject(Context context, JsonObject targetObject) {
        targetObject.addProperty("device_model", getModel());
        targetObject.addProperty("device_language", Localisation.getDeviceLanguageCode());
        targetObject.addProperty("device_brand", getBrand());
        targetObject.addProperty("device_screen_width", getDisplayMetrics(context).widthPixels);
        targetObject.addProperty("device_screen_height", getDisplayMetrics(context).heightPixels);
        targetObject.addProperty("os_name", getOperatingSystemName());
        targetObject.addProperty("os_version", getOperatingSystemVersion());
        targetObject.addProperty("os_build_version", getOperatingSystemInternalVersion());
        targetObject.addProperty("carrier", getCarrier(context));
        targetObject.addProperty("game_package_name", context.getPackageName());


        // "idfa" is written only when advertising info is available; otherwise the key is left
        // untouched.
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
        if (info != null) {
            targetObject.addProperty("idfa", info.getId());
        }
    }
}
