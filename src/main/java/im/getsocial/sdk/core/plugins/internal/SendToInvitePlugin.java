/*
 * Shared base for the email and text-message invites. The constructor fixes the provider and the
 * scheme. isAvailableForDevice asks whether any activity resolves SENDTO for that scheme, and
 * inviteFriends launches a SEND intent narrowed to those same handlers.
 */
package im.getsocial.sdk.core.plugins.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.InvitePlugin;

/**
 * The built-in plugins: ACTION_SEND with the subject, the text and the image, offered to the apps
 * that handle the plugin's scheme (the selector ACTION_SENDTO "mailto:" or "smsto:").
 */
abstract class SendToInvitePlugin extends InvitePlugin {
    private final Uri scheme;

    SendToInvitePlugin(String provider, String scheme) {
        setProvider(provider);
        // Adding the colon gives a bare "mailto:" or "smsto:" URI with no address, so the user
        // picks recipients in the sending app.
        this.scheme = Uri.parse(scheme + ":");
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        return new Intent(Intent.ACTION_SENDTO, scheme).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The sending app tells nothing back: completion is reported once it starts, without
     * recipients.
     */
    @Override
    public void inviteFriends(Context context, String subject, String text, String referralDataUrl, Bitmap image, InviteFriendsObserver observer) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // SEND carries the subject, text and stream extras, while the SENDTO selector limits the
        // offered apps to handlers of the scheme.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, scheme));
        // Required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // If the bitmap yields no URI, the intent goes out as plain text instead of failing.
        Uri imageUri = image == null ? null : Utilities.getUriForBitmap(context, image);
        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/jpeg");
        } else {
            intent.setType("text/plain");
        }
        // startActivity can throw, for example ActivityNotFoundException when no app matches. In
        // that case the observer gets onError and never onComplete.
        try {
            context.startActivity(intent);
            observer.onComplete(null, null);
        } catch (Exception e) {
            observer.onError(e);
        }
    }
}
