/*
 * Applies a UI configuration JSON object to the shared Configuration and wraps every change
 * between beginTransaction and endTransaction. The optional base-design, assets-base-path and
 * elements sections are each read when present. Each property of each element is addressed as
 * "element.property", and the Configuration's own category checks decide which converter handles
 * the raw value: text style, image path, colour, animation, aspect ratio, dimension, or insets and
 * paddings. Properties that match no category are ignored. The root object is passed down because
 * text styles are resolved from the top-level "text-styles" section and fractional window sizes
 * from base-design.
 */
package im.getsocial.sdk.core.configuration;

import android.graphics.Color;
import android.graphics.Typeface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class JsonConfigurationParser {

    /**
     * Captured once when the class is initialised, so every setter below writes to that one
     * Configuration instance.
     */
    private static Configuration configuration = GetSocial.getConfiguration();

    public static void parse(JsonObject jsonObject) {
        configuration.beginTransaction();

        //parse base-design. if it doesn't exist it's ok
        if (!GsonHelper.isNull(jsonObject.get("base-design"))) {
            parseBaseDesign(jsonObject.getAsJsonObject("base-design"));
        }

        //parse assets-base-path.
        if (!GsonHelper.isNull(jsonObject.get("assets-base-path"))) {
            String basePath = jsonObject.get("assets-base-path").getAsString();
            configuration.setBasePath(basePath);
        }

        //parse elements.
        if (!GsonHelper.isNull(jsonObject.get("elements"))) {
            JsonObject elementsJSON = jsonObject.getAsJsonObject("elements");
            Iterator<Map.Entry<String, JsonElement>> iter = elementsJSON.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, JsonElement> mapEntry = iter.next();
                String key = mapEntry.getKey();
                // The root object is passed rather than the element's value because parseElement
                // re-reads "elements" and its helpers also need "text-styles" and "base-design".
                parseElement(key, jsonObject);
            }
        }
        configuration.endTransaction();
    }

    private static void parseBaseDesign(JsonObject baseDesignJSON) {
        // All four keys are required: Gson's get returns null for a missing member, and the
        // chained call then throws a NullPointerException.
        String scaleMode = baseDesignJSON.get("scale-mode").getAsString();
        int width = baseDesignJSON.get("width").getAsInt();
        int height = baseDesignJSON.get("height").getAsInt();
        int ppi = baseDesignJSON.get("ppi").getAsInt();

        // Converts the design's ppi to a 160-based density, e.g. ppi 144 gives 144/72*160 = 320,
        // and ppi 300 gives about 666.67, which Math.round turns into 667.
        float convertedPPI = (ppi / 72f) * 160f;

        configuration.setBaseDesign(width, height, Math.round(convertedPPI), scaleMode);
    }

    private static void parseElement(String elementName, JsonObject jsonObject) {
        JsonObject elementsJSON = jsonObject.getAsJsonObject("elements");
        JsonObject currentElementJSON = elementsJSON.getAsJsonObject(elementName);
        Iterator<Map.Entry<String, JsonElement>> iter = currentElementJSON.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, JsonElement> mapEntry = iter.next();
            String key = mapEntry.getKey();
            // For element "window" and property "width" this gives "window.width", the ID the
            // Configuration uses for its category checks and setters.
            String elementID = elementName + "." + key;

            // The checks run in this order and the first match wins, so an ID reported in several
            // categories is handled only by the earliest one.
            if (configuration.isTextStyle(elementID)) {
                String value = currentElementJSON.get(key).getAsString();
                parseTextStyle(jsonObject, elementID, value);
            }
            else
            if (configuration.isDrawable(elementID)) {
                String value = currentElementJSON.get(key).getAsString();
                configuration.setImagePath(elementID, value);
            }
            else
            if (configuration.isColor(elementID)) {
                String hexFontColor = currentElementJSON.get(key).getAsString();
                // Rewrites the "0x" prefix as "#" so Color.parseColor accepts it, e.g. "0xFF8800"
                // becomes "#FF8800"; a malformed string makes parseColor throw
                // IllegalArgumentException.
                configuration.setColor(elementID, Color.parseColor(hexFontColor.replace("0x", "#")));
            }
            else
            if (configuration.isAnimationStyle(elementID)) {
                String value = currentElementJSON.get(key).getAsString();
                parseAnimationStyle(elementID, value);
            }
            else
            if (configuration.isAspectRatio(elementID)) {
                // The raw JsonElement is passed on so that parseAspectRatio can accept either a
                // "w:h" string or a plain number.
                Object value = currentElementJSON.get(key);
                parseAspectRatio(elementName, elementID, value);
            }
            else
            if (configuration.isDimension(elementID)) {
                // The number is read as a double and narrowed to float, so JSON integers and
                // decimals are both accepted.
                float value = (float) currentElementJSON.get(key).getAsDouble();
                parseDimension(elementName, jsonObject, elementID, value);
            }
            else if (configuration.isInsets(elementID) || configuration.isPaddings(elementID) ){
                String value = currentElementJSON.get(key).getAsString();
                parseInsetsAndPaddings(elementName, elementID, value);
            }
        }

    }

    private static void parseDimension(String elementName, JsonObject jsonObject, String elementID, float value) {
        //calculate a pixel value for base-design width/height for window width/height
        if (elementName.equals("window") && value > 0 && value < 1) {
            if (elementID.equals("window.width")) {
                int width = jsonObject.getAsJsonObject("base-design").get("width").getAsInt();
                value = width * value;
            }
            else if(elementID.equals("window.height")) {
                int height = jsonObject.getAsJsonObject("base-design").get("height").getAsInt();
                value = height * value;
            }
        }

        //setTitleMarginTop (deprecated!) is part of header
        if(elementName.equals("title")) {
            // Pattern.quote is required because split takes a regex in which a bare "." matches
            // any character; index 1 is the property name after the element name.
            String key = elementID.split(Pattern.quote("."))[1];
            if(key.equals("margin-top")) {
                Log.w("This property is deprecated, use header.padding-top instead");
                // The value of title.margin-top is stored under header.padding-top instead, so the
                // title entry itself is never set.
                elementID = "header.padding-top";
            }
        }
        configuration.setDimension(elementID, value);
    }

    private static void parseInsetsAndPaddings(String elementName, String elementID, String value) {
        // Expects exactly four integers separated by single spaces, e.g. "10 20 10 20"; doubled
        // spaces produce empty parts that either change the count or make parseInt throw. Paddings
        // also go through setInsets.
        String[] components = value.split(" ");
        if (components.length == 4) {
            configuration.setInsets(elementID, Integer.parseInt(components[0]),
                    Integer.parseInt(components[1]), Integer.parseInt(components[2]), Integer.parseInt(components[3]));
        }
        else {
            throw new RuntimeException(String.format("Insets for %s cannot be parsed", elementName));
        }
    }

    private static void parseAspectRatio(String elementName, String elementID, Object value) {
        JsonElement element = (JsonElement)value;
        // A textual value "16:9" becomes 16/9 ≈ 1.78, a value with more or fewer than one colon
        // throws, and a numeric value such as 1.5 is stored as is.
        if (GsonHelper.isTextual(element)) {
            String[] aspectComponents = element.getAsString().split(":");
            if(aspectComponents.length != 2) {
                throw new RuntimeException(String.format("Aspect ratio for %s cannot be parsed", elementName));
            }
            configuration.setAspectRatio(elementID,
                    Float.parseFloat(aspectComponents[0]) / Float.parseFloat(aspectComponents[1]));
        }
        else {
            configuration.setAspectRatio(elementID, (float) element.getAsDouble());
        }
    }

    private static void parseAnimationStyle(String elementID, String value) {
        // 0 = none, 1 = scale, 2 = fade, 3 = fade and scale
        int animationType = 1;
        switch(value) {
            case "fade":
                animationType = 2;
                break;
            case "scale":
                animationType = 1;
                break;
            case "fade-and-scale":
                animationType = 3;
                break;
            case "none":
                animationType = 0;
                break;
        }
        configuration.setAnimationStyle(elementID, animationType);
    }

    private static void parseTextStyle(JsonObject jsonObject, String elementID, String value) {
        // The element's value names an entry in the top-level "text-styles" object; that entry
        // must contain "font" and "font-size", while colours and stroke values are optional.
        JsonObject stylesJSON = jsonObject.getAsJsonObject("text-styles");
        JsonObject currentTextStyle = stylesJSON.getAsJsonObject(value);

        String typefaceName = currentTextStyle.get("font").getAsString();

        float fontSize = (float) currentTextStyle.get("font-size").getAsDouble();

        // A missing colour stays 0, and optInt likewise defaults the stroke size and offsets to 0.
        int fontColor = 0;
        if (!GsonHelper.isNull(currentTextStyle.get("font-color"))) {
            String hexFontColor = currentTextStyle.get("font-color").getAsString();
            fontColor = Color.parseColor(hexFontColor.replace("0x", "#"));
        }

        int strokeSize = GsonHelper.optInt(currentTextStyle, "stroke-size", 0);

        int strokeColor = 0;
        if (!GsonHelper.isNull(currentTextStyle.get("stroke-color"))) {
            String hexStrokeColor = currentTextStyle.get("stroke-color").getAsString();
            strokeColor = Color.parseColor(hexStrokeColor.replace("0x", "#"));
        }

        int strokeOffsetX = GsonHelper.optInt(currentTextStyle, "stroke-offset-x", 0);
        int strokeOffsetY = GsonHelper.optInt(currentTextStyle, "stroke-offset-y", 0);

        //check if font is Android system font or from assets folder
        if (typefaceName.lastIndexOf(".") != -1) {
            configuration.setTextStyle(elementID, typefaceName, fontSize,
                    fontColor, strokeColor, strokeSize, strokeOffsetX, strokeOffsetY);
        }
        else {
            configuration.setTextStyle(elementID, Typeface.create(typefaceName, Typeface.NORMAL), fontSize,
                    fontColor, strokeColor, strokeSize, strokeOffsetX, strokeOffsetY);
        }
    }

}
