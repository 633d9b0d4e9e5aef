package im.getsocial.sdk.core.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.CurrentUser;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.unity.proxy.AddUserIdentityObserverProxy;
import im.getsocial.sdk.core.unity.proxy.OnActionPerformListenerProxy;
import im.getsocial.sdk.core.unity.proxy.OnReferralDataReceivedListener;
import im.getsocial.sdk.core.unity.proxy.OnUserAvatarClickListener;
import im.getsocial.sdk.core.unity.proxy.SubmitLeaderboardScoreListener;
import im.getsocial.sdk.core.unity.proxy.UnityInvitePlugin;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class serves as bridge between GetSocial SDK and Unity. Using instance of
 * this class Unity can interact with GetSocial SDK
 */
public class GetSocialUnityBridge extends UnityBridgeBase
{
    /**
     * Created once by initBridge and reused for the life of the process; the constructor is
     * private, so this is the only instance.
     */
    private static GetSocialUnityBridge instance;

    /**
     * Fallback passed to runOnUiThread by the String getters below.
     */
    private static final String EMPTY = "";
    private Activity activity;
    /**
     * Assigned only inside onResume's UI-thread task. It is null until that task has run and
     * whenever GetSocial.getInstance returns null. Every member except onPause dereferences it
     * without a check.
     */
    private GetSocial getSocial;
    /**
     * Set only by init, after getSocial.init has been called on the UI thread. Once set, later
     * init calls do nothing. isInitialized() does not read this field.
     */
    private boolean isInitialized;

    /**
     * Only the first activity passed here is kept. Later calls return the same instance with its
     * original activity and only re-run onResume.
     */
    public static GetSocialUnityBridge initBridge(Activity activity) {
        if (instance == null) {
            instance = new GetSocialUnityBridge(activity);
        }
        // Runs on every call, including the first, so getSocial is fetched and the Unity setup is
        // applied before any other bridge call needs them.
        instance.onResume();
        return instance;
    }

    /**
     * Uses the activity Unity currently exposes. The same first-call-wins rule applies.
     */
    public static GetSocialUnityBridge initBridge() {
        return GetSocialUnityBridge.initBridge(UnityPlayer.currentActivity);
    }

    private GetSocialUnityBridge(Activity activity) {
        this.activity = activity;
        // Raises log verbosity for builds outside the master environment. Master builds keep the
        // default level.
        if (!GetSocialBuildConfig.isMasterEnvironment()) {
            Log.setVerbosityLevel(android.util.Log.VERBOSE);
        }
    }

    /**
     * Hook for Android onPause event. Must be called in Unity in onApplicationPause
     */
    public void onPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onPause can arrive before any onResume task has assigned getSocial, or after
                // getInstance returned null. The check avoids a null dereference in those cases.
                if (getSocial != null) {
                    getSocial.onPause();
                }
            }
        });
    }

    /**
     * Hook for Android onResume event. Must be called in Unity in onApplicationResume
     */
    public void onResume() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fetched again on every resume rather than cached from the first call, so the
                // field follows whatever GetSocial.getInstance returns for this activity.
                getSocial = GetSocial.getInstance(activity);
                if (getSocial != null) {
                    // Applied before getSocial.onResume on every resume, so the Unity analytics
                    // tag and the disabled text suggestions are in place whenever the SDK resumes.
                    setupGetSocialForUnity();
                    getSocial.onResume(activity);
                } else {
                    // Only logged. getSocial stays null, so later bridge calls that use it will
                    // fail.
                    Log.e("UnityBridge failed to initialized GetSocial. Errors ahead.");
                }
            }
        });
    }

    /**
     * Initialize SDK instance with passed authorization key
     *
     * @param key      String value containing authorization key for the SDK
     * @param observer provided by Unity callback
     */
    public void init(final String key, final GetSocial.OperationObserver observer) {
        // Checked on the calling thread, while the flag is written on the UI thread.
        if (!isInitialized) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A second init queued before the first one ran finds the flag set here.
                    if (isInitialized) {
                        return;
                    }
                    // Requires onResume to have assigned getSocial already. initBridge guarantees
                    // this by queuing onResume when the bridge is created.
                    getSocial.init(key, observer);
                    isInitialized = true;
                }
            });
        }
    }

    //MARK: User

    /**
     * Current user's GUID
     *
     * @return String containing current user's GUID
     */
    public String getUserGuid() {
        // The last argument is the fallback value given to runOnUiThread for this getter.
        return runOnUiThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getSocial.getCurrentUser().getGuid();
            }
        }, EMPTY);
    }

    /**
     * @return String display name for user
     */
    public String getUserDisplayName() {
        return runOnUiThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getSocial.getCurrentUser().getDisplayName();
            }
        }, EMPTY);
    }

    /**
     * @return String avatar url for user
     */
    public String getUserAvatarUrl() {
        return runOnUiThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getSocial.getCurrentUser().getAvatarUrl();
            }
        }, EMPTY);
    }

    /**
     * Is current user anonymous or not
     *
     * @return boolean indicating if current user is anonymous or not
     */
    public boolean isUserAnonymous() {
        // The fallback here is true, so an unavailable result reads as an anonymous user.
        return runOnUiThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return getSocial.getCurrentUser().isAnonymous();
            }
        }, true);
    }

    /**
     * Current user's identities
     *
     * @return String array containing current user's identities
     */
    public String[] getUserIdentities() {
        return runOnUiThread(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                ArrayList<String> identities = getSocial.getCurrentUser().getIdentities();
                // The array is sized to the list, so it holds exactly the identities in order.
                return identities.toArray(new String[identities.size()]);
            }
        }, new String[0]);
    }

    /**
     * Checks if User has identity for certain providerId
     *
     * @return true if exists, otherwise return false
     */
    public boolean userHasIdentityForProvider(final String providerId) {
        return runOnUiThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return getSocial.getCurrentUser().hasIdentityForProvider(providerId);
            }
        }, false);
    }

    /**
     * Returns user Id for certain providerId
     *
     * @return String user id if exists, otherwise return empty string
     */
    public String getUserIdForProvider(final String providerId) {
        return runOnUiThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getSocial.getCurrentUser().getUserIdForProvider(providerId);
            }
        }, EMPTY);
    }

    /**
     * Add UserIdentity to existing User Identities
     *
     * @param serializedIdentityInfo String representation of all identity fields needed to create a UserIdentity instance
     * @param callback               provided by Unity callback
     */
    public void addUserIdentity(final String serializedIdentityInfo, final AddUserIdentityObserverProxy callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The identity is rebuilt from the JSON string Unity sends. Its format is whatever
                // UserIdentity.createFromJsonString accepts.
                UserIdentity identity = UserIdentity.createFromJsonString(serializedIdentityInfo);
                getSocial.getCurrentUser().addUserIdentity(identity, new AddUserIdentityObserver() {
                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onConflict(User currentUser, User remoteUser, final UserIdentityResolver resolver) {
                        // Both users are serialized to strings because the Unity proxy only
                        // exchanges strings and ints.
                        final String currentUserString = currentUser.serialize();
                        final String remoteUserString = remoteUser.serialize();

                        // Unity answers with an int, which is mapped back to a resolution strategy
                        // through fromInt before the SDK resolver is called.
                        final AddUserIdentityObserverProxy.UserIdentityResolverProxy resolverProxy = new AddUserIdentityObserverProxy.UserIdentityResolverProxy() {
                            @Override
                            public void resolve(int strategy) {
                                resolver.resolve(GetSocialUserIdentityResolutionStrategy.fromInt(strategy));
                            }
                        };

                        callback.onConflict(currentUserString, remoteUserString, resolverProxy);
                    }
                });
            }
        });
    }

    /**
     * Removes UserIdentity with specified Provider ID
     *
     * @param providerId to be removed
     * @param callback   provided by Unity callback
     */
    public void removeUserIdentity(final String providerId, final CurrentUser.UpdateUserInfoObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.getCurrentUser().removeUserIdentity(providerId, callback);
            }
        });
    }

    /**
     * Reset current user
     *
     * @param callback provided by Unity callback
     */
    public void resetUser(final CurrentUser.UpdateUserInfoObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.getCurrentUser().reset(callback);
            }
        });
    }

    //MARK: Working with user data storage

    /**
     * Get value for key specified when GetSocial::save(String) method was called as last time.
     *
     * @param observer observer to receive async callbacks on success or failure.
     */
    public void getLastSave(final GetSocial.OperationObserver observer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.getLastSave(new GetSocial.OperationObserver() {
                    @Override
                    public void onSuccess(String data) {
                        JsonObject json;
                        try {
                            // The SDK's payload is a JSON object, and only its "data" member, read
                            // as a string, is handed to Unity.
                            json = GsonHelper.parseToJsonObject(data);
                            observer.onSuccess(json.get("data").getAsString());
                        } catch (ParsingException e) {
                            // A payload that cannot be parsed is reported as a failure with an
                            // empty message rather than as success.
                            observer.onFailure("");
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        observer.onFailure(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Saving current game state to key assigned for current user
     *
     * @param state JSon string which describes current game state
     */
    public void save(final String state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.save(state);
            }
        });
    }

    //MARK: Listeners

    /**
     * Set on layer state changed listener
     *
     * @param onLayerStateChangeListener pass on Unity side as method invocation
     */
    public void setOnLayerStateChangeListener(final GetSocial.OnLayerStateChangeListener onLayerStateChangeListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnLayerStateChangeListener(onLayerStateChangeListener);
            }
        });
    }

    /**
     * Set invite friend Listener.
     *
     * @param inviteFriendsListener listener
     */
    public void setOnInviteFriendsListener(final GetSocial.InviteFriendsListener inviteFriendsListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setInviteFriendsListener(inviteFriendsListener);
            }
        });
    }

    /**
     * Possible to set listener on unread notifications count change event
     * Listener will be invoked each time count changes.
     *
     * @param onUnreadNotificationsCountChangedListener which reports number of unread notifications
     */
    public void setOnUnreadNotificationsCountChangeListener(final GetSocial.OnUnreadNotificationsCountChangedListener onUnreadNotificationsCountChangedListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnUnreadNotificationsCountChangedListener(onUnreadNotificationsCountChangedListener);
            }
        });
    }

    //MARK: Overlays

    /**
     * Shows View build from SDKView Builder
     * @param  serializedViewBuilder serialized data from View Builder class
     * @param  viewBuilderActionObserver Is called when GetSocial view performs action
     */
    public void showSerializedView(final String serializedViewBuilder, final ViewBuilder.ViewBuilderActionObserver viewBuilderActionObserver) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This goes through the static ViewBuilder entry point, not through getSocial.
                ViewBuilder.deserializeAndShow(serializedViewBuilder, viewBuilderActionObserver);
            }
        });
    }

    /**
     * Closes View currently displayed
     * @param  saveViewState option to restore closed view
     */
    public void closeView(final boolean saveViewState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.closeView(saveViewState);
            }
        });
    }

    /**
     * Restores the last View closed using {@link GetSocial#closeView(boolean)} with saveViewState = true.
     */
    public void restoreView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.restoreView();
            }
        });
    }

    /**
     * Check if SDK was initialized or not
     *
     * @return true if initialized otherwise false
     */
    public boolean isInitialized() {
        // Reports the SDK's own state, not the bridge's isInitialized field. The fallback is
        // false.
        return runOnUiThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return getSocial.isInitialized();
            }
        }, false);
    }

    //User Info

    /**
     * Set the display name for current user
     *
     * @param displayName display name to be assigned to current user
     * @param callback    {@link CurrentUser.UpdateUserInfoObserver} is called to report result of operation.
     *                    Called on UI thread so be aware that for long operations.
     */
    public void setUserDisplayName(final String displayName, final CurrentUser.UpdateUserInfoObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.getCurrentUser().setDisplayName(displayName, callback);
            }
        });
    }

    /**
     * Set the avatar for current user
     *
     * @param avatarUrl display {@link String}
     * @param callback  {@link CurrentUser.UpdateUserInfoObserver} is called to report result of operation.
     *                  Called on UI thread so be aware that for long operations.
     */
    public void setUserAvatarUrl(final String avatarUrl, final CurrentUser.UpdateUserInfoObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.getCurrentUser().setAvatarUrl(avatarUrl, callback);
            }
        });
    }

    /**
     * This method is used to post activity from application directly
     *
     * @param text text of the activity post
     * @param file image bts data
     */
    public void postActivity(final String text, final byte[] file, final String buttonText, final String buttonAction, final String tags, final GetSocial.OperationObserver operationObserver) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All arguments are forwarded unchanged. The image bytes are not decoded here,
                // unlike in inviteFriendsUsingProvider.
                getSocial.postActivity(text, file, buttonText, buttonAction, tags, operationObserver);
            }
        });
    }

    /**
     * Sets onActionPerformListener what will be called when user clicks an action
     *
     * @param onActionPerformListenerProxy listener
     */
    public void setOnActionPerformListener(final OnActionPerformListenerProxy onActionPerformListenerProxy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnActionPerformListener(new GetSocial.OnActionPerformListener() {
                    @Override
                    public void onActionPerform(GetSocial.GetSocialAction action, ActionFinalizer actionFinalizer) {
                        // The action enum is reduced to its int value, because the Unity proxy
                        // takes ints. The finalizer is passed through as is.
                        onActionPerformListenerProxy.onActionPerform(action.getIntValue(), actionFinalizer);
                    }
                });
            }
        });
    }

    /**
     * Sets on activity action click listener
     *
     * @param onActivityActionClickListener listener
     */
    public void setOnActivityActionClickListener(final GetSocial.OnActivityActionClickListener onActivityActionClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnActivityActionClickListener(onActivityActionClickListener);
            }
        });
    }

    /**
     * Sets onAppAvatarClickHandler what will be called when user clicks app avatar
     *
     * @param onAppAvatarClickHandler handler which invoked on app avatar click
     */
    public void setOnAppAvatarClickHandler(final GetSocial.OnAppAvatarClickHandler onAppAvatarClickHandler) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnAppAvatarClickHandler(onAppAvatarClickHandler);
            }
        });
    }

    /***
     *
     * @param onUserAvatarClickHandler handler which invoked on user avatar click
     */
    public void setOnUserAvatarClickHandler(final OnUserAvatarClickListener onUserAvatarClickHandler) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnUserAvatarClickHandler(new GetSocial.OnUserAvatarClickHandler() {
                    @Override
                    public boolean onUserAvatarClick(User user, int clickSource) {
                        // The user is serialized to a string for the Unity side.
                        String serializedUser = user.serialize();
                        onUserAvatarClickHandler.onUserAvatarClick(serializedUser, clickSource);
                        // The Unity listener has no say in the return value. False is always
                        // returned.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * This listener will get called if user clicks Invite button on Content Story
     *
     * @param inviteButtonClickListener listener
     */
    public void setOnInviteButtonClickListener(final GetSocial.OnInviteButtonClickListener inviteButtonClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnInviteButtonClickListener(inviteButtonClickListener);
            }
        });
    }

    /**
     * This listener will be notify user when his Content was published in UGC plugin with callback
     *
     * @param listener listener
     */
    public void setOnUserGeneratedContentListener(final GetSocial.OnUserGeneratedContentListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setOnUserGeneratedContentListener(listener);
            }
        });
    }

    /**
     * Possible to set listener on referral data received event
     *
     * @param onReferralDataReceivedListener which reports referral data
     */
    public void setOnReferralDataReceivedListener(final OnReferralDataReceivedListener onReferralDataReceivedListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetSocial.OnReferralDataReceivedListener wrappingListener = new GetSocial.OnReferralDataReceivedListener() {
                    @Override
                    public void onReferralDataReceived(List<Map<String, String>> referralData) {
                        // Each referral map becomes one JSON object, and the whole list is sent to
                        // Unity as one JSON array string. An empty list arrives as "[]".
                        JsonArray jsonArray = new JsonArray();
                        for (Map<String, String> map : referralData) {
                            jsonArray.add(GsonHelper.createJsonObjectFromGenericMap(map));
                        }
                        onReferralDataReceivedListener.onReferralDataReceived(jsonArray.toString());
                    }
                };

                getSocial.setOnReferralDataReceivedListener(wrappingListener);
            }
        });
    }

    /**
     * Registers an invite plugin implemented on Unity side
     *
     * @param providerId        invite provider id
     * @param unityInvitePlugin plugin to be registered
     */
    public void registerInvitePlugin(final String providerId, final UnityInvitePlugin unityInvitePlugin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Unity plugin is wrapped so that the SDK sees an ordinary InvitePlugin under
                // this provider id.
                getSocial.registerPlugin(providerId, new InvitePluginAdapter(unityInvitePlugin));
            }
        });
    }

    /**
     * Gets {@link GetSocial} current language code.
     *
     * @return The language code (2-letter iso639-1 format).
     */
    public String getLanguage() {
        return runOnUiThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The fallback is "en" whenever no language comes back.
                return getSocial.getLanguage();
            }
        }, "en");
    }

    /**
     * Sets {@link GetSocial} current language code.
     *
     * @param languageCode language code (2-letter iso639-1 format)
     */
    public void setLanguage(final String languageCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.setLanguage(languageCode);
            }
        });
    }

    /**
     * Gets {@link GetSocial} {@link Configuration} instance.
     *
     * @return {@link Configuration} instance.
     */
    public Configuration getConfiguration() {
        // Runs on the calling thread, unlike most members, and reads the static configuration
        // without going through getSocial.
        return GetSocial.getConfiguration();
    }

    /**
     * Get number of unread notifications
     *
     * @return number of unread notifications
     */
    public int getNumberOfUnreadNotifications() {
        return runOnUiThread(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Read from the monitor singleton rather than from getSocial. The fallback is 0.
                return UnreadNotificationsCountMonitor.getInstance().getNumber();
            }
        }, 0);
    }

    /**
     * Returns list of supported invite providers
     *
     * @return array of provider names
     */
    public String[] getSupportedInviteProviders() {
        return runOnUiThread(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return getSocial.getSupportedInviteProviders();
            }
        }, new String[0]);
    }

    public void inviteFriendsUsingProvider(final String providerId, final String subject, final String text, final byte[] imageBytes, final String serializedReferralData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No bytes means no image. BitmapFactory also yields null when the bytes are not a
                // decodable image, so the invite can go out without one.
                Bitmap image = imageBytes == null ? null : BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // Stays null when Unity passes no referral data or when it cannot be parsed.
                Map<String, String> referralData = null;
                try {
                    if (serializedReferralData != null) {
                        JsonObject jsonObject = GsonHelper.parse(serializedReferralData).getAsJsonObject();
                        referralData = Utilities.jsonObjectToMap(jsonObject);
                    }
                } catch (ParsingException e) {
                    // A parsing failure only drops the referral data. The invite is still sent
                    // below.
                    Log.w("Ignoring specified referral data, reason: internal error");
                }
                getSocial.inviteFriendsUsingProvider(providerId, subject, text, image, referralData);
            }
        });
    }

    public void getLeaderboard(final String id, final OnRawDataListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboard(id, listener);
            }
        });
    }

    public void getLeaderboards(final List<String> ids, final OnRawDataListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copied into a HashSet, so duplicate ids collapse into one and the order Unity
                // gave is not kept.
                RawData.getLeaderboards(new HashSet<>(ids), listener);
            }
        });
    }

    public void getLeaderboards(final int offset, final int count, final OnRawDataListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offset and count are passed through unchecked.
                RawData.getLeaderboards(offset, count, listener);
            }
        });
    }

    public void getLeaderboardScores(final String leaderboardId, final int offset, final int count, final int scoreType, final OnRawDataListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboardScores(leaderboardId, offset, count, scoreType, listener);
            }
        });
    }

    /**
     * @param leaderboardId Leaderboard ID
     * @param score         Score to be set
     * @param listener      Operation listener
     */
    public void submitLeaderboardScore(final String leaderboardId, final int score, final SubmitLeaderboardScoreListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.submitLeaderboardScore(leaderboardId, score, new GetSocial.OnOperationResultListener<Integer>() {
                    @Override
                    public void onSuccess(Integer newRank) {
                        listener.onSuccess(newRank);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // The failure is logged here and then still forwarded to Unity.
                        Log.e(exception.getMessage());
                        listener.onFailure(exception);
                    }
                });
            }
        });
    }

    /**
     * Get SDK version
     *
     * @return SDK version
     */
    public String getVersion() {
        // Static values that are read on the calling thread, with no SDK instance needed.
        return GetSocial.VERSION;
    }

    /**
     * Get SDK environment
     *
     * @return SDK environment
     */
    public String getEnvironment() {
        return GetSocialBuildConfig.ENVIRONMENT;
    }

    /**
     * Get SDK api version
     *
     * @return SDK api version
     */
    public String getApiVersion() {
        return GetSocialBuildConfig.API_VERSION;
    }

    private void setupGetSocialForUnity() {
        // Tags analytics as coming from the Unity SDK. This is re-applied on every resume.
        Analytics.sdk = Analytics.Sdk.Unity;
        // Text input suggestions are switched off for every Unity session.
        GetSocial.getConfiguration().setInputTextSuggestionsEnabled(false);
    }

    /**
     * Adapter that helps the invite providers ingration in Unity to have less overhead for developers
     */
    private class InvitePluginAdapter extends InvitePlugin {

        /**
         * The Unity-side plugin that receives every call this adapter forwards.
         */
        private UnityInvitePlugin unityInvitePlugin;

        public InvitePluginAdapter(UnityInvitePlugin unityInvitePlugin) {
            this.unityInvitePlugin = unityInvitePlugin;
        }

        @Override
        public void inviteFriends(final Context context, final String subject, final String text, final String referralDataUrl, final Bitmap image, final InviteFriendsObserver inviteFriendsObserver) {
            // Forwarding is queued through the enclosing bridge's runOnUiThread. The adapter is an
            // inner class, so it holds a reference to the bridge.
            GetSocialUnityBridge.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unity receives an empty string, not null, when there is no image.
                    String imageBase64 = "";

                    if (image != null) {
                        // PNG is lossless, so Android ignores the quality argument of 100. The
                        // bitmap is sent to Unity as Base64 text.
                        imageBase64 = Utilities.encodeBitmapToBase64(image, Bitmap.CompressFormat.PNG, 100);
                    }

                    unityInvitePlugin.inviteFriends(context, subject, text, referralDataUrl, imageBase64, inviteFriendsObserver);
                }
            });
        }

        @Override
        public boolean isAvailableForDevice(Context context) {
            // Unlike inviteFriends, this answers directly on the calling thread.
            return unityInvitePlugin.isAvailableForDevice(context);
        }
    }
}
