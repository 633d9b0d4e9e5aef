/*
 * Links or unlinks an authentication provider on the current user's session and reconciles the
 * session user with the user the server returns. With info null the request is a DELETE; otherwise
 * it is an UPDATE whose info is padded with the session user's avatar, display name and guid. On a
 * success reply, isUserChanged() compares the guid in data.user.data with the session user's guid.
 * If they differ, the AddUserIdentityObserver chooses the user to keep, and without an observer
 * the remote user is adopted. updateUser() caches the reply and, when the user changed, swaps the
 * session user and reconnects the WAMP client before reporting success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

public class UpdateAuthenticationInfo extends Operation {
    /**
     * Lower-cased only by the single-argument constructor. The UserIdentity constructor keeps the
     * provider exactly as given.
     */
    private String provider;
    /**
     * Null means the provider is being removed, and execute() switches to DELETE on that.
     */
    private Map<String, String> info;
    private AddUserIdentityObserver addUserIdentityObserver;
    /**
     * Filled only by the two-argument callObserversOnFailure. The value -1 marks a parse or
     * reconnect failure; when no user is in session these fields stay as they were.
     */
    private String errorMessage;
    private int errorCode;

    public UpdateAuthenticationInfo(final String provider) {
        this.provider = provider.toLowerCase();
        info = null;
    }

    public UpdateAuthenticationInfo(final UserIdentity userIdentity) {
        provider = userIdentity.getProvider();
        info = userIdentity.getInfo();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setAddUserIdentityObserver(final AddUserIdentityObserver addUserIdentityObserver) {
        this.addUserIdentityObserver = addUserIdentityObserver;
    }

    public AddUserIdentityObserver getAddUserIdentityObserver() {
        return addUserIdentityObserver;
    }

    /**
     * Copies each map entry into a fresh JSON object; null info gives an empty object, so later
     * get() calls on it return null instead of throwing.
     */
    private JsonObject getJSONFromInfo() {
        final JsonObject infoJsonObject = new JsonObject();
        if (info != null) {
            for (Map.Entry<String, String> infoEntry : info.entrySet()) {
                infoJsonObject.addProperty(infoEntry.getKey(), infoEntry.getValue());
            }
        }
        return infoJsonObject;
    }

    @Override
    public void execute() {
        // Without a user in session nothing is sent, and failure is reported with no message or
        // code set.
        if (session.isUserInSession()) {
            // Example: user guid "abc" and provider "facebook" give the path
            // "sessions/abc/providers/facebook".
            final GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + provider);
            communication.setWAMPRequest(true);

            JsonObject infoJsonObject = getJSONFromInfo();

            final JsonObject jsonObject = new JsonObject();

            if (info == null) {
                communication.setOperation(GetSocialCommunication.Operation.DELETE);
                jsonObject.add("info", JsonNull.INSTANCE);
            } else {
                communication.setOperation(GetSocialCommunication.Operation.UPDATE);
                final InternalUser user = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                // Each missing key is filled from the session user. Example: info {"avatar":"x"}
                // gains display_name and user_id, and the outer body gets update_display_name
                // false but no update_avatar key.
                if (infoJsonObject.get("avatar") == null) {
                    infoJsonObject.addProperty("avatar", user.getAvatarUrl());
                    jsonObject.addProperty("update_avatar", false);
                }
                if (infoJsonObject.get("display_name") == null) {
                    infoJsonObject.addProperty("display_name", user.getDisplayName());
                    jsonObject.addProperty("update_display_name", false);
                }
                // Unlike avatar and display_name, filling user_id adds no update flag to the outer
                // body.
                if (infoJsonObject.get("user_id") == null) {
                    infoJsonObject.addProperty("user_id", user.getGuid());
                }
                jsonObject.add("info", infoJsonObject);
            }
            // Added in both the DELETE and the UPDATE branches.
            jsonObject.addProperty("entity", "user");

            communication.setRequestBody(jsonObject.toString());

            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    final int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                    // 204 also counts as success. Its envelope carries no user, so the session
                    // keeps the one it has.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        try {
                            final JsonObject response = communication.getResponseBodyAsJSONObject();
                            // There are three outcomes. A different user leads to conflict
                            // handling or adoption. The same user with 204 succeeds without
                            // touching the session or cache. The same user with 200 or 201
                            // refreshes the cache through updateUser().
                            if (isUserChanged(response)) {
                                if (addUserIdentityObserver != null) {
                                    final InternalUser remoteUser = new ResourceFactory<>(InternalUser.class, response).get(0);
                                    final InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

                                    // The operation finishes only when the resolver's resolve() is
                                    // called. USE_REMOTE adopts the remote user, and any other
                                    // strategy keeps the current user and reports success.
                                    addUserIdentityObserver.onConflict(new User(currentUser), new User(remoteUser), new AddUserIdentityObserver.UserIdentityResolver() {
                                        @Override
                                        public void resolve(final AddUserIdentityObserver.GetSocialUserIdentityResolutionStrategy strategy) {
                                            if (strategy == AddUserIdentityObserver.GetSocialUserIdentityResolutionStrategy.USE_REMOTE) {
                                                updateUser(response);
                                            } else {
                                                callObserversOnSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    updateUser(response);
                                }
                            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                                callObserversOnSuccess();
                            } else {
                                updateUser(response);
                            }
                        } catch (ParsingException | ClassCastException | NullPointerException e) {
                            e.printStackTrace();
                            callObserversOnFailure(e.getMessage(), -1);
                        }
                    } else {
                        callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
                }
            });
            runOnMain(communication);
        } else {
            callObserversOnFailure();
        }
    }

    /**
     * Records the details before notifying, so observers can read getErrorMessage() and
     * getErrorCode() during the callback.
     */
    private void callObserversOnFailure(final String errorMessage, final int errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        callObserversOnFailure();
    }

    /**
     * Returns true only when the reply has data and its data.user.data.guid differs from the
     * session guid. A null reply or one without data gives false. A missing link in that path is
     * logged and also treated as unchanged.
     */
    private boolean isUserChanged(final JsonObject responseJson) {
        boolean isUserChanged = false;
        if (responseJson != null && responseJson.has("data")) {
            try {
                final String currentGuid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
                final String responseGuid = responseJson.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data").get("guid").getAsString();
                if (!responseGuid.equals(currentGuid)) {
                    isUserChanged = true;
                }
            } catch (ClassCastException | NullPointerException e) {
                Log.w("Failed to parse response: " + responseJson);
            }
        }
        return isUserChanged;
    }

    /**
     * Only ParsingException is caught here. When this is called directly from onComplete, a
     * missing data.user.data path raises NullPointerException, which that catch turns into a -1
     * failure.
     */
    private void updateUser(final JsonObject response) {
        try {
            final JsonObject userData = response.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data");

            final String guid = userData.get("guid").getAsString();

            // Mutates the reply itself, so the cached bytes and the parsed InternalUser both carry
            // the uri. Example: guid "abc" is cached under GetSocial.API +
            // "users/abc/for_session".
            response.addProperty("uri", "users/" + guid + "/for_session");
            Cache.getInstance().cache(GetSocial.API + response.get("uri").getAsString(), null, response.toString().getBytes());

            final InternalUser user = new ResourceFactory<>(InternalUser.class, response).get(0);
            // Checked again against the session, which at this point still holds the old user.
            if (isUserChanged(response)) {
                // Stores the new user under its guid with the sha1 of salt concatenated with
                // password.
                Session.getInstance().put(Session.Entity.Type.USER, guid, Utilities.sha1(userData.get("salt").getAsString() + userData.get("password").getAsString()), user);

                // Drops the WAMP connection and opens a new one after the session user is swapped.
                // Success is reported only once the new connection succeeds; otherwise the
                // operation fails with the listener's message and code -1.
                GSWAMPClient.getInstance().disconnect();
                GSWAMPClient.getInstance().connect(new WAMPConnectionListener(true) {
                    @Override
                    public void onSuccess() {
                        callObserversOnSuccess();
                    }

                    @Override
                    public void onFailure(final String errorMessage) {
                        callObserversOnFailure(errorMessage, -1);
                    }
                });
            } else {
                callObserversOnSuccess();
            }
        } catch (ParsingException e) {
            callObserversOnFailure(e.getMessage(), -1);
        }
    }

    @Override
    public OperationObserver getObserver() {
        return super.getObserver();
    }
}
