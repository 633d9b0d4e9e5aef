/*
 * Supplies only a provider name and a scheme. Intent building and the availability check come
 * unchanged from SendToInvitePlugin.
 */
package im.getsocial.sdk.core.plugins.internal;

/**
 * Invites by email, provider "email"; available when an app handles "mailto:".
 */
public class EmailInvitePlugin extends SendToInvitePlugin {

    public EmailInvitePlugin() {
        super("email", "mailto");
    }
}
