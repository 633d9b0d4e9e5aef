/*
 * Fetches one activity by guid with a WAMP read that does not prefer the cache. The first parsed
 * Activity is stored in the activity field before observers hear success, so the field should be
 * read only after a success callback. A ParsingException is logged and reported as failure, as is
 * a transport failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetActivity extends Operation {

  public Activity activity;
  public String guid;

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("activities/" + guid);
    communication.setWAMPRequest(true);
    // Skipping the cache means each call fetches the current state of the activity.
    communication.setPreferCache(false);

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          ResourceFactory<Activity> resourceFactory = new ResourceFactory<>(Activity.class, communication.getResponseBodyAsJSONObject());
          // The response is parsed as a list and only element 0 is kept.
          activity = resourceFactory.get(0);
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
