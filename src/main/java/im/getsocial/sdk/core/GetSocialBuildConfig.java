/*
 * Reads build constants reflectively from im.getsocial.sdk.core.BuildConfig during class
 * initialization. It falls back to fixed defaults when that class or a field is missing or
 * inaccessible. Each constant performs its own Class.forName lookup and field read, and both
 * helpers return the default instead of throwing for these cases.
 */
package im.getsocial.sdk.core;

import java.lang.reflect.Field;

public class GetSocialBuildConfig {

    public static final String ENV_TESTING = "testing";
    public static final String ENV_STAGING = "staging";
    public static final String ENV_MASTER = "master";

    /**
     * The fallbacks differ from the values in BuildConfig. For example, API_VERSION defaults to 25
     * while BuildConfig holds 27, so the value that applies depends on whether the class loads.
     */
    public static final String API_VERSION = getStringField(getBuildConfig(), "API_VERSION", "25");
    public static final String ENVIRONMENT = getStringField(getBuildConfig(), "ENVIRONMENT", ENV_TESTING);
    public static final String VERSION_NAME = getStringField(getBuildConfig(), "VERSION_NAME", "4.0.0");
    public static final int VERSION_CODE = getIntField(getBuildConfig(), "VERSION_CODE", 1);
    public static final String CHAT_VERSION = getStringField(getBuildConfig(), "CHAT_VERSION", "1.0.0");

    /**
     * The comparison ignores case, so "Master" also counts. With BuildConfig's ENVIRONMENT of
     * testing this returns false.
     */
    public static boolean isMasterEnvironment() {
        return ENVIRONMENT.equalsIgnoreCase(ENV_MASTER);
    }

    private static Class<?> getBuildConfig() {
        Class<?> buildConfigClass;
        try {
            buildConfigClass = Class.forName("im.getsocial.sdk.core.BuildConfig");
        } catch (ClassNotFoundException e) {
            buildConfigClass = null;
        }
        return buildConfigClass;
    }

    private static String getStringField(final Class<?> buildConfigClass, final String fieldName, final String defaultValue) {
        if (buildConfigClass == null) {
            return defaultValue;
        } else {
            try {
                final Field field = buildConfigClass.getField(fieldName);
                // The cast is not guarded. A field of another type throws ClassCastException,
                // which neither catch clause handles.
                return (String) field.get(null);
            } catch (NoSuchFieldException e) {
                // Ignore and return default
            } catch (IllegalAccessException e) {
                // Ignore and return default
            }
            return defaultValue;
        }
    }

    private static int getIntField(final Class<?> buildConfigClass, final String fieldName, final int defaultValue) {

        if (buildConfigClass == null) {
            return defaultValue;
        } else {
            try {
                final Field field = buildConfigClass.getField(fieldName);
                // The value read is a boxed Integer, which is unboxed to int. A field of any other
                // type throws ClassCastException, which is not caught.
                return (Integer) field.get(null);
            } catch (NoSuchFieldException e) {
                // Ignore and return default
            } catch (IllegalAccessException e) {
                // Ignore and return default
            }
            return defaultValue;
        }
    }

}
