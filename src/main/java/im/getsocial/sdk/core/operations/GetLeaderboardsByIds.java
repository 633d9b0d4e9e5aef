/*
 * Fetches leaderboards by id through RawData and exposes them as a ResourceFactory of Leaderboard.
 * The caller sets leaderboardIds before execute. In the raw-data success callback the text is
 * parsed into a JSON object and wrapped, and then observers are told of success, so leaderboards
 * is only meaningful after a success notification.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Set;

public class GetLeaderboardsByIds extends Operation {

    public Set<String> leaderboardIds;

    public ResourceFactory<Leaderboard> leaderboards;

    @Override
    public void execute() {
        RawData.getLeaderboards(leaderboardIds, new OnRawDataListener() {
            @Override
            public void onSuccess(String rawData) {
                try {
                    // A malformed body, or a top-level value that is not an object, throws here
                    // and is reported as a failure instead of escaping the callback.
                    JsonObject leaderboardsJson = GsonHelper.parse(rawData).getAsJsonObject();
                    leaderboards = new ResourceFactory<>(Leaderboard.class, leaderboardsJson);
                    callObserversOnSuccess();
                } catch (Exception e) {
                    callObserversOnFailure();
                }
            }

            @Override
            public void onFailure(String httpResponseString) {
                callObserversOnFailure();
            }
        });
    }
}
