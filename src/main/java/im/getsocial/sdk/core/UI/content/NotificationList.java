package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.ContentView;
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
import static im.getsocial.sdk.core.UI.content.Activities.vertical;

/**
 * The signed-in user's notifications, newest first, a page at a time. Unread ones have their own
 * background; a tap marks one read and opens the comments of the activity it is about.
 */
public class NotificationList extends ContentView {

    private static final int PAGE = 20;

    private final LinearLayout rows;
    private final View placeholder;
    private final TextView more;
    private boolean loaded;
    private boolean loading;
    private String lastId;

    public NotificationList(final Context context) {
        super(context);
        setTitle(strings().NotificationTitle);

        LinearLayout placeholder = vertical(context);
        placeholder.setGravity(Gravity.CENTER_HORIZONTAL);
        placeholder.setPadding(scale(16), scale(32), scale(16), scale(16));
        placeholder.addView(text(context, strings().NotificationPlaceholderTitle, "entity-name.text-style"));
        placeholder.addView(text(context, strings().NotificationPlaceholderMessage, "content.text-style"));
        TextView post = text(context, strings().NotificationPlaceholderButton, "link.text-style");
        post.setPadding(0, scale(12), 0, 0);
        post.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                next(new Activities(context));
            }
        });
        placeholder.addView(post);
        placeholder.setVisibility(GONE);
        this.placeholder = placeholder;
        addScrollingView(placeholder);

        rows = vertical(context);
        addScrollingView(rows);

        // Scrolling to the end, or a tap on it, reads the next page.
        more = text(context, strings().PullUpToLoadMore, "timestamp.text-style");
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, scale(12), 0, scale(12));
        more.setVisibility(GONE);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                load(lastId);
            }
        });
        addScrollingView(more);
        if (Build.VERSION.SDK_INT >= 23) {
            scrollView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (more.getVisibility() == VISIBLE && scrollY + scrollView.getHeight() >= scrollingContent.getHeight()) {
                        load(lastId);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        if (!loaded) {
            load(null);
        }
    }

    /**
     * Reads the first page, or the page older than the notification with the given id.
     */
    private void load(final String olderThan) {
        if (loading) {
            return;
        }
        loading = true;
        setLoading(olderThan == null);
        final GetNotifications getNotifications = new GetNotifications(olderThan, false, PAGE);
        getNotifications.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                loaded = true;
                setLoading(false);
                for (Notification notification : getNotifications.notifications) {
                    String template = template(notification.getType());
                    if (template != null) {
                        rows.addView(row(notification, template));
                    }
                    lastId = String.valueOf(notification.getId());
                }
                placeholder.setVisibility(rows.getChildCount() == 0 ? VISIBLE : GONE);
                more.setVisibility(getNotifications.notifications.size() == PAGE ? VISIBLE : GONE);
            }

            @Override
            protected void onFailure(OperationBase operation) {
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
        switch (type) {
            case "comment": return strings().NotificationCommentedOnActivity;
            case "like": return strings().NotificationLikedActivity;
            case "follow": return strings().NotificationFollowUser;
            default: return null;
        }
    }

    private View row(final Notification notification, String template) {
        final im.getsocial.sdk.core.UI.components.Notification row = new im.getsocial.sdk.core.UI.components.Notification(getContext());
        row.setText(template, notification.getOrigin().getDisplayName());
        row.setTime(time(notification.getCreated_date()));
        row.setAvatar(notification.getOrigin());
        showStatus(row, notification);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!notification.isRead()) {
                    markRead(row, notification);
                }
                if (notification.getSubject() instanceof Activity) {
                    next(new Activities.Comments(getContext(), (Activity) notification.getSubject()));
                }
            }
        });
        return row;
    }

    private static void showStatus(View row, Notification notification) {
        row.setBackgroundColor(configuration().getColor(notification.isRead() ? "notification.bg-color-read" : "notification.bg-color-unread"));
    }

    /**
     * ToggleRead gives the unread count monitor the backend's new count.
     */
    private void markRead(final View row, final Notification notification) {
        ToggleRead toggleRead = new ToggleRead();
        toggleRead.id = String.valueOf(notification.getId());
        toggleRead.status = "1";
        toggleRead.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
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
