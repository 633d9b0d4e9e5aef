/*
 * Settings shared by every plugin, stored without any checks, plus the one device check each
 * subclass must supply. The string fields start as null and displayOrder starts at 0 until they
 * are configured.
 */
package im.getsocial.sdk.core.plugins;

import android.content.Context;

/**
 * A provider-specific extension registered with the {@link PluginManager}. The server
 * configuration (or the app) gives it its provider name, title, description, icon and order in
 * lists.
 */
public abstract class Plugin {
    private String provider;
    private String title;
    private String description;
    private String imageUrl;
    /**
     * Only stored here: nothing in this class sorts by this value or breaks ties between equal
     * values.
     */
    private int displayOrder;
    /**
     * Starts as true, so a plugin counts as enabled until it is set otherwise. This flag is
     * separate from isAvailableForDevice, which looks at the device rather than at the
     * configuration.
     */
    private boolean enabled = true;

    /**
     * @return true when this device can run the plugin (e.g. an app handling its intent is installed)
     */
    public abstract boolean isAvailableForDevice(Context context);

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
