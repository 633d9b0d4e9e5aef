package im.getsocial.sdk.core.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.plugins.internal.EmailInvitePlugin;
import im.getsocial.sdk.core.plugins.internal.SMSInvitePlugin;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.InviteProvider;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>The plugin manager is used as a central class for registering, querying and invoking plugins. See also {@link Plugin} class for
 * more
 * information.</p>
 * <p>Plugins can be registered at any time to make them available throughout the SDK components. GetSocial
 * provides some internal plugins such as "email" or "sms" and a possibility to query the compatible apps via the Plugin system as
 * well.</p>
 */
public class PluginManager {
    /**
     * Lazily created in getInstance(). Access to this field is synchronized only through that
     * method.
     */
    private static PluginManager instance;

    /**
     * Getting a reference to this class
     *
     * @return A reference to this class as a singleton
     */
    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Registered plugins, grouped by their provider
     */
    protected Map<String, List<Plugin>> plugins = new HashMap<>(0);

    /**
     * "email" and "sms" are registered as soon as the manager is first created. Server
     * configuration without properties can then configure them later.
     */
    protected PluginManager() {
        registerInternalPlugin("email", EmailInvitePlugin.class);
        registerInternalPlugin("sms", SMSInvitePlugin.class);
    }

    /**
     * Helper function for registering internal plugins, by their classes
     *
     * @param provider The provider
     * @param classType The plugins's class
     * @param <T> The plugins class
     */
    private <T extends Plugin> void registerInternalPlugin(String provider, Class<T> classType) {
        try {
            T plugin = classType.newInstance();
            // Offered only once the server's provider list configures and enables it
            plugin.setEnabled(false);
            registerPlugin(provider, plugin);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the function for registering a plugin for a specific provider in the {@link PluginManager}.
     *
     * @param provider The target provider for the plugin (e.g. "twitter", "facebook", "mygiftsite")
     * @param plugin A plugin instance (e.g. {@link InvitePlugin}) to register for an associated provider
     */
    public void registerPlugin(String provider, Plugin plugin) {
        List<Plugin> providerPlugins = plugins.get(provider);
        if (providerPlugins == null) {
            providerPlugins = new ArrayList<>(0);
            plugins.put(provider, providerPlugins);
        }

        Iterator<Plugin> it = providerPlugins.iterator();
        while (it.hasNext()) {
            Plugin p = it.next();
            if (InvitePlugin.class.isInstance(p) && InvitePlugin.class.isInstance(plugin)) {
                // replacing plugin
                it.remove();
                break;
            }
        }

        providerPlugins.add(plugin);
    }

    /**
     * Try to find a specific type of plugin (e.g. {@link InvitePlugin})
     *
     * @param provider The target provider
     * @param classType The plugin class
     * @param <T> The plugin class type
     * @return plugin (or null)
     */
    public <T extends Plugin> T findPluginForProvider(String provider, Class<T> classType) {
        List<Plugin> providerPlugins = plugins.get(provider);
        if (providerPlugins != null) {
            for (Plugin plugin : providerPlugins) {
                if (classType.isInstance(plugin)) {
                    return classType.cast(plugin);
                }
            }
        }
        return null;
    }

    /**
     * Get all registered plugins of the given type that are enabled and available on the device.
     *
     * @param classType        The plugin type to query
     * @param context            Parent android context
     * @param <T>              The plugin class type
     * @return A sorted list of all the registered and compatible plugins of the queried type
     */
    public <T extends Plugin> List<T> getPluginsForType(Context context, Class<T> classType) {
        List<T> availablePlugins = new ArrayList<>();

        Set<String> providers = plugins.keySet();
        Iterator<String> providersIterator = providers.iterator();
        String provider;
        while (providersIterator.hasNext()) {
            provider = providersIterator.next();
            Iterator<Plugin> pluginIterator = plugins.get(provider).iterator();
            while (pluginIterator.hasNext()) {
                Plugin plugin = pluginIterator.next();
                if (classType.isInstance(plugin)) {
                    if (plugin.isEnabled() && plugin.isAvailableForDevice(context)) {
                        availablePlugins.add(classType.cast(plugin));
                    }
                }
            }
        }

        // Sorted by displayOrder ascending, with ties ordered by title ignoring case. For example,
        // orders 2 and 1 put the order-1 plugin first, and two order-1 plugins titled "Sms" and
        // "email" put "email" first.
        Collections.sort(availablePlugins, comparator);

        return availablePlugins;
    }

    /**
     * Providers come out in the same sorted order as getPluginsForType. The array is empty when
     * nothing matches.
     */
    public <T extends Plugin> String[] getPluginProvidersForType(Context context, Class<T> classType) {
        List<String> providers = new ArrayList<>();
        List<T> plugins = getPluginsForType(context, classType);
        for (T plugin : plugins) {
            providers.add(plugin.getProvider());
        }
        return providers.toArray(new String[providers.size()]);
    }

    /**
     * This is only an internal method and should be used only within core. Register InvitePlugins, based on
     * ResourceFactory<InviteProvider> data
     *
     * @param game Game object contains ResourceFactory<InviteProvider>
     */
    public void registerInvitePlugins(AuthGame game) {
        registerInvitePlugins(game, game.getInviteProviders());
    }

    /**
     * This is only an internal method and should be used only within core. Register InvitePlugins, based on external
     * inviteProviders object
     *
     * @param game            Game object which is passed to <code>Plugin.inviteFriends</code>
     * @param inviteProviders external InviteProvider object
     */
    protected void registerInvitePlugins(final AuthGame game, ResourceFactory<InviteProvider> inviteProviders) {
        InvitePlugin invitePlugin;
        for (final InviteProvider inviteProvider : inviteProviders) {
            if (inviteProvider.properties != null) {
                invitePlugin = createInvitePlugin(inviteProvider, game);
                registerPlugin(inviteProvider.provider, invitePlugin);
            } else {
                invitePlugin = findPluginForProvider(inviteProvider.provider, InvitePlugin.class);
            }
            if (invitePlugin != null) {
                invitePlugin.setProvider(inviteProvider.provider);
                invitePlugin.setTitle(Localisation.getLocalisedString(inviteProvider.title));
                invitePlugin.setDescription(Localisation.getLocalisedString(inviteProvider.description));
                invitePlugin.setEnabled(true);
                invitePlugin.setImageUrl(inviteProvider.imageUrl);
                invitePlugin.setDisplayOrder(inviteProvider.displayOrder);
                invitePlugin.setInviteSubject(inviteProvider.inviteSubject);
                invitePlugin.setInviteText(inviteProvider.inviteText);
                invitePlugin.setInviteImageUrl(inviteProvider.inviteImageUrl);

                // This requests the invite image up front. No observer is attached, so the result
                // is not used here.
                if (!TextUtils.isEmpty(inviteProvider.inviteImageUrl)) {
                    GetImage getImage = new GetImage(inviteProvider.inviteImageUrl, 0, 0);
                    OperationHandler.getInstance().sendOperation(getImage);
                }
            }
        }
    }

    /**
     * Internal method for creation invite plugin from InviteProvider object
     *
     * @param inviteProvider InviteProvider object
     * @param game           Game object which is passed to <code>Plugin.inviteFriends</code>
     * @return InvitePlugin object
     */
    private InvitePlugin createInvitePlugin(final InviteProvider inviteProvider, final AuthGame game) {
        return new InvitePlugin() {
            @Override
            public boolean isAvailableForDevice(Context context) {
                // The plugin is offered only when properties name a non-empty packageName and that
                // package is installed.
                String packageName = GsonHelper.asString(inviteProvider.properties.get("packageName"), "");
                return !TextUtils.isEmpty(packageName) && PluginUtils.isPackageInstalled(packageName, context);
            }

            @Override
            public void inviteFriends(Context context, String subject, String text, String referralDataUrl, Bitmap image, InviteFriendsObserver observer) {
                // Completion is reported as soon as the activity starts, with null request id and
                // recipients, because the target app reports nothing back. Any exception from
                // starting the activity goes to onError instead.
                try {
                    context.startActivity(createInviteIntent(context, subject, text, referralDataUrl, image, game, inviteProvider.properties));
                    observer.onComplete(null, null);
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        };
    }

    /**
     * Internal method which creates intent, based on JsonObject properties
     *
     * @param context      Context object
     * @param subject      Invite subject
     * @param text         Invite text
     * @param referralDataUrl    Invite link which replaces the invite url placeholder in the intent data
     * @param image        Invite image
     * @param game         {@link AuthGame} object
     * @param properties   {@link JsonObject} object with all needed properties for creating intent
     * @return Intent with applied properties
     */

    protected Intent createInviteIntent(Context context, String subject, String text, String referralDataUrl, Bitmap image, AuthGame game, JsonObject properties) {
        String action = GsonHelper.asString(properties.get("action"), "");
        String packageName = GsonHelper.asString(properties.get("packageName"), "");
        String className = GsonHelper.asString(properties.get("className"), "");
        String contentType = GsonHelper.asString(properties.get("contentType"), "");
        String data = GsonHelper.asString(properties.get("data"), "");
        List<String> availableFields = new ArrayList<>(3);
        JsonArray availableFieldsJsonArray;

        if ((availableFieldsJsonArray = properties.getAsJsonArray("availableFields")) != null) {
            for (int i = 0; i < availableFieldsJsonArray.size(); i++) {
                availableFields.add(availableFieldsJsonArray.get(i).getAsString());
            }
        }

        Intent intent = TextUtils.isEmpty(action) ? new Intent() : new Intent(action);
        // Required when the context is not an Activity, for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            // Must have packageName
            intent.setClassName(packageName, className);
        }
        if (!TextUtils.isEmpty(contentType)) {
            intent.setType(contentType);
        }


        if (availableFields.contains("EXTRA_SUBJECT")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (availableFields.contains("EXTRA_TEXT")) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (availableFields.contains("EXTRA_STREAM") && image != null) {
            Uri uri = Utilities.getUriForBitmap(context, image);
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Replaces any configured contentType, but only when the bitmap could be turned
                // into a Uri. Otherwise the intent keeps contentType and carries no stream.
                intent.setType("image/jpeg");
            }
        }

        if (!TextUtils.isEmpty(data)) {
            String uriString = data;
            // Subject and text are URL-encoded before insertion, because they go into a Uri. The
            // remaining app placeholders are then encoded by formatInviteString with urlEncode
            // true.
            uriString = uriString.replace("[APP_INVITE_SUBJECT]", Utilities.urlEncode(subject));
            uriString = uriString.replace("[APP_INVITE_TEXT]", Utilities.urlEncode(text));
            uriString = InviteBuilder.formatInviteString(context, game, referralDataUrl, uriString, true);
            intent.setData(Uri.parse(uriString));
        }
        return intent;
    }

    /**
     * A class comparator for sorting plugins by their <i>displayOrder</i> property
     */
    private Comparator<Plugin> comparator = new Comparator<Plugin>() {
        @Override
        public int compare(Plugin plugin1, Plugin plugin2) {
            if (plugin1.getDisplayOrder() == plugin2.getDisplayOrder()) {
                // A plugin the app registered may have no title
                String title1 = plugin1.getTitle() == null ? "" : plugin1.getTitle();
                String title2 = plugin2.getTitle() == null ? "" : plugin2.getTitle();
                return title1.compareToIgnoreCase(title2);
            }
            return plugin1.getDisplayOrder() - plugin2.getDisplayOrder();
        }
    };

}
