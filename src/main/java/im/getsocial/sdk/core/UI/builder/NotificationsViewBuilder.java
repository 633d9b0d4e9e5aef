package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.NotificationList;
import im.getsocial.sdk.core.UI.content.Notifications;

/**
 * Builds the Notifications view. It uses the chat-based Notifications when the optional chat
 * module reports itself enabled, and the plain NotificationList otherwise.
 */
public class NotificationsViewBuilder extends ViewBuilder {

    /**
     * Creates builder instance to construct Notifications view.
     *
     * @return builder instance to be used to construct the view
     */
    public static NotificationsViewBuilder construct() {
        return new NotificationsViewBuilder();
    }

    protected NotificationsViewBuilder() {
    }

    /**
     * Sets title for Notifications view.
     * In case, no title was set, default one will be used
     *
     * <p style="color:red;">To use `NotificationsView` with default behaviour and design,
     * GetSocial Chat Client SDK for Android should be initialized properly.</p>
     *
     * @param title text to be used as title of Notifications view
     * @return same builder instance to have chain of calls
     */
    public NotificationsViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * Notifications require an authenticated user.
     */
    @Override
    protected boolean needsAuthenticatedUser() {
        return true;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final ContentView notificationsContent;

        if (chatEnabled()) {
            notificationsContent = new Notifications(context);
        } else {
            notificationsContent = new NotificationList(context);

            // Only NotificationList receives the title, so a title set here has no effect on the
            // chat-based view.
            if (getTitle() != null) {
                notificationsContent.setTitle(getTitle());
            }
        }

        // A registered listener decides through its finalizer whether the view is delivered or
        // replaced by null.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            final GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            actionPerformListener.onActionPerform(GetSocial.GetSocialAction.ActionOpenNotifications, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(notificationsContent);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(notificationsContent);
        }

    }

    // The chat module is optional, so it is looked up by reflection.
    private boolean chatEnabled() {
        // Any failure falls back to NotificationList. This covers a missing class or method, a
        // reflection error, and a null result that fails unboxing.
        try {
            final Class<?> chatClass = Class.forName("im.getsocial.sdk.chat.GetSocialChat");
            final Object instance = chatClass.getMethod("getInstance").invoke(null);

            return (Boolean) chatClass.getMethod("isEnabled").invoke(instance);
        } catch (Exception ex) {
            return false;
        }
    }
}
