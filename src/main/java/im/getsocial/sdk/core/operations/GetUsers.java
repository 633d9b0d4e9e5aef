/*
 * Resolves a set of user guids into InternalUser objects, checking the local cache first and
 * sending one batch request for the rest. Each guid is looked up under a key of the API base plus
 * users/guid. Hits are added to users at once and misses are collected in notCached. If every guid
 * was cached, success fires synchronously with no request; otherwise the missing guids go into one
 * batch body, and each entry of the response's data array is parsed and appended.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Set;

public class GetUsers extends Operation {
    public Set<String> guids;

    /**
     * Starts empty and is only appended to, so calling execute twice on the same instance keeps
     * the earlier results as well.
     */
    public ResourceFactory<InternalUser> users = new ResourceFactory<>(InternalUser.class);

    @Override
    public void execute() {
        Cache cache = Cache.getInstance();

        final JsonArray notCached = new JsonArray();

        // Any failure for a guid counts as a cache miss, so that guid is fetched instead of
        // failing the whole operation. This covers a null from retrieve, which makes new String
        // throw, as well as bytes that are not JSON or a value that is not an object.
        for (String guid : guids) {
            try {
                JsonObject user = GsonHelper.parse(new String(cache.retrieve(GetSocial.API + "users/" + guid, null))).getAsJsonObject();
                users.add(user);
            } catch (Exception e) {
                notCached.add(guid);
            }
        }

        // Example: guids {a,b} with only a cached gives users=[a] and notCached=["b"]. With both
        // cached, success is reported here and no request is made. An empty guids set also ends
        // here, with users empty.
        if (notCached.size() == 0) {

            callObserversOnSuccess();
            return;
        }

        final JsonObject data = new JsonObject();
        data.addProperty("pattern", "users/*");
        data.add("parameters", notCached);

        final GetSocialCommunication communication = new GetSocialCommunication("batch");
        communication.setWAMPRequest(true);
        communication.setPreferCache(false);
        communication.setRequestBody(data.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Each element of data is its own response object, wrapped in a factory and
                    // reduced to its first user. If parsing fails partway, users keeps the entries
                    // already added.
                    JsonArray jsonUsers = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
                    int jsonUsersSize = jsonUsers.size();

                    for (int i = 0; i < jsonUsersSize; i++) {
                        users.add(new ResourceFactory<>(InternalUser.class, jsonUsers.get(i).getAsJsonObject()).get(0));
                    }

                    callObserversOnSuccess();
                } catch (ParsingException e) {
                    Log.e(getClass().getSimpleName(), e, e.getMessage());
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });

        runOnMain(communication);
    }
}
