/*
 * Holds whether something is liked and a date value, with a setter for local changes.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;

public class LikeStatus extends Resource {
	private boolean isLiked;
	private long date;

	public boolean isLiked() {
		return isLiked;
	}

	public long getDate() {
		return date;
	}

	@Override
	protected void parse(JsonObject jsonObject) throws ParsingException {
		isLiked = jsonObject.get("isLiked").getAsBoolean();
		date = jsonObject.get("date").getAsLong();
	}

	public void setLiked(boolean isLiked) {
		// Only the flag changes; date keeps its parsed value, and observers are notified directly.
		this.isLiked = isLiked;
		callOnResourceChanged();
	}

}
