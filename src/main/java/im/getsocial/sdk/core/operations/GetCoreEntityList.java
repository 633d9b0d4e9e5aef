/*
 * Loads one page of up to 20 entities tied to a guid: the users that user follows, that user's
 * followers, or the likers of an activity. The list value picks the endpoint, and the body sends
 * limit as an [offset, 20] pair. Each item in the response's data array is turned into an entity
 * by Entity.getEntity, cast to CoreEntity and added to coreEntities. Any exception while parsing,
 * including a bad cast or a missing data array, is logged and reported as failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.Log;

public class GetCoreEntityList extends Operation {

  public enum EntityListType {
    FOLLOWING,
    FOLLOWERS,
    LIKERS
  }

  public EntityListType list;

  public ResourceFactory<CoreEntity> coreEntities;

  public String guid;

  /**
   * The page start; for example, offset 40 sends {"limit":[40,20]}.
   */
  public int offset = 0;

  @Override
  public void execute() {
    // Define API endpoint
    String uri = null;
    // The list field must be set before execute, because switching on a null enum throws
    // NullPointerException.
    switch (list) {
      case FOLLOWING:
        uri = "users/" + guid + "/following/users";
        break;
      case FOLLOWERS:
        uri = "users/" + guid + "/followers/users";
        break;
      case LIKERS:
        uri = "activities/" + guid + "/likes";
        break;
    }

    GetSocialCommunication communication = new GetSocialCommunication(uri);
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject jsonObject = new JsonObject();
    JsonArray array = new JsonArray();
    array.add(offset);
    array.add(20);
    jsonObject.add("limit", array);

    communication.setRequestBody(jsonObject.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        // A new factory is created on each completion, so a reused operation replaces the previous
        // page instead of adding to it.
        coreEntities = new ResourceFactory<>(CoreEntity.class);
        try {
          JsonObject jsonObject = communication.getResponseBodyAsJSONObject();
          JsonArray data = jsonObject.getAsJsonArray("data");
          int entityCount = data.size();

          for (int i = 0; i < entityCount; i++) {
            // The cast assumes that every item in data maps to a CoreEntity subtype; any other
            // type lands in the catch block.
            coreEntities.add((CoreEntity) Entity.getEntity(data.get(i).getAsJsonObject()));
          }
          callObserversOnSuccess();
        } catch (Exception exc) {
          Log.e(getClass().getSimpleName(), exc, exc.getMessage());
          callObserversOnFailure();
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        callObserversOnFailure();
      }
    });

    this.runOnMain(communication);
  }
}
