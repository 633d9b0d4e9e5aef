/*
 * Holds a comment count and notifies observers when it is set locally.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;

public class CommentsSummary extends Resource {
	private int numberOfComments;

	public int getNumberOfComments() {
		return numberOfComments;
	}

	@Override
	protected void parse(JsonObject jsonObject) throws ParsingException {
		// The key is required: a missing one makes get return null and the read throws.
		numberOfComments = jsonObject.get("numberOfComments").getAsInt();
	}

	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
		// Notifies directly without touching the stored hash.
		callOnResourceChanged();
	}

}
