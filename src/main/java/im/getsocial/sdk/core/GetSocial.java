/*
 * Keeps the SDK's process-wide state and is the facade the host app calls for sign-in, lifecycle,
 * feed posts, saves, scores, language, plugins, invites and UI callbacks. getInstance(Context)
 * must run first: it builds the singleton and the services it depends on, and the no-argument
 * getInstance returns null until then. Most calls build an operation, attach an observer that
 * turns the outcome into the caller's callback, and hand it to the OperationHandler. Sign-in also
 * fills the CurrentUser from the Session. The listener fields are plain slots read back through
 * the *Intent methods, which do nothing when a slot is empty.
 */
package im.getsocial.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Controller;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.GetSave;
import im.getsocial.sdk.core.operations.Save;
import im.getsocial.sdk.core.operations.SubmitLeaderboardScore;
import im.getsocial.sdk.core.operations.UserPushNotificationsUpdate;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.Plugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;

import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point. The host app starts it with getInstance(Context), reports its Activity's
 * onResume and onPause, and signs in with init.
 * <p>
 * The addresses of the backend and its shared secret are settings the host app gives as system
 * properties before it first touches this class: getsocial.api (ends in '/'), getsocial.wamp.url,
 * getsocial.wamp.endpoint (defaults to the api, which it must start with) and
 * getsocial.shared.secret.
 */
public class GetSocial {

    /**
     * Read once when the class initializes, so properties set later have no effect; an unset
     * property gives an empty string.
     */
    public static final String API = setting("getsocial.api", "");
    /**
     * Its default is the API value above, which is already set only because static fields
     * initialize in textual order.
     */
    public static final String WAMP_ENDPOINT = setting("getsocial.wamp.endpoint", API);
    public static final String WAMP_BASE_URL = setting("getsocial.wamp.url", "");
    public static final String SHARED_SECRET = setting("getsocial.shared.secret", "");
    public static final String VERSION = GetSocialBuildConfig.VERSION_NAME;

    /**
     * Shared by every caller and created with the class, so getConfiguration and getController
     * work even before getInstance(Context).
     */
    private static final Configuration configuration = new Configuration();
    private static final Controller controller = new Controller();
    /**
     * Built lazily under the class lock in getInstance(Context), and never reset here.
     */
    private static GetSocial instance;
    /**
     * Holds the application context rather than the one passed in, so the singleton does not keep
     * an Activity alive.
     */
    private static Context applicationContext;

    private String appId;
    /**
     * Volatile so other threads calling isInitialized see changes. It turns true as soon as init
     * starts, before any answer, and false again only on failure.
     */
    private volatile boolean initialized;
    /**
     * Remembers whether the last lifecycle call was a resume, so repeated onResume or onPause
     * calls fire their bus event only once per change.
     */
    private boolean resumed;
    private CurrentUser currentUser;
    private OnActionPerformListener onActionPerformListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private OnReferralDataReceivedListener onReferralDataReceivedListener;
    /**
     * Only the latest undelivered referral data is kept; a second arrival before a listener is set
     * replaces the first.
     */
    private List<Map<String, String>> pendingReferralData;
    private OnLayerStateChangeListener onLayerStateChangeListener;
    private OnActivityActionClickListener onActivityActionClickListener;
    private OnUserAvatarClickHandler onUserAvatarClickHandler;
    private OnAppAvatarClickHandler onAppAvatarClickHandler;
    private OnUnreadNotificationsCountChangedListener onUnreadNotificationsCountChangedListener;
    private InviteFriendsListener inviteFriendsListener;
    private OnInviteButtonClickListener onInviteButtonClickListener;

    public interface OperationObserver {
        void onSuccess(String data);

        void onFailure(String errorMessage);
    }

    public interface OnActionPerformListener {
        interface ActionFinalizer {
            void finalize(boolean shouldPerformAction);
        }

        void onActionPerform(GetSocialAction action, ActionFinalizer finalizer);
    }

    public enum GetSocialAction {
        ActionOpenActivities(0),
        ActionOpenNotifications(1),
        ActionOpenFriendsList(2),
        ActionLikeActivity(3),
        ActionLikeComment(4);

        /**
         * An explicit code exposed by getIntValue, so reordering the constants does not change the
         * codes, which run from 0 to 4.
         */
        private final int intValue;

        GetSocialAction(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    public interface OnUnreadNotificationsCountChangedListener {
        void onUnreadNotificationsCountChanged(int count);
    }

    public interface OnUserGeneratedContentListener {
        /**
         * Returns the text to post, or null to reject it.
         */
        String onUserGeneratedContent(int contentType, String content);
    }

    public interface OnReferralDataReceivedListener {
        void onReferralDataReceived(List<Map<String, String>> referralData);
    }

    public interface OnOperationResultListener<T> {
        void onSuccess(T result);

        void onFailure(Exception e);
    }

    public interface OnLayerStateChangeListener {
        void onOpen();

        void onClose();
    }

    public interface OnActivityActionClickListener {
        void onActivityActionClick(String action);
    }

    public interface OnUserAvatarClickHandler {
        /**
         * Returns true when the click was handled.
         */
        boolean onUserAvatarClick(User user, int clickSource);
    }

    public interface OnAppAvatarClickHandler {
        boolean onAppAvatarClick();
    }

    /**
     * Hears invites: when one is started, then how many friends it went to (-1 when unknown).
     */
    public interface InviteFriendsListener {
        void onInviteFriendsIntent();

        void onInvitedFriends(int numberOfInvitedFriends);
    }

    public interface OnInviteButtonClickListener {
        void onInviteButtonClick();
    }

    /**
     * System.getProperty returns defaultValue when the property is not set.
     */
    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /**
     * Sets the SDK up once: the session, the cache, analytics, the connectivity watch and the
     * advertising id lookup.
     */
    public static synchronized GetSocial getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument. Each service gets the application context, and the instance is assigned
        // only after all of them are started.
        if (instance == null) {
            applicationContext = context.getApplicationContext();
            Session.getInstance(applicationContext);
            Cache.getInstance(applicationContext);
            Analytics.getInstance(applicationContext);
            Internet.init(applicationContext);
            AdvertisingIdClient.init(applicationContext);
            instance = new GetSocial();
        }
        return instance;
    }

    /**
     * Not synchronized and never creates anything: it returns null until getInstance(Context) has
     * run once.
     */
    public static GetSocial getInstance() {
        return instance;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Signs in: the user stored in the session, or a new anonymous one.
     */
    public void init(String key, final OperationObserver observer) {
        // Both are set before the request goes out, so isInitialized is already true while sign-in
        // is still pending.
        appId = key;
        initialized = true;
        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        authenticateWAMP.setObserver(new im.getsocial.sdk.core.observers.OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                InternalUser user = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                // The first sign-in creates the CurrentUser, and a later one swaps the user inside
                // it, so a CurrentUser the app already holds stays current.
                if (currentUser == null) {
                    currentUser = new CurrentUser(user);
                } else {
                    currentUser.internalUser = user;
                }
                // The unread count and the invite plugins are refreshed before the caller hears of
                // success, so both are ready when its callback runs.
                UnreadNotificationsCountMonitor.getInstance().refresh();
                PluginManager.getInstance().registerInvitePlugins((AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource());
                // Here the observer may be null, unlike in the methods below that report results.
                if (observer != null) {
                    observer.onSuccess("");
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Cleared so a later check of isInitialized, such as the one in a host's onResume,
                // can start sign-in again.
                initialized = false;
                if (observer != null) {
                    observer.onFailure("Could not sign in to app " + appId);
                }
            }
        });
        OperationHandler.getInstance().sendOperation(authenticateWAMP);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Also moves the SDK's windows to this Activity and scales the UI configuration to its screen.
     */
    public void onResume(Activity activity) {
        // These two run on every call, even when already resumed, so a newly resumed Activity
        // takes over the SDK's windows and screen metrics.
        controller.addToActivity(activity);
        configuration.adjustToActivity(activity);
        // Only the change from paused to resumed fires the bus event; a second onResume without an
        // onPause fires nothing.
        if (!resumed) {
            resumed = true;
            Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_RESUME);
        }
    }

    public void onPause() {
        if (resumed) {
            resumed = false;
            Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_PAUSE);
        }
    }

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    /**
     * The API refused the session: connect and authenticate again. Requests wait for the new
     * connection.
     */
    public void onInvalidSession() {
        GSWAMPClient.getInstance().disconnect();
        GSWAMPClient.getInstance().connect(null);
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        onUserGeneratedContentListener = listener;
    }

    /**
     * Runs the user's text through the listener; null means it is rejected.
     */
    public String onUserGeneratedContentIntent(int contentType, String text) {
        // Copied into a local so a concurrent setter cannot clear it between the null check and
        // the call. With no listener the text passes unchanged.
        OnUserGeneratedContentListener listener = onUserGeneratedContentListener;
        return listener == null ? text : listener.onUserGeneratedContent(contentType, text);
    }

    /**
     * Referral data that arrives before a listener is set is kept and handed over when one is.
     */
    public synchronized void setOnReferralDataReceivedListener(OnReferralDataReceivedListener listener) {
        onReferralDataReceivedListener = listener;
        // Calls the synchronized delivery method while holding the same lock, which Java allows
        // because monitors are reentrant. Setting null leaves pending data in place.
        if (listener != null && pendingReferralData != null) {
            onReferralDataReceivedIntent(pendingReferralData);
            // Cleared after delivery so the data is handed over only once.
            pendingReferralData = null;
        }
    }

    public synchronized void onReferralDataReceivedIntent(final List<Map<String, String>> referralData) {
        // The listener captured now is the one that gets the data, even if it is replaced before
        // the posted task runs.
        final OnReferralDataReceivedListener listener = onReferralDataReceivedListener;
        if (listener == null) {
            pendingReferralData = referralData;
            return;
        }
        // Delivery is always posted to the main thread, even when the caller is already on it, so
        // the listener never runs inside this lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReferralDataReceived(referralData);
            }
        });
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static Controller getController() {
        return controller;
    }

    /**
     * Closes the SDK's window; with saveViewState its pages can come back with restoreView.
     */
    public void closeView(boolean saveViewState) {
        // Without an Activity there is no window to close, so the call is ignored.
        if (controller.getActivity() != null) {
            controller.closeView(saveViewState);
        }
    }

    /**
     * Shows the pages the last closeView(true) saved; does nothing when none were saved.
     */
    public void restoreView() {
        if (controller.canRestoreView()) {
            controller.restoreView();
        }
    }

    public void setOnLayerStateChangeListener(OnLayerStateChangeListener listener) {
        // The previous listener is unregistered first, so at most one listener set through here is
        // registered with the controller.
        controller.removeOnLayerStateChangeListener(onLayerStateChangeListener);
        onLayerStateChangeListener = listener;
        if (listener != null) {
            controller.addOnLayerStateChangeListener(listener);
        }
    }

    /**
     * The listener may call its finalizer on any thread; the action then goes on on the main
     * thread.
     */
    public void setOnActionPerformListener(final OnActionPerformListener listener) {
        // Wraps the app's listener so its finalizer can be called from any thread; null clears it.
        onActionPerformListener = listener == null ? null : new OnActionPerformListener() {
            @Override
            public void onActionPerform(GetSocialAction action, final ActionFinalizer finalizer) {
                listener.onActionPerform(action, new ActionFinalizer() {
                    @Override
                    public void finalize(final boolean shouldPerformAction) {
                        // For example, a finalizer called from a network thread is posted to the
                        // main looper and runs on its next turn. One called on the main thread
                        // runs at once, before finalize returns.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            finalizer.finalize(shouldPerformAction);
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finalizer.finalize(shouldPerformAction);
                                }
                            });
                        }
                    }
                });
            }
        };
    }

    public void setOnActivityActionClickListener(OnActivityActionClickListener listener) {
        onActivityActionClickListener = listener;
    }

    public void onActivityActionClickIntent(String action) {
        if (onActivityActionClickListener != null) {
            onActivityActionClickListener.onActivityActionClick(action);
        }
    }

    public void setOnUserAvatarClickHandler(OnUserAvatarClickHandler handler) {
        onUserAvatarClickHandler = handler;
    }

    /**
     * The click source is the current page's source identifier.
     */
    public void onUserAvatarClickIntent(InternalUser user) {
        if (onUserAvatarClickHandler != null) {
            ContentView contentView = controller.getCurrentContentView();
            // The handler's boolean answer is ignored here; the click source is 0 when no page is
            // showing.
            onUserAvatarClickHandler.onUserAvatarClick(new User(user), contentView != null ? contentView.getSourceIdentifier() : 0);
        }
    }

    public void setOnAppAvatarClickHandler(OnAppAvatarClickHandler handler) {
        onAppAvatarClickHandler = handler;
    }

    public void onAppAvatarClickIntent() {
        if (onAppAvatarClickHandler != null) {
            onAppAvatarClickHandler.onAppAvatarClick();
        }
    }

    /**
     * Posts to the app's feed: text, or text with an image (encoded bytes), with an optional
     * button and comma-separated tags.
     */
    public void postActivity(String text, byte[] image, String buttonText, String buttonAction, String tags, final OperationObserver observer) {
        // The observer is used without a null check, so it must be given. Every early failure is
        // reported through it before anything is sent.
        if (!Session.getInstance().isUserInSession()) {
            observer.onFailure("Not signed in");
            return;
        }
        Bitmap bitmap = null;
        if (image != null) {
            // BitmapFactory returns null for bytes it cannot decode, which is caught below. A null
            // image makes a text-only post with a null bitmap.
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap == null) {
                observer.onFailure("The image can't be read");
                return;
            }
        }
        // The post goes to the feed of the app stored in the Session.
        Operation operation = Activities.newPost(text, bitmap, Session.getInstance().get(Session.Entity.Type.APP).getGuid(),
                buttonText, buttonAction, tags);
        operation.setObserver(new im.getsocial.sdk.core.observers.OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                observer.onSuccess("");
            }

            @Override
            protected void onFailure(OperationBase operation) {
                observer.onFailure("Could not post the activity");
            }
        });
        OperationHandler.getInstance().execute(operation);
    }

    /**
     * Saves the game state for the current user. It waits in the queue while offline or signed out.
     */
    public void save(String state) {
        // No observer is attached, so the caller never learns whether the save went through.
        Save save = new Save();
        save.data = state;
        OperationHandler.getInstance().execute(save);
    }

    /**
     * Gives the observer the last save as a JSON object whose "data" is the saved string; it fails
     * when there is no user or no save.
     */
    public void getLastSave(final OperationObserver observer) {
        if (!Session.getInstance().isUserInSession()) {
            observer.onFailure("No user in session");
            return;
        }
        final GetSave getSave = new GetSave();
        getSave.setObserver(new im.getsocial.sdk.core.observers.OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                try {
                    // Only the "data" member of the response is passed on, converted with
                    // toString.
                    observer.onSuccess(getSave.communication.getResponseBodyAsJSONObject().get("data").toString());
                } catch (ParsingException e) {
                    observer.onFailure("Unreadable save");
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                observer.onFailure("No save");
            }
        });
        OperationHandler.getInstance().execute(getSave);
    }

    /**
     * Submits a score and gives the listener the user's rank. While it can't be sent the score is
     * queued, sent later, and the listener hears a failure.
     */
    public void submitLeaderboardScore(String leaderboardId, int score, final OnOperationResultListener<Integer> listener) {
        final SubmitLeaderboardScore submit = new SubmitLeaderboardScore();
        submit.leaderboardId = leaderboardId;
        submit.score = score;
        // A QueueableOperationObserver adds onQueue, so the listener hears one of three outcomes.
        submit.setObserver(new QueueableOperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The rank is read from the operation once it has succeeded.
                listener.onSuccess(submit.rank);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                listener.onFailure(new Exception("Score not submitted"));
            }

            @Override
            protected void onQueue(OperationBase operation) {
                // A queued score reaches the listener as a failure, told apart from a real one
                // only by its message.
                listener.onFailure(new Exception("Score queued, it is sent later"));
            }
        });
        OperationHandler.getInstance().execute(submit);
    }

    public String getLanguage() {
        return Localisation.getUserLanguageCode();
    }

    /**
     * Sets the language of the strings tables and of the push registration; null or empty goes
     * back to the device language.
     */
    public void setLanguage(String code) {
        Localisation.setUserLanguageCode(code);
        // The update is sent after the code is stored, so it can carry the new language.
        OperationHandler.getInstance().sendOperation(new UserPushNotificationsUpdate());
    }

    /**
     * The listener hears the signed-in user's unread notification count on the main thread when it
     * changes: at sign-in, and when a notification is marked read.
     */
    public void setOnUnreadNotificationsCountChangedListener(OnUnreadNotificationsCountChangedListener listener) {
        // The old listener is removed from the monitor before the new one is added, the same swap
        // as for the layer listener.
        UnreadNotificationsCountMonitor.getInstance().removeListener(onUnreadNotificationsCountChangedListener);
        onUnreadNotificationsCountChangedListener = listener;
        if (listener != null) {
            UnreadNotificationsCountMonitor.getInstance().addListener(listener);
        }
    }

    /**
     * Registers the app's own plugin (e.g. an InvitePlugin) under the provider, replacing the one
     * registered there.
     */
    public void registerPlugin(String providerId, Plugin plugin) {
        // The provider is set on the plugin before it is registered, so the plugin carries its id
        // once the manager holds it.
        plugin.setProvider(providerId);
        PluginManager.getInstance().registerPlugin(providerId, plugin);
    }

    /**
     * The invite providers this device can use, in their display order.
     */
    public String[] getSupportedInviteProviders() {
        // Uses inviteContext, so the answer is computed with the attached Activity when there is
        // one.
        return PluginManager.getInstance().getPluginProvidersForType(inviteContext(), InvitePlugin.class);
    }

    /**
     * Invites through the provider's plugin with a referral link carrying the referral data. Null
     * subject, text or image fall back to the provider's, then the app's; nothing is sent for an
     * unknown provider.
     */
    public void inviteFriendsUsingProvider(String providerId, String subject, String text, Bitmap image, Map<String, String> referralData) {
        InviteBuilder.construct(inviteContext(), providerId).setSubject(subject).setText(text).setImage(image).setReferralData(referralData).send();
    }

    public void setInviteFriendsListener(InviteFriendsListener listener) {
        inviteFriendsListener = listener;
    }

    public InviteFriendsListener getInviteFriendsListener() {
        return inviteFriendsListener;
    }

    private static Context inviteContext() {
        // Prefers the Activity the controller is attached to, and falls back to the application
        // context when none is attached.
        return controller.getActivity() != null ? controller.getActivity() : applicationContext;
    }

    /**
     * Told when the invite button of the following list is clicked.
     */
    public void setOnInviteButtonClickListener(OnInviteButtonClickListener listener) {
        onInviteButtonClickListener = listener;
    }

    public void onInviteButtonClickIntent() {
        if (onInviteButtonClickListener != null) {
            onInviteButtonClickListener.onInviteButtonClick();
        }
    }
}
