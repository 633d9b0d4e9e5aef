/*
 * Holds the unread notification count and the timestamp sent with it.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class NotificationsSummary extends Resource {
    private int unreadNotificationsCount;
    private long timestamp;

    public int getUnreadNotificationsCount() {
        return unreadNotificationsCount;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // The count comes from the key "unreadNotificationsCounter"; both keys are required.
        unreadNotificationsCount = jsonObject.get("unreadNotificationsCounter").getAsInt();
        this.timestamp = jsonObject.get("ts").getAsLong();
    }

}
