/*
 * Turns the resource's flat JSON object into a provider-to-id map, which getProviders returns
 * directly.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * The external ids of a user, by provider, as the authproviders resource gives them.
 */
public class AuthProviders extends Resource {
	private Map<String, String> providers = new HashMap<>();

	public Map<String, String> getProviders() {
		return providers;
	}

	@Override
	protected void parse(JsonObject jsonObject) {
		// The map is built aside and swapped in only at the end, so a throw midway keeps the
		// previous map. A null object gives an empty map.
		Map<String, String> providers = new HashMap<>();
		if (jsonObject != null) {
			for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
				// getAsString throws for a nested object, an array or a JSON null value.
				providers.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		this.providers = providers;
	}
}
