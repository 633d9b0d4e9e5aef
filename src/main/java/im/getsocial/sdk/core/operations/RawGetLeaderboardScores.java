/*
 * Requests a page of scores for one leaderboard and leaves the unparsed communication for the
 * caller to read after success. scoreType picks the path suffix, offset and count form a limit
 * body, and the request runs only when an app is in session. The session lock named after the
 * class is taken while the request is configured and queued. It is released on every exit path,
 * including the early return for an unknown type.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class RawGetLeaderboardScores extends Operation {
    private static final String LOG_TAG = RawGetLeaderboardScores.class.getSimpleName();

    public int offset = 0;
    /**
     * The default page is the first 15 scores. The body is {"limit":[offset,count]}, so offset 30
     * and count 15 give {"limit":[30,15]}.
     */
    public int count = 15;
    public String leaderboardId;
    public int scoreType;

    /**
     * Reassigned on each execute; the caller reads the response from it once observers report
     * success.
     */
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        session.lock(LOG_TAG);
        if (session.isAppInSession()) {
            String identifier;
            // 1: global scores, 2: followed users, 3: others
            switch (scoreType) {
                case 1:
                    identifier = "users";
                    break;
                case 2:
                    identifier = "following/users";
                    break;
                case 3:
                    identifier = "others/users";
                    break;
                default:
                    // An unknown type fails without a request and releases the session lock.
                    callObserversOnFailure();
                    session.unlock(LOG_TAG);
                    return;

            }

            // Example: app guid g, leaderboardId L and scoreType 2 give
            // games/g/leaderboards/L/following/users. A null leaderboardId is formatted as the
            // text null.
            identifier = String.format("games/%s/leaderboards/%s/%s",
                    session.get(Session.Entity.Type.APP).getGuid(), leaderboardId, identifier
            );

            communication = new GetSocialCommunication(identifier);
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);
            communication.setRequestBody(String.format("{\"limit\":[%d,%d]}", offset, count));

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
        session.unlock(LOG_TAG);
    }
}
