/*
 * Chooses the active language and serves the texts for it. A language code set by the user wins
 * over the device locale. getLanguageStrings compares the current code with the code its cached
 * table was built for and rebuilds the table when they differ, so a change of language or locale
 * takes effect on the next call. getLocalisedString separately picks one language out of server
 * texts that may hold several.
 */
package im.getsocial.sdk.core.strings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Locale;
import java.util.Map;

/**
 * Language codes (set by the app, else the device's) and the string table for the current one.
 * A table class is named after its language tag with the hyphen dropped (zh-Hant -> zhHant);
 * languages without one get the English LanguageStrings.
 */
public final class Localisation {

    private static final String TRADITIONAL_CHINESE = "zh-Hant";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Stored already normalised, or null, which means the device locale is followed.
     */
    private static String userLanguageCode;
    /**
     * This field and languageStrings always change together, under the class lock in
     * getLanguageStrings.
     */
    private static String languageStringsCode;
    private static LanguageStrings languageStrings;

    private Localisation() {
    }

    public static String getUserLanguageCode() {
        final String code = userLanguageCode;
        return code != null ? code : getDeviceLanguageCode();
    }

    /** Null or empty goes back to the device language. */
    public static void setUserLanguageCode(String code) {
        // For example, "zh_TW" is stored as "zh-Hant", while "pt-BR" stays as given and later
        // looks for a class named ptBR.
        userLanguageCode = (code == null || code.isEmpty()) ? null : normalise(code);
    }

    public static String getDeviceLanguageCode() {
        final Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage()) && isTraditional(locale.getScript(), locale.getCountry())) {
            return TRADITIONAL_CHINESE;
        }
        // Only the language part is returned, so a device set to en_GB yields "en" and gets the
        // default table.
        return locale.getLanguage();
    }

    public static synchronized LanguageStrings getLanguageStrings() {
        final String code = getUserLanguageCode();
        // The cached table is reused while the code matches. After setUserLanguageCode("de"), the
        // next call builds the de table, or English if no such class exists.
        if (languageStrings == null || !code.equals(languageStringsCode)) {
            languageStrings = createLanguageStrings(code);
            languageStringsCode = code;
        }
        return languageStrings;
    }

    /**
     * Takes plain text, a JSON-quoted string (unquoted here) or a JSON object keyed by language
     * (user language, then "en", then the first entry). Anything else comes back unchanged.
     */
    public static String getLocalisedString(String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        // Only text that starts with a brace or a quote is tried as JSON, so ordinary sentences
        // skip parsing.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("\"")) {
            return s;
        }
        final JsonElement element;
        try {
            element = GsonHelper.parse(trimmed);
        } catch (ParsingException e) {
            // Text that looks like JSON but fails to parse is returned untrimmed, exactly as it
            // was passed in.
            return s;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonObject()) {
            final JsonObject object = element.getAsJsonObject();
            // The fallback order works like this: with user language "fr",
            // {"en":"Hello","fr":"Bonjour"} gives Bonjour. With "de" it gives Hello. {"es":"Hola"}
            // gives Hola.
            String result = GsonHelper.asString(object.get(getUserLanguageCode()), null);
            if (result == null) {
                result = GsonHelper.asString(object.get(DEFAULT_LANGUAGE), null);
            }
            if (result == null) {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    result = GsonHelper.asString(entry.getValue(), null);
                    // Only the first entry in the object's order is tried. If it gives null, the
                    // loop stops anyway and the original text is returned.
                    break;
                }
            }
            if (result != null) {
                return result;
            }
        }
        return s;
    }

    private static LanguageStrings createLanguageStrings(String code) {
        // English is built directly without a lookup. A failed lookup, or a class that is not a
        // LanguageStrings, also falls back to English.
        if (!DEFAULT_LANGUAGE.equals(code)) {
            try {
                // The class name is formed by removing hyphens, so "zh-Hant" loads the class
                // zhHant from this package.
                final Class<?> table = Class.forName(LanguageStrings.class.getPackage().getName() + '.' + code.replace("-", ""));
                return table.asSubclass(LanguageStrings.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.d("No strings for language " + code + ", using English");
            }
        }
        return new LanguageStrings();
    }

    /** Maps Traditional Chinese tags (zh-TW, zh_HK, zh-Hant-...) to "zh-Hant"; others stay as given. */
    private static String normalise(String code) {
        // Both hyphens and underscores separate parts, so "zh-Hant-HK" splits into zh, Hant and
        // HK, and Hant matches first.
        final String[] parts = code.split("[-_]");
        if (parts[0].equalsIgnoreCase("zh")) {
            for (int i = 1; i < parts.length; i++) {
                // Each part is tested both as a script and as a country, so "zh-TW" and "zh_hant"
                // both map. A first part other than zh skips the loop.
                if (isTraditional(parts[i], parts[i])) {
                    return TRADITIONAL_CHINESE;
                }
            }
        }
        return code;
    }

    private static boolean isTraditional(String script, String country) {
        return "Hant".equalsIgnoreCase(script) || "TW".equalsIgnoreCase(country)
                || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country);
    }
}
