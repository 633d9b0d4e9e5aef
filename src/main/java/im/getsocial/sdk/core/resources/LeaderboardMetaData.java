/*
 * Holds a leaderboard's id, name, units, sort direction, format and published flag as parsed from
 * the server.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class LeaderboardMetaData extends Resource {

    private String leaderboardId;
    private String name;
    private String units;
    private int direction;
    private String format;
    private boolean published;

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    public int getDirection() {
        return direction;
    }

    public String getFormat() {
        return format;
    }

    public boolean isPublished() {
        return published;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // The id comes from "dev_id_string". Every key read here is required. For direction, any
        // value other than "DESC" becomes 1.
        leaderboardId = jsonObject.get("dev_id_string").getAsString();
        name = jsonObject.get("name").getAsString();
        units = jsonObject.get("units").getAsString();
        // 2 for descending, 1 for ascending
        direction = jsonObject.get("direction").getAsString().equals("DESC") ? 2 : 1;
        format = jsonObject.get("format").getAsString();
        // Only the exact string "1" counts as published; any other value, including "true", gives
        // false.
        published = jsonObject.get("published").getAsString().equals("1");
    }
}
