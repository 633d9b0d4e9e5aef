/*
 * Holds whether push notifications are enabled and the sender id from the server settings.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

public class PushNotificationsSummary extends Resource {
  private boolean enabled;
  private String senderId;

  public boolean getEnabled() {
    return enabled;
  }

  public String getSenderId() {
    return senderId;
  }

  @Override
  protected void parse(JsonObject jsonObject) throws ParsingException {
    // Missing values fall back to the given defaults, false and an empty string.
    enabled = GsonHelper.asBoolean(jsonObject.get("enabled"), false);
    senderId = GsonHelper.asString(jsonObject.get("sender_id"), "");
  }
}
