/*
 * Holds whether ads are enabled and an app id from the server's ads settings.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class AdsSummary extends Resource {
	private boolean enabled = false;
	private String bluTrumpetAppId = new String();

	public boolean isEnabled() {
		return enabled;
	}

	public String getBluTrumpetAppId() {
		return bluTrumpetAppId;
	}

	@Override
	protected void parse(JsonObject jsonObject) {
		// Absent keys fall back to false and an empty string instead of failing.
		enabled = jsonObject.has("enabled") ? jsonObject.get("enabled").getAsBoolean() : false;
		bluTrumpetAppId = jsonObject.has("bluTrumpetAppId") ? jsonObject.get("bluTrumpetAppId").getAsString() : new String();
	}
}
