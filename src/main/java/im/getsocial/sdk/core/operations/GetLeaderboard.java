/*
 * Fetches one leaderboard by ID through RawData and parses the returned JSON string into the
 * leaderboard field. The string is parsed with GsonHelper and wrapped in a ResourceFactory, and
 * its first element is kept. Any exception while parsing, including JSON that is not an object,
 * reports failure, and so does the listener's failure callback.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboard extends Operation {

  public String leaderboardId;

  public Leaderboard leaderboard;

  @Override
  public void execute() {

    RawData.getLeaderboard(leaderboardId, new OnRawDataListener() {
      @Override
      public void onSuccess(String data) {
        try {
          JsonObject jsonObject = GsonHelper.parse(data).getAsJsonObject();
          ResourceFactory<Leaderboard> resourceFactory = new ResourceFactory<>(Leaderboard.class, jsonObject);
          // Only element 0 of the parsed list is kept as the leaderboard.
          leaderboard = resourceFactory.get(0);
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
