/*
 * Reads the notification counter and keeps the first parsed NotificationsSummary for observers.
 * setPollingEnabled must be called before execute to take effect, because the flag is read only
 * while the request is configured. On a parse error observers get a failure and
 * notificationsSummary keeps its previous value, which is null if no earlier call succeeded.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.NotificationsSummary;

public class GetNotificationsCount extends Operation {
    public NotificationsSummary notificationsSummary;
    private boolean pollingEnabled = false;

    public void setPollingEnabled(boolean pollingEnabled) {
        this.pollingEnabled = pollingEnabled;
    }

    @Override
    public void execute() {
        final GetSocialCommunication communication = new GetSocialCommunication("notifications/counter");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        // The cache is never preferred for this read, but the response is stored in the cache only
        // when polling was enabled.
        communication.setPreferCache(false);
        communication.setShouldCache(pollingEnabled);

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // Only the first element of the factory is kept; any further summaries in the
                    // response are ignored.
                    notificationsSummary = new ResourceFactory<>(NotificationsSummary.class, communication.getResponseBodyAsJSONObject()).get(0);
                    callObserversOnSuccess();
                } catch (ParsingException e) {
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
