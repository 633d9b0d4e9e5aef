/*
 * Reads the saves collection for the current app and hands the completed communication to
 * observers without parsing it. A request is sent when a user is in session, or when notify is
 * false, which lets a caller skip the session check. Otherwise the operation fails at once without
 * any network call, and callers read the response from the communication field after success.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class GetSave extends Operation {

    public String id;

    public Communication communication;

    public boolean notify = true;

    @Override
    public void execute() {
        Session session = Session.getInstance();
        if (session.isUserInSession() || !this.notify) {
            final GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.APP) + "/saves");
            communication.setWAMPRequest(true);
            communication.setOperation(GetSocialCommunication.Operation.READ);

            communication.setObserver(new CommunicationObserver(false) {
                @Override
                protected void onComplete(Communication communication) {
                    // Qualified with GetSave.this because the callback parameter has the same name
                    // as the field.
                    GetSave.this.communication = communication;
                    callObserversOnSuccess();
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure();
                }
            });

            runOnMain(communication);
        } else {
            callObserversOnFailure();
        }
    }
}
