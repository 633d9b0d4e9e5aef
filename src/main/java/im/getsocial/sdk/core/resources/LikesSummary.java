/*
 * Holds a like count parsed from the server.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;

public class LikesSummary extends Resource {
	private int numberOfLikes;

	public int getNumberOfLikes() {
		return numberOfLikes;
	}

	@Override
	protected void parse(JsonObject jsonObject) throws ParsingException {
		numberOfLikes = jsonObject.get("numberOfLikes").getAsInt();
	}

	public void setNumberOfLikes(int numberOfLikes) {
		// Observers hear local changes at once. If the server later sends data identical to its
		// last payload, the hash matches and this local value stays.
		this.numberOfLikes = numberOfLikes;
		callOnResourceChanged();
	}

}
