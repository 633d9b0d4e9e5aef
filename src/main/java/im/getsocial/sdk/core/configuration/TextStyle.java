/*
 * Holds one text style: its font, its size, and its fill and stroke colours, sizes and offsets. A
 * style is built either from a font path or from a ready Typeface. For a path-based style,
 * getTypeface loads the font through the shared configuration on first use and keeps it for later
 * calls. Size and stroke values are kept in base-design units. The scaling getters wrap each value
 * in a Configuration.Dimension tied to this style's base design and let the configuration scale
 * it, so their results depend on what setBaseDesign last stored.
 */
package im.getsocial.sdk.core.configuration;

import android.graphics.Typeface;

import im.getsocial.sdk.core.GetSocial;

import java.util.HashMap;
import java.util.Map;

public class TextStyle {

    //typeface cache, not used for now.
    private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    private Typeface typeface;
    private String typefacePath;
    private float textSize;
    private int textColor;
    private int strokeColor;
    private float strokeSize;
    private float strokeXOffset;
    private float strokeYOffset;
    private Configuration.BaseDesign baseDesign;

    /**
     * Leaves typeface null, so the font is resolved from the path only when getTypeface is first
     * called.
     */
    public TextStyle(String typefacePath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        this.typefacePath = typefacePath;
        this.textSize = textSize;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeSize = strokeSize;
        this.strokeXOffset = strokeXOffset;
        this.strokeYOffset = strokeYOffset;
    }

    /**
     * Unlike the path constructor, a null typeface is rejected at once, so any style built this
     * way always has a font.
     */
    public TextStyle(Typeface typeface, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        if (typeface != null) {
            this.typeface = typeface;
            this.textSize = textSize;
            this.textColor = textColor;
            this.strokeColor = strokeColor;
            this.strokeSize = strokeSize;
            this.strokeXOffset = strokeXOffset;
            this.strokeYOffset = strokeYOffset;
        }
        else {
            throw new RuntimeException("Typeface could not be null");
        }
    }

    public void setBaseDesign(Configuration.BaseDesign baseDesign) {
        this.baseDesign = baseDesign;
    }

    public Configuration.BaseDesign getBaseDesign() {
        return baseDesign;
    }

    /**
     * A loaded typeface is cached in the field; if loading from the path yields null, the field
     * stays null and the next call tries again.
     */
    public Typeface getTypeface() {
        if (typeface != null) return typeface;

        //if only a typeface path is set, load the typeface through the configuration
        if (typefacePath != null) {
            typeface = GetSocial.getConfiguration().getTypeface(getTypefacePath());
        }
        return typeface;
    }

    public String getTypefacePath() {
        return typefacePath;
    }

    /**
     * Unlike getTextSizeInPixels, this goes through scaleTextSize rather than scaleDimension, and
     * it returns a float instead of an int.
     */
    public float getTextSizeInPoints() {
        Configuration.Dimension textSizeDimension = GetSocial.getConfiguration().new Dimension(textSize, baseDesign);
        return GetSocial.getConfiguration().scaleTextSize(textSizeDimension);
    }

    public int getTextSizeInPixels() {
        Configuration.Dimension textSizeDimension = GetSocial.getConfiguration().new Dimension(textSize, baseDesign);
        return GetSocial.getConfiguration().scaleDimension(textSizeDimension);
    }

    /**
     * Returns the unscaled size in base-design units as parsed, e.g. 24 stays 24 whatever the
     * screen.
     */
    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * scaleDimension returns an int here, so the stroke size comes back as a whole number widened
     * to float.
     */
    public float getStrokeSize() {
        Configuration.Dimension strokeSizeDimension = GetSocial.getConfiguration().new Dimension(this.strokeSize, baseDesign);
        return GetSocial.getConfiguration().scaleDimension(strokeSizeDimension);
    }

    public float getStrokeXOffset() {
        Configuration.Dimension strokeXOffsetDimension = GetSocial.getConfiguration().new Dimension(this.strokeXOffset, baseDesign);
        return GetSocial.getConfiguration().scaleDimension(strokeXOffsetDimension);
    }

    public float getStrokeYOffset() {
        Configuration.Dimension strokeYOffsetDimension = GetSocial.getConfiguration().new Dimension(this.strokeYOffset, baseDesign);
        return GetSocial.getConfiguration().scaleDimension(strokeYOffsetDimension);
    }
}
