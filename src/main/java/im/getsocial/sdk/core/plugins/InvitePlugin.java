/*
 * Base class for invite providers. A caller gives inviteFriends the finished subject, text,
 * referral link and an optional image, and learns the outcome only through the observer it passes.
 * The stored subject, text and image URL fields are plain values that nothing in this class reads.
 */
package im.getsocial.sdk.core.plugins;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * A plugin that sends invites through one provider. The subject and text it receives are final:
 * localised, with the referral link already in place of [APP_INVITE_URL].
 */
public abstract class InvitePlugin extends Plugin {

    /**
     * Hears how an invite ended. Null recipients in onComplete mean they are unknown.
     */
    public interface InviteFriendsObserver {
        void onComplete(String requestId, List<String> to);

        void onCancel();

        void onError(Exception error);
    }

    private String inviteSubject;
    private String inviteText;
    private String inviteImageUrl;

    /**
     * text already contains the link, so referralDataUrl is extra. image may be null, and
     * SendToInvitePlugin then sends text only.
     */
    public abstract void inviteFriends(Context context, String subject, String text, String referralDataUrl, Bitmap image, InviteFriendsObserver observer);

    public String getInviteSubject() {
        return inviteSubject;
    }

    public void setInviteSubject(String inviteSubject) {
        this.inviteSubject = inviteSubject;
    }

    public String getInviteText() {
        return inviteText;
    }

    public void setInviteText(String inviteText) {
        this.inviteText = inviteText;
    }

    public String getInviteImageUrl() {
        return inviteImageUrl;
    }

    public void setInviteImageUrl(String inviteImageUrl) {
        this.inviteImageUrl = inviteImageUrl;
    }
}
