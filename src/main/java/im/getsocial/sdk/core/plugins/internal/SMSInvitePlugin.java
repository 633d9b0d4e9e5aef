/*
 * Reuses the send-to invite flow and adds a telephony requirement to its availability check.
 */
package im.getsocial.sdk.core.plugins.internal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Invites by text message, provider "sms"; available on a phone with an app handling "smsto:".
 */
public class SMSInvitePlugin extends SendToInvitePlugin {

    public SMSInvitePlugin() {
        super("sms", "smsto");
    }

    @Override
    public boolean isAvailableForDevice(Context context) {
        // The feature check runs first and short-circuits, so a device without telephony never
        // reaches intent resolution.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && super.isAvailableForDevice(context);
    }
}
