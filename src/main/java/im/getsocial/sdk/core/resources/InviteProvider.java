/*
 * Describes one invite channel with its display details, invite texts and extra properties, all
 * filled by parse from the server's JSON.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.GsonHelper;

public class InviteProvider extends Resource {

	public String provider;
	public String title;
	public String description;
	public String imageUrl;
	public int displayOrder;
	public String inviteSubject;
	public String inviteText;
	public String inviteImageUrl;
	public JsonObject properties;

	@Override
	protected void parse(JsonObject jsonObject) throws ParsingException {
		provider = jsonObject.get("id").getAsString();
		// toString yields the element's JSON text, so a string name keeps its quotes, unlike the
		// getAsString reads beside it.
		title = jsonObject.get("name").toString();
		description = jsonObject.get("description").toString();
		imageUrl = jsonObject.get("image_url").getAsString();
		displayOrder = jsonObject.get("display_order").getAsInt();
		// Optional fields go through GsonHelper with the defaults shown; the fields above are
		// required.
		inviteImageUrl = GsonHelper.asString(jsonObject.get("invite_image_url"), "");
		inviteSubject = GsonHelper.getLocalisableString(jsonObject, "invite_subject", "");
		inviteText = GsonHelper.getLocalisableString(jsonObject, "invite_text", "");
		properties = GsonHelper.asJsonObject(jsonObject.get("properties"), null);
	}
}
