/*
 * Callback contract for adding a user identity: subclasses must handle completion and errors,
 * while a conflict between the local and remote user is by default settled by telling the supplied
 * resolver to keep the remote user. The nested enum maps each strategy to an integer code and
 * back.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.util.Log;

public abstract class AddUserIdentityObserver {

    abstract public void onComplete();

    abstract public void onError(Exception e);

    public void onConflict(User gsCurrentUser, User gsRemoteUser, UserIdentityResolver resolver) {
        resolver.resolve(GetSocialUserIdentityResolutionStrategy.USE_REMOTE);
    }

    public enum GetSocialUserIdentityResolutionStrategy {
        /**
         * Use the current local user as the resolved user
         */
        USE_CURRENT(1),
        /**
         * Use remote user as the resolved user
         */
        USE_REMOTE(2);

        private int intValue;
        GetSocialUserIdentityResolutionStrategy(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Scans both constants in turn. An unknown code, for example 3, logs a warning and falls
         * back to USE_CURRENT instead of returning null.
         */
        public static GetSocialUserIdentityResolutionStrategy fromInt(int value) {
            for (GetSocialUserIdentityResolutionStrategy e : values()) {
                if(e.getIntValue() == value) return e;
            }
            Log.w("Resolution Strategy not found. Default " + USE_CURRENT.name() + " will be used");
            return USE_CURRENT;
        }
    };

    public interface UserIdentityResolver {
        void resolve(GetSocialUserIdentityResolutionStrategy strategy);
    }
}
