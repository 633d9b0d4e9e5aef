/*
 * Refreshes the cached copy of the signed-in user's record with one read that skips cache reads
 * and stores the response. Both a user and an app must be in session; if either is missing,
 * failure is reported without sending anything. Success carries no parsed data, because the
 * response is not read here and its only effect is the cache write.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class ManageUserCache extends Operation {

    @Override
    public void execute() {
        if (session.isUserInSession() && session.isAppInSession()) {
            GetSocialCommunication communication = new GetSocialCommunication("users/" +
                    Session.getInstance().get(Session.Entity.Type.USER).getGuid());
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
            // Cache reads are off and caching is on, so the server's answer is what gets stored.
            communication.setUseCacheRead(false);
            communication.setShouldCache(true);
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });
            runOnMain(communication);
        } else {
            callObserversOnFailure();
        }
    }
}
