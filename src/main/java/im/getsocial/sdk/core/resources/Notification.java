/*
 * A notification entity whose own fields come from a nested "notification" object and whose origin
 * and subject come from "relations". parse first lets Entity handle the notification object. It
 * then reads id, date, status and type from that object's "data" and resolves both related
 * entities through Entity.getEntity. Local status changes go through setStatus, which notifies
 * observers.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;

public class Notification extends Entity {

    public enum Type {
        COMMENT,
        LIKE,
        FOLLOW,
        ACTIVITY
    }

    private CoreEntity originEntity;
    private Entity subjectEntity;

    private long id;
    private Long created_date;
    private String status;
    private String type;

    public long getId() {
        return id;
    }

    public Long getCreated_date() {
        return created_date;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Read means the status is exactly "1"; any other value counts as unread.
     */
    public boolean isRead() {
        return status.contentEquals("1");
    }

    public String getType() {
        return type;
    }

    public void setStatus(String status) {
        this.status = status;
        callOnResourceChanged();
    }


    public CoreEntity getOrigin() {
        return originEntity;
    }

    public Resource getSubject() {
        return subjectEntity;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        super.parse(jsonObject.getAsJsonObject("notification"));

        JsonObject notificationData = jsonObject.getAsJsonObject("notification").getAsJsonObject("data");

        id = notificationData.get("id").getAsLong();
        created_date = notificationData.get("created_date").getAsLong();
        status = notificationData.get("status").getAsString();
        type = notificationData.get("type").getAsString();

        // The origin is cast to CoreEntity, so it must resolve to that kind; the subject may be
        // any Entity.
        originEntity = (CoreEntity) Entity.getEntity(jsonObject.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("origin"));
        subjectEntity = Entity.getEntity(jsonObject.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("subject"));
    }
}
