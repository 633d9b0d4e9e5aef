/*
 * Loads one user by guid and parses the response into an InternalUser. guid must be set before
 * execute, since it is concatenated into the path at that moment; a null guid would produce the
 * path users/null. The completion callback stores the first parsed user and notifies success,
 * while a parse error is logged and reported as a failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

public class GetUser extends Operation {

    public String guid;

    public InternalUser user;

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("users/" + guid);
        communication.setWAMPRequest(true);
        // A cached response is preferred for this read, unlike the batch and counter reads in the
        // neighbouring operations, which turn that preference off.
        communication.setPreferCache(true);

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    user = new ResourceFactory<>(InternalUser.class, communication.getResponseBodyAsJSONObject()).get(0);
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
