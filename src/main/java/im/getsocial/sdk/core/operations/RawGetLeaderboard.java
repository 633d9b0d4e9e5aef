/*
 * Builds a READ request for one leaderboard under the app held in the Session, posts it to the
 * main thread and reports its outcome. When no app is in session it fails at once and sends
 * nothing.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

/**
 * Requests one of the app's leaderboards by id. Callers read the response from the public
 * communication field, which stays null when no app is in session.
 */
public class RawGetLeaderboard extends Operation {
    private static final String LOG_TAG = RawGetLeaderboard.class.getSimpleName();

    public String leaderboardId;
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        // The lock covers only the app check and the building of the request; it is released
        // before the posted request runs.
        session.lock(LOG_TAG);
        if (session.isAppInSession()) {
            // leaderboardId is used as it stands; if it is null the path ends in "null".
            communication = new GetSocialCommunication(String.format("games/%s/leaderboards/%s",
                    session.get(Session.Entity.Type.APP).getGuid(), leaderboardId));
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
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
            // The request runs later on the main thread, so execute returns before any result.
            runOnMain(communication);
        } else {
            // Reported while the lock is still held, and communication stays null in this case.
            callObserversOnFailure();
        }
        // Sits at the end of both branches, so each execute that reaches it has one unlock for its
        // lock.
        session.unlock(LOG_TAG);
    }
}
