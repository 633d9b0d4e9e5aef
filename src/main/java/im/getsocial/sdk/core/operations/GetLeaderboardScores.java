/*
 * Fetches a page of leaderboard scores through RawData and stores the parsed list in
 * leaderboardScores. The leaderboard ID, offset, count and scoreType are passed on unchanged. The
 * JSON string is parsed with GsonHelper into a ResourceFactory. Any exception while parsing
 * notifies failure, and so does the listener's failure callback, which ignores the error text.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboardScores extends Operation {

  public String leaderboardId;
  public int offset;
  public int count;
  public int scoreType;

  public ResourceFactory<LeaderboardScore> leaderboardScores;

  @Override
  public void execute() {
    RawData.getLeaderboardScores(leaderboardId, offset, count, scoreType, new OnRawDataListener() {
      @Override
      public void onSuccess(String data) {
        try {
          JsonObject jsonObject = GsonHelper.parse(data).getAsJsonObject();
          // The whole parsed list is kept, so the fields should be read only after a success
          // callback.
          leaderboardScores = new ResourceFactory<>(LeaderboardScore.class, jsonObject);
          callObserversOnSuccess();
        } catch (Exception exception) {
          callObserversOnFailure();
        }
      }

      @Override
      public void onFailure(String error) {
        callObserversOnFailure();
      }
    });
  }
}
