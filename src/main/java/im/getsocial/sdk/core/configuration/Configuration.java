/*
 * Holds UI configuration values (dimensions, colours, images, text styles, insets, flags) in a
 * string-keyed map and turns them into device pixels, drawables and bitmaps on request. Map values
 * are written only inside a beginTransaction/endTransaction pair: set stages them in a pending
 * map, and endTransaction attaches the active base design to dimensions, text styles and insets
 * before committing them. Loading a JSON file or URL clears the values and hands the parsed object
 * to JsonConfigurationParser, and a read that finds no committed map reloads default.json. The
 * nested static Scaler keeps the decor view and screen density captured by adjustToActivity and
 * derives each scale factor from them and a base design.
 */
package im.getsocial.sdk.core.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetExternalResource;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Configuration {


    /**
     * Keys under which the base design and the assets base path are stored in the same maps as
     * ordinary element values.
     */
    private final static String BASE_DESIGN = "base-design";
    private final static String ASSETS_BASE_PATH = "assets-base-path";
    /**
     * Committed values; null means nothing has been committed since construction or the last
     * clear, which makes get reload defaults and makes endTransaction seed the map with defaults
     * first.
     */
    private Map<String, Object> storage;
    /**
     * Values staged by set; non-null exactly while a transaction is open, which is what
     * beginTransaction, set and endTransaction check.
     */
    private Map<String, Object> transactionStorage;
    /**
     * Kept outside the value maps, so clear and loading a new file leave it unchanged.
     */
    private boolean inputTextSuggestionsEnabled = true;

    /**
     * Decoded bitmaps keyed by element id; emptied whenever the configuration is cleared.
     */
    private LruCache<String, Bitmap> memoryCache;

    public Configuration() {
        initCache();
    }

    /**
     * A valid URL is fetched asynchronously through OperationHandler and applied only when the
     * response arrives, so the old values stay in effect until then; a local path is read and
     * applied before returning. In both cases the current values are dropped just before parsing,
     * and read or parse failures surface as a RuntimeException naming the file.
     */
    public void setConfiguration(final String configFileOrURL) {
        if (URLUtil.isValidUrl(configFileOrURL)) {
            final String url = new String(configFileOrURL);
            GetExternalResource getExternalResource = new GetExternalResource(Communication.Method.GET, url, null);
            // Exceptions thrown in these callbacks propagate from wherever the operation handler
            // invokes them, not from setConfiguration.
            getExternalResource.setObserver(new OperationObserver(false) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    byte[] response = ((GetExternalResource) operation).getResponseBody();
                    JsonObject jsonObject = null;
                    try {
                        jsonObject = GsonHelper.parse(new String(response)).getAsJsonObject();
                        clearConfiguration();
                        JsonConfigurationParser.parse(jsonObject);
                        Log.d("Configuration successfully loaded from " + url);
                    } catch (ParsingException e) {
                        throw new RuntimeException(String.format("loading configuration file failed, file = %s", url));
                    }
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    throw new RuntimeException(String.format("loading configuration file failed, file = %s", url));
                }
            });
            OperationHandler.getInstance().sendOperation(getExternalResource);
        } else {
            InputStream is = Utilities.getFileInputStream(configFileOrURL, "");
            if (is == null) {
                throw new RuntimeException(String.format("loading configuration file failed, file = %s", configFileOrURL));
            }
            JsonObject jsonObject = GsonHelper.parseInputStreamToJsonObject(is);
            if (jsonObject == null) {
                throw new RuntimeException(String.format("loading configuration file failed, file = %s", configFileOrURL));
            }
            // Clearing only after the file has been read and parsed keeps the previous
            // configuration when the file is missing or malformed.
            clearConfiguration();
            JsonConfigurationParser.parse(jsonObject);
        }
    }

    /**
     * Unlike clearConfiguration, this reloads default.json right away so later reads see the
     * defaults.
     */
    public void clear() {
        clearConfiguration();
        applyDefaultConfiguration();
    }

    /**
     * A missing default.json is skipped silently, but one that fails to parse throws.
     */
    private void applyDefaultConfiguration() {
        InputStream is = Utilities.getFileInputStream("default.json", null);
        if (is != null) {
            JsonObject jsonObject = GsonHelper.parseInputStreamToJsonObject(is);
            if (jsonObject == null) {
                throw new RuntimeException("Failed to load default GetSocial UI configuration");
            }
            JsonConfigurationParser.parse(jsonObject);
        }
    }

    /**
     * Transactions cannot nest; a second begin before the matching end throws.
     */
    public void beginTransaction() {
        if (transactionStorage != null) {
            throw new IllegalStateException("beginTransaction() was called while in a transaction");
        }
        transactionStorage = new HashMap<>();
    }

    /**
     * Commits every staged value into storage and closes the transaction.
     */
    public void endTransaction() {
        if (transactionStorage == null) {
            throw new IllegalStateException("endTransaction() was called while not in a transaction");
        }
        // On the first commit after a clear, defaults are loaded into the fresh map before the
        // pending values. The pending map is parked and the field nulled during that load so a
        // transaction opened by the default load passes beginTransaction's check; restoring it
        // afterwards lets the staged values overwrite defaults with the same keys.
        if (storage == null) {
            storage = new HashMap<>();
            Map<String, Object> pending = transactionStorage;
            transactionStorage = null;
            applyDefaultConfiguration();
            transactionStorage = pending;
        }
        //Get the base design from transaction storage or from configuration
        BaseDesign baseDesign = (BaseDesign) transactionStorage.get(BASE_DESIGN);
        // A base design staged in this transaction wins over the committed one; with neither, the
        // commit throws before transactionStorage is reset, so the transaction stays open.
        if (baseDesign == null) {
            baseDesign = (BaseDesign) storage.get(BASE_DESIGN);
            if (baseDesign == null) {
                throw new IllegalStateException("endTransaction() was called without a prior call to setBaseDesign");
            }
        }

        for (String key : transactionStorage.keySet()) {
            Object value = transactionStorage.get(key);
            //Assign base design to dimension (overriding the old one if exists
            if (value instanceof Dimension) {
                Dimension dim = (Dimension) value;
                dim.baseDesign = baseDesign;
                // Window width and height given as fractions in [0, 1] become base-design pixels,
                // e.g. window.width 0.5 with a base width of 320 becomes 160; values above 1 are
                // kept as pixels.
                if ((key.equals("window.width") || key.equals("window.height")) && dim.value >= 0 && dim.value <= 1) {
                    dim.value = dim.value * (key.equals("window.width") ? baseDesign.width : baseDesign.height);
                }
            } else if (value instanceof TextStyle) {
                // Assign base design to text style (overriding the old one if exists
                TextStyle ts = (TextStyle) value;
                ts.setBaseDesign(baseDesign);
            } else if (value instanceof Insets) {
                // Assign base design and isPadding to insets (overriding the old one if exists
                Insets ins = (Insets) value;
                ins.baseDesign = baseDesign;
                // Only the text-insets suffix marks an inset as padding, which getInsets then
                // scales with its base design instead of the resizable image factor.
                ins.isPadding = isPaddings(key);
            }
            // Each staged key overwrites any committed value with the same key.
            storage.put(key, value);
        }
        transactionStorage = null;
    }

    /**
     * Leaves storage null rather than empty so the next get or endTransaction reloads defaults;
     * the bitmap cache is emptied because its entries were decoded from the old values.
     */
    private void clearConfiguration() {
        storage = null;
        transactionStorage = null;
        memoryCache.evictAll();
        System.gc();
    }

    public boolean isInitialized() {
        return storage != null;
    }

    /**
     * Returns the part after the single dot of a two-part id, e.g. button.bg-color gives bg-color;
     * ids with no dot or with more than one dot match none of the type checks below.
     */
    protected String getElementSuffix(String id) {
        String[] components = id.split(Pattern.quote("."));
        if (components.length == 2) {
            return components[1];
        }
        return "";
    }

    /**
     * These checks classify an element id by its suffix alone; the element part before the dot is
     * ignored.
     */
    protected boolean isDimension(String elementID) {
        String suffix = getElementSuffix(elementID);
        if (suffix.equals("height") || suffix.equals("width") || suffix.equals("margin-top") || suffix.equals("margin-bottom")
                || suffix.equals("margin-left") || suffix.equals("margin-right")
                || suffix.equals("padding-top") || suffix.equals("padding-bottom")
                || suffix.equals("text-y-offset-normal") || suffix.equals("text-y-offset-pressed") || suffix.equals("radius") || suffix.equals("border-radius")
                || suffix.equals("border-size")) {
            return true;
        }
        return false;
    }

    protected boolean isColor(String elementID) {
        String suffix = getElementSuffix(elementID);
        if (suffix.equals("bg-color") || suffix.equals("tint-color") || suffix.equals("bar-color") || suffix.equals("hint-color") || suffix.equals("border-color")
                || suffix.equals("bg-color-normal") || suffix.equals("bg-color-pressed") || suffix.equals("bg-color-selected")
                || suffix.equals("bg-color-even") || suffix.equals("bg-color-odd") || suffix.equals("bg-color-read") || suffix.equals("bg-color-unread")) {
            return true;
        }
        return false;
    }

    protected boolean isDrawable(String elementID) {
        String suffix = getElementSuffix(elementID);
        if (suffix.equals("bg-image") || suffix.equals("bg-image-normal")
                || suffix.equals("bg-image-selected") || suffix.equals("bg-image-pressed")
                || suffix.equals("default-image") || suffix.equals("overlay-image")) {
            return true;
        }
        return false;
    }

    protected boolean isAnimationStyle(String elementID) {
        String suffix = getElementSuffix(elementID);
        return suffix.equals("animation-style");
    }

    protected boolean isTextStyle(String elementID) {
        String suffix = getElementSuffix(elementID);
        if (suffix.equals("text-style") || suffix.equals("text-style-normal") || suffix.equals("text-style-selected")) {
            return true;
        }
        return false;
    }

    protected boolean isAspectRatio(String elementID) {
        String suffix = getElementSuffix(elementID);
        return suffix.equals("aspect-ratio");
    }

    /**
     * The text-insets suffix is also the one isPaddings accepts.
     */
    protected boolean isInsets(String elementID) {
        String suffix = getElementSuffix(elementID);
        if (suffix.equals("bg-image-insets") || suffix.equals("bg-image-normal-insets") || suffix.equals("bg-image-pressed-insets")
                || suffix.equals("text-insets")) {
            return true;
        }
        return false;
    }

    protected boolean isPaddings(String elementID) {
        String suffix = getElementSuffix(elementID);
        return suffix.equals("text-insets");
    }

    /**
     * Throws unless a transaction is open; the value becomes visible to get only after
     * endTransaction.
     */
    public void set(String key, Object value) {
        if (transactionStorage == null) {
            throw new IllegalStateException("Can not modify configuration outside of a transaction, call beginTransaction() first");
        }
        transactionStorage.put(key, value);
    }

    /**
     * With nothing committed, loads default.json before reading, so the result depends on that
     * load having committed a map.
     */
    public Object get(String key) {
        if (storage == null) {
            clear();
        }
        return storage.get(key);
    }

    public void setBaseDesign(int width, int height, int ppi, String scaleMode) {
        set(BASE_DESIGN, new BaseDesign(width, height, ppi, scaleMode));
    }

    /**
     * Reads through get, so it can also trigger the default load.
     */
    private BaseDesign getBaseDesign() {
        return (BaseDesign) get(BASE_DESIGN);
    }

    public int getBaseDesignWidth() {
        return getBaseDesign().width;
    }

    public int getBaseDesignHeight() {
        return getBaseDesign().height;
    }

    public int getBaseDesignPPI() {
        return getBaseDesign().ppi;
    }

    public String getBaseDesignScaleMode() {
        return getBaseDesign().scaleMode;
    }

    public void setAnimationStyle(String id, int animationStyle) {
        set(id, animationStyle);
    }

    public int getAnimationStyle(String id) {
        Object animationStyle = get(id);
        // Unset ids yield 1.
        return animationStyle == null ? 1 : (Integer) animationStyle; //The default implementation defined
    }

    public void setFlag(String id, boolean value) {
        set(id, value);
    }

    public boolean getFlag(String id) {
        Object flag = get(id);
        // Unset flags read as false.
        return flag == null ? false : (Boolean) flag; //The default implementation defined
    }

    /**
     * The Dimension receives its base design at commit time in endTransaction, not here.
     */
    public void setDimension(String id, float dimension) {
        set(id, new Dimension(dimension));
    }

    /**
     * Returns the stored value times the base design's scale factor, rounded up, or 0 when unset.
     */
    public int getDimension(String id) {
        Dimension dimension = (Dimension) get(id);
        return (dimension == null)
                ? 0
                : Scaler.scale(dimension);
    }

    /**
     * Trims the path and appends a slash when one is missing, e.g. " ui/assets " becomes
     * "ui/assets/".
     */
    public void setBasePath(String basePath) {
        basePath = basePath.trim();
        if (!basePath.isEmpty() && !basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        set(ASSETS_BASE_PATH, basePath);
    }

    public void setColor(String id, int color) {
        set(id, color);
    }

    public void setImagePath(String id, String path) {
        set(id, path);
    }

    public int getColor(String id) {
        Object object = get(id);
        // Anything other than an Integer, including unset ids and image paths, reads as 0.
        return object == null || !(object instanceof Integer) ? 0 : (Integer) object; //The default implementation defined
    }

    public Drawable getDrawable(String id) {
        return getDrawable(id, -1, -1);
    }

    /**
     * An Integer value becomes a solid colour drawable; anything else is looked up as a bitmap at
     * the requested size, with -1 passed through by the one-argument overload.
     */
    public Drawable getDrawable(String id, int width, int height) {
        Object object = get(id);
        if (object instanceof Integer) {
            return new ColorDrawable((Integer) object);
        } else {
            Bitmap bitmap = getBitmap(id, width, height);
            if (bitmap != null) {
                return new BitmapDrawable(GetSocial.getApplicationContext().getResources(), bitmap);
            } else {
                return new ColorDrawable(0); // Transparent background
            }
        }
    }

    private void initCache() {
        // The cache gets one eighth of the maximum heap in KiB, and sizeOf also reports KiB so the
        // units match, e.g. a 256 MiB heap gives 262144 KiB and a 32768 KiB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Utilities.getBitmapSize(bitmap) / 1024;
            }

        };
    }

    public Bitmap getBitmap(String id) {
        return getBitmap(id, -1, -1);
    }

    /**
     * The cache is keyed by id alone, so the first decoded size is returned for later calls asking
     * for other sizes.
     */
    public Bitmap getBitmap(String id, int width, int height) {
        Bitmap bitmap = memoryCache.get(id);
        if (bitmap == null) {
            Object object = get(id);
            InputStream is = null;
            // The source depends on the stored value: a resource id is decoded from the controller
            // activity's resources, a path string is resolved against the assets base path, and
            // otherwise a file named after the id plus .png is tried, e.g. button.bg-image.png.
            if (object instanceof ResourceId) {
                bitmap = BitmapFactory.decodeResource(GetSocial.getController().getActivity().getResources(), ((ResourceId) object).resourceId);
            } else if (object instanceof String) {
                String path = (String) object;
                String assetsBasePath = (String) get(ASSETS_BASE_PATH);
                is = Utilities.getFileInputStream(path, assetsBasePath);
                if (is != null) {
                    bitmap = Utilities.getBitmapFromStream(is, width, height);
                }
            } else {
                String relativePath = id + ".png";
                is = Utilities.getFileInputStream(relativePath, null);
                if (is != null) {
                    bitmap = Utilities.getBitmapFromStream(is, width, height);
                }
            }

            if (bitmap != null) {
                memoryCache.put(id, bitmap);
            }

            // The fallback pixel is not cached, so the next call tries to load the image again.
            if (bitmap == null) {
                // Fall back to a single transparent pixel
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                bitmap.setPixel(0, 0, 0);
            }
        }
        return bitmap;
    }

    /**
     * Overloads without stroke arguments pass zero for stroke colour, size and offsets.
     */
    public void setTextStyle(String id, Typeface typeface, float textSize, int textColor) {
        setTextStyle(id, typeface, textSize, textColor, 0, 0, 0, 0);
    }

    public void setTextStyle(String id, Typeface typeface, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        set(id, new TextStyle(typeface, textSize, textColor, strokeColor, strokeSize, strokeXOffset, strokeYOffset));
    }

    public void setTextStyle(String id, String typefacePath, float textSize, int textColor) {
        setTextStyle(id, typefacePath, textSize, textColor, 0, 0, 0, 0);
    }

    public void setTextStyle(String id, String typefacePath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        set(id, new TextStyle(typefacePath, textSize, textColor, strokeColor, strokeSize, strokeXOffset, strokeYOffset));
    }


    public TextStyle getTextStyle(String id) {
        return (TextStyle) get(id);
    }

    /**
     * Opens the font file relative to the assets base path and returns null when no stream can be
     * opened.
     */
    protected Typeface getTypeface(String path) {
        String assetsBasePath = (String) get(ASSETS_BASE_PATH);
        InputStream is = null;
        Typeface tf = null;
        is = Utilities.getFileInputStream(path, assetsBasePath == null ? null : assetsBasePath);
        if (is != null) {
            tf = Utilities.getTypefaceFromStream(is);
        }
        return tf;
    }

    public void setAspectRatio(String id, float aspectRatio) {
        set(id, aspectRatio);
    }

    public float getAspectRatio(String id) {
        Object value = get(id);
        // Unset ratios read as 1.0.
        return value == null ? 1.0f : (float) value;
    }

    /**
     * Arguments arrive as top, right, bottom, left and are reordered into Rect's left, top, right,
     * bottom.
     */
    public void setInsets(String id, int top, int right, int bottom, int left) {
        set(id, new Insets(new Rect(left, top, right, bottom)));
    }

    public Rect getInsets(String id) {
        // Paddings scale with their base design, image insets with the resizable image scale factor
        Insets insets = (Insets) get(id);
        // Unset ids yield an all-zero rect.
        if (insets != null) {
            if (insets.isPadding) {
                int left = Scaler.scale(new Dimension(insets.value.left, insets.baseDesign));
                int top = Scaler.scale(new Dimension(insets.value.top, insets.baseDesign));
                int right = Scaler.scale(new Dimension(insets.value.right, insets.baseDesign));
                int bottom = Scaler.scale(new Dimension(insets.value.bottom, insets.baseDesign));
                return new Rect(left, top, right, bottom);
            } else {
                int left = Scaler.scaleResizableImageHardcodedValue(insets.value.left);
                int top = Scaler.scaleResizableImageHardcodedValue(insets.value.top);
                int right = Scaler.scaleResizableImageHardcodedValue(insets.value.right);
                int bottom = Scaler.scaleResizableImageHardcodedValue(insets.value.bottom);
                return new Rect(left, top, right, bottom);
            }
        }
        return new Rect(0, 0, 0, 0);
    }


    /**
     * Holds an unscaled value plus the base design it was authored against; window sizes may be
     * rewritten from fractions to pixels on commit.
     */
    protected class Dimension {
        // Dimension should contain base design in order to scale properly if there are multiple base designs in config
        private float value;
        private BaseDesign baseDesign;

        public Dimension(float value) {
            this.value = value;
        }

        public Dimension(float value, BaseDesign baseDesign) {
            this.value = value;
            this.baseDesign = baseDesign;
        }
    }

    /**
     * A rect of unscaled insets; baseDesign and isPadding are filled in by endTransaction from the
     * active base design and the key suffix.
     */
    protected class Insets {
        // Insets should contain base design in order to scale properly if there are multiple base designs in config
        private Rect value;
        private BaseDesign baseDesign;
        private boolean isPadding;

        public Insets(Rect value) {
            this.value = value;
        }

        public Insets(Rect value, BaseDesign baseDesign, boolean isPadding) {
            this.value = value;
            this.baseDesign = baseDesign;
            this.isPadding = isPadding;
        }
    }

    /**
     * Marks a stored value as an Android drawable resource id so getBitmap decodes it from
     * resources instead of a file.
     */
    private class ResourceId {
        private int resourceId;

        private ResourceId(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Reference screen the configured sizes were authored for; scaleMode chooses between fitting
     * the screen and keeping physical size in Scaler.getScaleFactor.
     */
    protected class BaseDesign {
        private int width;
        private int height;
        private int ppi;
        private String scaleMode;

        public BaseDesign(int width, int height, int ppi, String scaleMode) {
            this.width = width;
            this.height = height;
            this.ppi = ppi;
            this.scaleMode = scaleMode;
        }
    }

    /**
     * Static state shared by all Configuration instances: adjustToActivity must run before any
     * scaling, because every factor reads decorView or availablePPI.
     */
    private static class Scaler {
        private final static int DEFAULT_CONFIGURATION_BASE_WIDTH_PORTRAIT = 320;
        private final static int DEFAULT_CONFIGURATION_BASE_HEIGHT_PORTRAIT = 640;
        private final static int DEFAULT_CONFIGURATION_BASE_WIDTH_LANDSCAPE = 640;
        private final static int DEFAULT_CONFIGURATION_BASE_HEIGHT_LANDSCAPE = 480;
        private final static int DEFAULT_CONFIGURATION_BASE_PPI = 160;

        /**
         * The largest supported design is four times the default portrait design, 1280 by 2560 at
         * 640 ppi.
         */
        private final static int LARGEST_SUPPORTED_SCREEN_MULTIPLIER = 4;
        private final static int LARGEST_SUPPORTED_WIDTH = DEFAULT_CONFIGURATION_BASE_WIDTH_PORTRAIT * LARGEST_SUPPORTED_SCREEN_MULTIPLIER;
        private final static int LARGEST_SUPPORTED_HEIGHT = DEFAULT_CONFIGURATION_BASE_HEIGHT_PORTRAIT * LARGEST_SUPPORTED_SCREEN_MULTIPLIER;
        private final static int LARGEST_SUPPORTED_PPI = DEFAULT_CONFIGURATION_BASE_PPI * LARGEST_SUPPORTED_SCREEN_MULTIPLIER;

        private static View decorView; // used to calculate scale factors
        private static int availablePPI;

        /**
         * Captures the decor view for size lookups and the screen density in dpi.
         */
        private static void adjustToActivity(Activity activity) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            decorView = activity.getWindow().getDecorView();
            availablePPI = displayMetrics.densityDpi;
        }

        /**
         * Rounds up, e.g. 10 at factor 1.55 gives 15.5 and then 16, so a positive size scaled by a
         * positive factor never becomes 0.
         */
        private static int scale(Dimension dimension) {
            float scaleFactor = getScaleFactor(dimension.baseDesign.scaleMode, dimension.baseDesign.width, dimension.baseDesign.height, dimension.baseDesign.ppi);
            return (int) Math.ceil(dimension.value * scaleFactor);
        }

        // Scales hard coded values (2dp, 3dp etc.) located inside the code itself that we have in sdk for configuration resources
        private static int scaleHardcodedValue(float value) {
            // Pick the scale factor by the orientation of the current base design
            float scaleFactor = isCurrentBaseDesignPortrait() ? getDefaultConfigurationScaleFactorPortrait() : getDefaultConfigurationScaleFactorLandscape();
            // Hardcoded values are treated as authored for the default design, 320 by 640 or 640
            // by 480 at 160 ppi.
            return (int) Math.ceil(value * scaleFactor);
        }

        // Scales resizable image insets
        private static int scaleResizableImageHardcodedValue(float value) {
            // Pick the scale factor by the orientation of the current base design
            float scaleFactor = isCurrentBaseDesignPortrait() ? getResizableImageScaleFactorPortrait() : getResizableImageScaleFactorLandscape();
            // Insets are treated as authored for the largest supported design, so they shrink on
            // smaller screens, e.g. a 1080-pixel-wide portrait screen gives a factor of at most
            // 1080/1280.
            return (int) Math.ceil(value * scaleFactor);
        }

        /**
         * Multiplies the layout factor by designPPI/availablePPI; in physical-size mode the two
         * cancel, e.g. (480/160) * (160/480) = 1, leaving the authored size unchanged.
         */
        private static float scaleTextSize(Dimension textSize) {
            float scaleFactor = getScaleFactor(textSize.baseDesign.scaleMode, textSize.baseDesign.width, textSize.baseDesign.height, textSize.baseDesign.ppi);
            float fontScaleFactor = getFontScaleFactor((float) textSize.baseDesign.ppi);
            return textSize.value * scaleFactor * fontScaleFactor;
        }

        private static float getDefaultConfigurationScaleFactorPortrait() {
            return getScaleFactor("scale-with-screen-size", DEFAULT_CONFIGURATION_BASE_WIDTH_PORTRAIT, DEFAULT_CONFIGURATION_BASE_HEIGHT_PORTRAIT, DEFAULT_CONFIGURATION_BASE_PPI);
        }

        private static float getDefaultConfigurationScaleFactorLandscape() {
            return getScaleFactor("scale-with-screen-size", DEFAULT_CONFIGURATION_BASE_WIDTH_LANDSCAPE, DEFAULT_CONFIGURATION_BASE_HEIGHT_LANDSCAPE, DEFAULT_CONFIGURATION_BASE_PPI);
        }

        private static float getResizableImageScaleFactorPortrait() {
            return getScaleFactor("scale-with-screen-size", LARGEST_SUPPORTED_WIDTH, LARGEST_SUPPORTED_HEIGHT, LARGEST_SUPPORTED_PPI);
        }

        private static float getResizableImageScaleFactorLandscape() {
            // Landscape swaps the largest width and height, giving 2560 by 1280.
            return getScaleFactor("scale-with-screen-size", LARGEST_SUPPORTED_HEIGHT, LARGEST_SUPPORTED_WIDTH, LARGEST_SUPPORTED_PPI);
        }

        /**
         * Screen-size mode takes the smaller of the width and height ratios so the aspect ratio
         * holds, e.g. a 720 by 1230 usable area against 320 by 640 gives min(2.25, 1.92) = 1.92;
         * any other mode divides screen dpi by design ppi, e.g. 480/160 = 3.
         */
        private static float getScaleFactor(String scaleMode, int designWidth, int designHeight, float designPPI) {
            if (designWidth <= 0 || designHeight <= 0 || designPPI <= 0) {
                throw new IllegalArgumentException("Design width, design height or ppi values cannot be less than or equal to 0");
            }

            // Use equal scale factor based on both width and height, so the aspect ratio is kept.
            float effectiveDecorViewHeight = getEffectiveDecorViewHeight();
            float effectiveDecorViewWidth= getEffectiveDecorViewWidth();

            float scaleFactor;
            if (scaleMode.equals("scale-with-screen-size")) {

                scaleFactor = Math.min(effectiveDecorViewWidth / designWidth, effectiveDecorViewHeight / designHeight);

            } else {
                // Maintain physical size
                scaleFactor = (float) availablePPI / designPPI;
            }

            return scaleFactor;
        }

        /**
         * Ratio of design ppi to screen dpi, e.g. 160/480 gives about 0.33.
         */
        private static float getFontScaleFactor(float designPPI) {
            if(designPPI <= 0){
                throw new IllegalArgumentException("PPI cannot be smaller or equal to 0");
            }
            return designPPI / availablePPI;
        }

        /**
         * Consults the global configuration, not necessarily the instance being scaled, and
         * reading it may load defaults; a square design counts as landscape and a missing one as
         * portrait.
         */
        private static boolean isCurrentBaseDesignPortrait() {
            Configuration configuration = GetSocial.getConfiguration();
            BaseDesign currentBaseDesign = configuration.getBaseDesign();
            if (currentBaseDesign != null) {
                return currentBaseDesign.height > currentBaseDesign.width;
            } else {
                return true;
            }
        }

        /**
         * In landscape on API 14 and later the full display width is used; otherwise the decor
         * view's width, which is 0 until the view has been laid out.
         */
        private static float getEffectiveDecorViewWidth() {
            Resources resources = decorView.getContext().getResources();
            if (resources.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                // In landscape use the display width instead of the decor view width
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) decorView.getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                return (float) metrics.widthPixels;

            } else {

                return (float) decorView.getWidth();
            }
        }

        /**
         * Usable height is the display height on API 14 and later, or the decor view height before
         * that, minus the system status bar height when the platform defines that dimension.
         */
        private static float getEffectiveDecorViewHeight() {
            Resources resources = decorView.getContext().getResources();

            int statusBarHeight = 0;
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) decorView.getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                return metrics.heightPixels - statusBarHeight;

            } else {

                return (float) decorView.getHeight() - statusBarHeight;
            }
        }
    }

    protected float scaleTextSize(Dimension textSize) {
        return Scaler.scaleTextSize(textSize);
    }

    protected int scaleDimension(Dimension value) {
        return Scaler.scale(value);
    }

    /**
     * Public entry points that let code outside this class scale sizes with the default-design or
     * resizable-image factor.
     */
    public int scaleHardcodedValue(float value) {
        return Scaler.scaleHardcodedValue(value);
    }

    public int scaleResizableImageHardcodedValue(float value) {
        return Scaler.scaleResizableImageHardcodedValue(value);
    }

    /**
     * Must be called with the current activity before any dimension, inset or text size is scaled.
     */
    public void adjustToActivity(Activity activity) {
        Scaler.adjustToActivity(activity);
    }

    public void setInputTextSuggestionsEnabled(boolean enabled) {
        inputTextSuggestionsEnabled = enabled;
    }

    public boolean getInputTextSuggestionsEnabled() {
        return inputTextSuggestionsEnabled;
    }

}
