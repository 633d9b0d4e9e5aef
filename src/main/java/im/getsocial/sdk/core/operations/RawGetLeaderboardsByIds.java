package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Set;

public class RawGetLeaderboardsByIds extends Operation {

    private static final String LOG_TAG = RawGetLeaderboardsByIds.class.getSimpleName();

    public Set<String> leaderboardIds;
    public GetSocialCommunication communication;

    @Override
    public void execute() {
        session.lock(LOG_TAG);
        if (session.isAppInSession()) {
            JsonObject parameters = new JsonObject();
            parameters.addProperty("pattern", String.format("games/%s/leaderboards/*",
                    session.get(Session.Entity.Type.APP).getGuid()));
            // The ids are sent in the iteration order of the set.
            parameters.add("parameters", GsonHelper.createJsonArrayFromCollection(leaderboardIds));

            communication = new GetSocialCommunication("batch");
            communication.setWAMPRequest(true);
            // The cache is not preferred for this batch read.
            communication.setPreferCache(false);
            communication.setRequestBody(parameters.toString());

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
