/*
 * Adds nothing to NotificationList: its constructor only passes the context on.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;

/**
 * The notifications screen the builder picks when a chat module is present: the same list.
 */
public class Notifications extends NotificationList {

    public Notifications(Context context) {
        super(context);
    }
}
