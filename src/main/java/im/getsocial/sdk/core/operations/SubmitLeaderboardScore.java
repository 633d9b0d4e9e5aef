/*
 * Posts a score to one leaderboard of the app in session and stores the rank the server returns.
 * When the app or the user is missing, the request fails, or the response lacks data.rank, the
 * operation goes back into the queue instead of reporting failure. Only leaderboardId and score
 * are persisted, because rank is an output filled from the response.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class SubmitLeaderboardScore extends QueueableOperation
{
    public String leaderboardId;
    public int score;
    /**
     * Set from data.rank just before observers are told of success; it is not serialized.
     */
    public int rank;

    @Override
    public int getOperationType() {
        // Queue type code; it is distinct from 4, 9, 10, 11 and 12 used by the other queueable
        // operations here.
        return 3;
    }

    @Override
    public String serialize() throws SerialisingException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("leaderboardId", leaderboardId);
        jsonObject.addProperty("score", score);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serializedData) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parse(serializedData).getAsJsonObject();
        leaderboardId = jsonObject.get("leaderboardId").getAsString();
        score = jsonObject.get("score").getAsInt();
    }

    @Override
    public void execute() {
        // The lock and unlock calls bracket the session checks and request setup; the literal tag
        // must match in both calls.
        session.lock("SubmitLeaderboardScore");
        if (session.isAppInSession() && session.isUserInSession()) {
            // With app guid "g1" and leaderboardId "lb" the path is
            // games/g1/leaderboards/lb/progress.
            GetSocialCommunication communication = new GetSocialCommunication(String.format("games/%s/leaderboards/%s/progress", session.get(Session.Entity.Type.APP).getGuid(), leaderboardId));
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.CREATE);
            // The body is built by concatenation, so score 120 gives {"score":120}.
            communication.setRequestBody("{\"score\":" + score + "}");
            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    try {
                        rank = communication.getResponseBodyAsJSONObject().getAsJsonObject("data").get("rank").getAsInt();
                        callObserversOnSuccess();
                    } catch (ParsingException | NullPointerException e) {
                        // A success response without a readable rank is treated like a failure and
                        // requeued, so the score is submitted again later.
                        queue();
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    queue();
                }
            });
            runOnMain(communication);
        } else {
            queue();
        }
        session.unlock("SubmitLeaderboardScore");
    }
}
