/*
 * Callbacks for adding a user identity: success, failure, or a conflict that the caller settles by
 * passing an int to the given resolver.
 */
package im.getsocial.sdk.core.unity.proxy;

public interface AddUserIdentityObserverProxy {
    public interface UserIdentityResolverProxy {
        void resolve(int type);
    }
    void onComplete();
    void onError(Exception exception);
    void onConflict(String identityType, String serverResponse, UserIdentityResolverProxy resolver);
}
