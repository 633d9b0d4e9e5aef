/*
 * Combines a leaderboard's metadata with the current user's score. Both are built through
 * ResourceFactory, so they are the shared cached instances for their uri.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.GsonHelper;

public class Leaderboard extends Resource {
    private LeaderboardMetaData leaderboardMetaData;
    private LeaderboardScore currentScore;

    public LeaderboardMetaData getLeaderboardMetaData() {
        return leaderboardMetaData;
    }

    public LeaderboardScore getCurrentScore() {
        return currentScore;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {

        leaderboardMetaData = new ResourceFactory<>(LeaderboardMetaData.class, jsonObject.getAsJsonObject("leaderboard")).get(0);
        // The score is parsed only when myScore carries a data object. Otherwise currentScore
        // keeps whatever it held before.
        final JsonObject myScoreData = GsonHelper.asJsonObject(jsonObject.getAsJsonObject("myScore").get("data"), null);
        if (myScoreData != null) {
            currentScore = new ResourceFactory<>(LeaderboardScore.class, jsonObject.getAsJsonObject("myScore")).get(0);
        }
    }

}
