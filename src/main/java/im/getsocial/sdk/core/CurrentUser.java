/*
 * Exposes account actions for the signed-in user, each built as an asynchronous server operation
 * and handed to the shared operation handler. Profile edits and identity changes wrap an
 * UpdateAuthenticationInfo operation. Its observer turns success into onComplete and failure into
 * an exception carrying the server's message and code. Adding an identity, removing one and reset
 * all reload internalUser from the session's USER entity on success, so getters inherited from
 * User see the refreshed object. Reset also clears the session and the WAMP connection before
 * authenticating again.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.AuthenticateWAMP;
import im.getsocial.sdk.core.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.CommunicationExceptionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the currently logged in user in GetSocial services. User of this class is authenticated towards
 * GetSocial services.
 */

public class CurrentUser extends User {

    public interface UpdateUserInfoObserver {
        void onComplete();
        void onError(Exception e);
    }

    protected CurrentUser(InternalUser internalUser) {
        super(internalUser);
    }

    /**
     * Check if current user session is connected with synchronization server
     *
     * @return true if current user is already connected to synchronization server, false otherwise.
     */
    public boolean isConnected() {
        // Reports the shared WAMP client's connection state, which does not depend on this user
        // object.
        return GSWAMPClient.getInstance().isConnected();
    }

    /**
     * Sends an auth-info identity holding only the avatar and the current token. The callback may
     * be null, in which case the result is dropped.
     */
    public void setAvatarUrl(String avatarUrl, final UpdateUserInfoObserver callback) {
        Map<String, String > info = new HashMap<String, String>();
        info.put(UserIdentity.KEY_AVATAR, avatarUrl);
        // The request carries the stored USER secret as its access token. Session.getInstance()
        // throws if no session was created yet, and get() returns null when no USER entity exists,
        // so a user must already be in session.
        info.put(UserIdentity.KEY_ACCESS_TOKEN, Session.getInstance().get(Session.Entity.Type.USER).getSecret());
        UserIdentity identity = UserIdentity.create(UserIdentity.PROVIDER_AUTH_INFO, info);
        UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(identity);
        updateAuthenticationInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (callback != null) {
                    callback.onError(new GetSocialApiException(((UpdateAuthenticationInfo) operation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);
    }

    /**
     * Same flow as setAvatarUrl but with the display-name key. Unlike addUserIdentity, this
     * success path does not reload internalUser.
     */
    public void setDisplayName(final String displayName, final UpdateUserInfoObserver callback) {
        Map<String, String > info = new HashMap<String, String>();
        info.put(UserIdentity.KEY_DISPLAY_NAME, displayName);
        info.put(UserIdentity.KEY_ACCESS_TOKEN, Session.getInstance().get(Session.Entity.Type.USER).getSecret());
        UserIdentity identity = UserIdentity.create(UserIdentity.PROVIDER_AUTH_INFO, info);
        UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(identity);
        updateAuthenticationInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (callback != null) {
                    callback.onError(new GetSocialApiException(((UpdateAuthenticationInfo) operation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);
    }

    public void addUserIdentity(UserIdentity identity, final AddUserIdentityObserver callback) {
        // The auth-info provider is reserved for the profile setters above. It is rejected up
        // front with an IllegalArgumentException passed to the callback, and no operation is sent.
        if(identity.getProvider().equals(UserIdentity.PROVIDER_AUTH_INFO)) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Provider " + UserIdentity.PROVIDER_AUTH_INFO + " not allowed"));
            }
            return;
        }
        UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(identity);
        // The caller's observer is attached to the operation directly, in addition to the success
        // and failure wrapper set below.
        updateAuthenticationInfo.setAddUserIdentityObserver(callback);
        updateAuthenticationInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Reloads the user from the session's USER entity before notifying, so code run in
                // onComplete reads the refreshed object.
                internalUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (callback != null) {
                    callback.onError(new GetSocialApiException(((UpdateAuthenticationInfo) operation).getErrorMessage(),
                            ((UpdateAuthenticationInfo) operation).getErrorCode()));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);
    }

    /**
     * Builds the operation from the provider ID alone, with no identity object.
     */
    public void removeUserIdentity(String providerId, final UpdateUserInfoObserver callback) {
        UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(providerId);
        updateAuthenticationInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                internalUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Unlike the other update methods, failures here pass through
                // CommunicationExceptionUtil.guessException, which decides what exception the
                // callback receives.
                Exception exception = new GetSocialApiException(((UpdateAuthenticationInfo) operation).getErrorMessage(),
                        ((UpdateAuthenticationInfo) operation).getErrorCode());
                if (callback != null) {
                    callback.onError(CommunicationExceptionUtil.guessException(exception));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);
    }

    public void reset(final UpdateUserInfoObserver callback) {
        // Order matters. Stored credentials are wiped first, with observers told of each removed
        // entity. Then the WAMP connection is closed, and only after that is a fresh
        // authentication sent.
        Session.getInstance().clear();
        GSWAMPClient.getInstance().disconnect();

        AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
        authenticateWAMP.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // On success the cached user is replaced from the session's USER entity and the
                // unread notification count is refreshed before the callback runs.
                internalUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                UnreadNotificationsCountMonitor.getInstance().refresh();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (callback != null) {
                    // The operation offers no error detail here, so a generic exception is built
                    // and passed through guessException.
                    Exception exception = new Exception("Operation failed");
                    callback.onError(CommunicationExceptionUtil.guessException(exception));
                }
            }
        });

        OperationHandler.getInstance().sendOperation(authenticateWAMP);
    }
}
