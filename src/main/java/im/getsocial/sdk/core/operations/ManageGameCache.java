/*
 * Refreshes the cached copies of the current app's game record and its leaderboards with two reads
 * that skip cache reads but store their responses. Both requests share one observer that counts
 * callbacks and reports a single result once both have answered: success only if neither failed.
 * The session lock is held only while the requests are configured and queued, not until they
 * complete. Without an app in session no request is made and failure is reported at once.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class ManageGameCache extends Operation {
    /**
     * Number of requests execute sends. The shared observer reports only when its callback count
     * equals this, so it must change together with the requests.
     */
    private static final int COMMUNICATIONS = 2;

    @Override
    public void execute() {
        session.lock("ManageGameCache");
        if (session.isAppInSession()) {
            GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.APP).getGuid());
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
            communication.setUseCacheRead(false);
            communication.setShouldCache(true);
            communication.setObserver(observer);

            runOnMain(communication);

            communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.APP).getGuid() + "/leaderboards");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
            communication.setUseCacheRead(false);
            communication.setShouldCache(true);
            communication.setObserver(observer);

            runOnMain(communication);
        } else {
            callObserversOnFailure();
        }
        session.unlock("ManageGameCache");
    }

    private CommunicationObserver observer = new CommunicationObserver(false) {
        private int callbacks = 0;
        private int failures = 0;

        // synchronized makes each increment and the threshold check atomic, so two callbacks on
        // different threads cannot both miss the count of 2 or both report.
        @Override
        protected synchronized void onComplete(Communication communication) {
            callbacks++;
            callObserver();
        }

        @Override
        protected synchronized void onFailure(Communication communication) {
            failures++;
            callbacks++;
            callObserver();
        }

        private void callObserver() {
            // Example: the first request completes (callbacks 1, nothing reported), then the
            // second fails (failures 1, callbacks 2), so observers receive exactly one failure.
            if (callbacks == COMMUNICATIONS) {
                if (failures == 0) {
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }
        }
    };
}
