/*
 * Holds a single follow flag, read from JSON or set locally.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

/**
 * Whether the current user follows an entity.
 */
public class RelationshipStatus extends Resource {
	private boolean isFollowed;

	public boolean isFollowed() {
		return isFollowed;
	}

	@Override
	protected void parse(JsonObject jsonObject) {
		// A null object or a missing key reads as not followed.
		isFollowed = jsonObject != null && jsonObject.has("isFollowed") && jsonObject.get("isFollowed").getAsBoolean();
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
		// Listeners run after the assignment, so they see the new value. They are called even when
		// the value did not change.
		callOnResourceChanged();
	}
}
