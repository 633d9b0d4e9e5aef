/*
 * Requests one page of leaderboards for the app in session and tells observers only whether the
 * request succeeded. The response body is not parsed here; it stays on the public communication
 * field for a caller to read. The session lock is held while the session is checked and the
 * request is built and handed to runOnMain, and it is released on both branches.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class RawGetLeaderboardsByLimit extends Operation
{
    private static final String LOG_TAG = RawGetLeaderboardsByLimit.class.getSimpleName();
    public GetSocialCommunication communication;

    /**
     * offset and count go into the body as "limit":[offset,count]; with the defaults the body is
     * {"limit":[0,15]}.
     */
    public int offset = 0;
    public int count = 15;

    @Override
    public void execute() {
        session.lock(LOG_TAG);
        if (session.isAppInSession()) {
            String uri = String.format("games/%s/leaderboards", session.get(Session.Entity.Type.APP).getGuid());
            communication = new GetSocialCommunication(uri);
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
            communication.setRequestBody(String.format("{\"limit\":[%d,%d]}", offset, count));
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(final Communication communication) {
                    callObserversOnFailure();
                }
            });
            runOnMain(communication);
        } else {
            // Without an app in session no request is sent and observers get a failure straight
            // away.
            callObserversOnFailure();
        }
        session.unlock(LOG_TAG);
    }
}
