/*
 * Lists the signed-in user's notifications in pages keyed by the id of the last one received, not
 * by offset. Rows are built only for the types that template maps to a string. Each row's
 * background reflects its read state, and tapping a row calls ToggleRead before moving on to the
 * activity's comments. The fields loaded, loading and lastId connect onResume, loadMore and the
 * reply handlers, and there is only ever one read in flight.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetNotifications;
import im.getsocial.sdk.core.operations.ToggleRead;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.resources.entities.Activity;

import static im.getsocial.sdk.core.UI.content.Activities.configuration;
import static im.getsocial.sdk.core.UI.content.Activities.strings;
import static im.getsocial.sdk.core.UI.content.Activities.text;
import static im.getsocial.sdk.core.UI.content.Activities.time;

/**
 * The signed-in user's notifications, newest first, a page at a time. Unread ones have their own
 * background; a tap marks one read and opens the comments of the activity it is about.
 */
public class NotificationList extends ListPage {

    /**
     * Sent as the request's limit. A reply of this many notifications shows "more".
     */
    private static final int PAGE = 20;

    private boolean loaded;
    private boolean loading;
    /**
     * This is the paging cursor: the id of the last notification in the latest reply, whether or
     * not it got a row. It is null before the first page.
     */
    private String lastId;

    public NotificationList(final Context context) {
        super(context, strings().NotificationPlaceholderTitle, strings().NotificationPlaceholderMessage);
        setTitle(strings().NotificationTitle);

        TextView post = text(context, strings().NotificationPlaceholderButton, "link.text-style");
        post.setPadding(0, scale(12), 0, 0);
        post.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                next(new Activities(context));
            }
        });
        placeholder.addView(post);
    }

    @Override
    void loadMore() {
        load(lastId);
    }

    @Override
    public void onResume() {
        // The first page is read once. Later visits keep the rows already shown, and retry only if
        // no read has succeeded yet.
        if (!loaded) {
            load(null);
        }
    }

    /**
     * Reads the first page, or the page older than the notification with the given id.
     */
    private void load(final String olderThan) {
        // Unlike CoreEntityList, this guard drops every new read while one is pending, first pages
        // included.
        if (loading) {
            return;
        }
        loading = true;
        // Only the first page shows the loading state.
        setLoading(olderThan == null);
        final GetNotifications getNotifications = new GetNotifications(olderThan, false, PAGE);
        getNotifications.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                loaded = true;
                setLoading(false);
                // Rows are appended without clearing, because only one first page is ever read and
                // each later page is older.
                for (Notification notification : getNotifications.notifications) {
                    String template = template(notification.getType());
                    if (template != null) {
                        rows.addView(row(notification, template));
                    }
                    // The cursor moves past notifications that get no row as well. For example, if
                    // the last of 20 has a type with no template, 19 rows are added but lastId
                    // still becomes that notification's id.
                    lastId = String.valueOf(notification.getId());
                }
                placeholder.setVisibility(rows.getChildCount() == 0 ? VISIBLE : GONE);
                // The decision uses the reply's size, not the number of rows added, so skipped
                // types do not end paging early.
                more.setVisibility(getNotifications.notifications.size() == PAGE ? VISIBLE : GONE);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // lastId is unchanged, so "more" asks for the same page again.
                loading = false;
                setLoading(false);
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });
        operationHandler.sendOperation(getNotifications);
    }

    /**
     * The localised text for a notification type, or null for a type this screen does not show.
     */
    private static String template(String type) {
        // Types must match exactly, including case. Any other type returns null, and the
        // notification is skipped but still counted for paging.
        switch (type) {
            case "comment": return strings().NotificationCommentedOnActivity;
            case "like": return strings().NotificationLikedActivity;
            case "follow": return strings().NotificationFollowUser;
            default: return null;
        }
    }

    private View row(final Notification notification, String template) {
        final im.getsocial.sdk.core.UI.components.Notification row = new im.getsocial.sdk.core.UI.components.Notification(getContext());
        // The template is filled with the display name of the user who caused the notification.
        row.setText(template, notification.getOrigin().getDisplayName());
        row.setTime(time(notification.getCreated_date()));
        row.setAvatar(notification.getOrigin());
        showStatus(row, notification);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unread notifications are sent to ToggleRead. Opening the comments does not
                // wait for that reply.
                if (!notification.isRead()) {
                    markRead(row, notification);
                }
                // Only notifications about an activity open something. For other subjects, such as
                // a follow, the tap only marks the notification read.
                if (notification.getSubject() instanceof Activity) {
                    next(new Activities.Comments(getContext(), (Activity) notification.getSubject()));
                }
            }
        });
        return row;
    }

    private static void showStatus(View row, Notification notification) {
        // The colour is chosen again whenever the read state changes, which happens through
        // markRead.
        row.setBackgroundColor(configuration().getColor(notification.isRead() ? "notification.bg-color-read" : "notification.bg-color-unread"));
    }

    /**
     * ToggleRead gives the unread count monitor the backend's new count.
     */
    private void markRead(final View row, final Notification notification) {
        ToggleRead toggleRead = new ToggleRead();
        toggleRead.id = String.valueOf(notification.getId());
        // The same "1" is stored locally on success, so isRead and the background agree with what
        // was sent.
        toggleRead.status = "1";
        toggleRead.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The notification is marked read only after the server confirms. After a failure
                // it stays unread, and the next tap sends the request again.
                notification.setStatus("1");
                showStatus(row, notification);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });
        operationHandler.sendOperation(toggleRead);
    }
}
