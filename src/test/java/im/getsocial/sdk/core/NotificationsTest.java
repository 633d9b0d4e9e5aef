/*
 * Checks the notifications screen and the unread count using notifications created by a second
 * user. The first user posts an activity, and the "Session" preferences are copied so that user
 * can be restored. A user reset then signs in a second user, who comments, likes and follows. The
 * copied session is written back and the SDK is reset, so the first user's sign-in reads the
 * unread count, lists the rows and marks the tapped one read. A separate test covers the screen
 * before init and the empty-list placeholder.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.Notification;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.operations.ToggleLike;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notifications screen and the unread count, with notifications a second user's acts make.
 */
public class NotificationsTest extends UiTestCase {

    @Test
    public void anotherUsersCommentLikeAndFollowShowNewestFirstAndATapMarksOneRead() throws Exception {
        signIn();
        String me = GetSocial.getInstance().getCurrentUser().getGuid();
        AtomicReference<String> posted = new AtomicReference<>();
        // On success the observer sets "", and on failure it sets the error message. The wait
        // accepts only "", so a failed post ends in a timeout.
        GetSocial.getInstance().postActivity("news of " + me, null, null, null, null, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                posted.set("");
            }

            @Override
            public void onFailure(String errorMessage) {
                posted.set(errorMessage);
            }
        });
        await(10, () -> "".equals(posted.get()));
        // The new activity's guid is found on the backend by its unique text.
        String news = backend.activities().stream().filter(a -> a.get("text").getAsString().equals("news of " + me))
                .findFirst().get().get("guid").getAsString();
        SharedPreferences session = activity.getSharedPreferences("Session", Context.MODE_PRIVATE);
        // A snapshot of the first user's session, which is written back later to bring that user
        // back.
        Map<String, ?> firstUser = session.getAll();

        // A second user, signed in the way a user reset does, comments, likes and follows.
        AtomicReference<String> reset = new AtomicReference<>();
        GetSocial.getInstance().getCurrentUser().reset(new CurrentUser.UpdateUserInfoObserver() {
            @Override
            public void onComplete() {
                reset.set("");
            }

            @Override
            public void onError(Exception e) {
                reset.set("failed");
            }
        });
        // The reset is given 15 seconds because it signs in a new user.
        await(15, () -> "".equals(reset.get()));
        String name = GetSocial.getInstance().getCurrentUser().getDisplayName();
        Discuss comment = new Discuss();
        comment.comment = "nice one";
        comment.target = news;
        ToggleLike like = new ToggleLike();
        like.id = news;
        ToggleFollow follow = new ToggleFollow();
        follow.entity = me;
        // Sent in the order comment, like, follow. send returns whether each one succeeded.
        for (Operation operation : new Operation[]{comment, like, follow}) {
            assertTrue(send(operation));
        }

        // The first user comes back, as at the next start of the app.
        SharedPreferences.Editor editor = session.edit().clear();
        // Each value is cast to String, so the snapshot may hold only string values. Any other
        // type would throw ClassCastException.
        firstUser.forEach((key, value) -> editor.putString(key, (String) value));
        // commit writes synchronously, so the restored session is in place before the SDK is reset
        // and reads it.
        editor.commit();
        resetSdk();
        GetSocial.getInstance(activity);
        List<Integer> heard = new ArrayList<>();
        // The listener is set before signIn, so the count read at sign-in is its first event.
        GetSocial.getInstance().setOnUnreadNotificationsCountChangedListener(heard::add);
        signIn();
        // Exactly one event, 3, meaning one unread notification for each of the second user's
        // acts.
        await(10, () -> heard.equals(List.of(3)));

        NotificationsViewBuilder.construct().show();
        settle(() -> rows().size() == 3);
        List<String> texts = new ArrayList<>();
        for (Notification row : rows()) {
            texts.add(((MultiTextView) row.findViewById(Notification.CONTENT_ID)).getText());
        }
        // The rows run newest first, the reverse of the order the acts were sent. The display name
        // is directly followed by the text, with no space between.
        assertEquals(List.of(name + "is following you. You're popular!", name + "liked your activity. Nice!",
                name + "commented on your activity. Reply to them..."), texts);

        // A tap on the comment's row marks it read and opens the activity's comments.
        List<Notification> rows = rows();
        // Row 2 is the comment, the oldest notification.
        rows.get(2).performClick();
        // Waits for the count to drop from 3 to 2 and for the comment's text to show.
        settle(() -> heard.equals(List.of(3, 2)) && shown("nice one"));
        assertEquals(2, UnreadNotificationsCountMonitor.getInstance().getNumber());
        assertEquals(List.of("follow unread", "like unread", "comment read"), backend.notifications(me));
        // A read row's background differs from an unread row's, while the two unread rows share
        // one background.
        assertNotEquals(background(rows.get(0)), background(rows.get(2)));
        assertEquals(background(rows.get(0)), background(rows.get(1)));
    }

    @Test
    public void beforeInitTheScreenDoesNotOpenAndWithoutNotificationsThePlaceholderShows() {
        // onResume without init: showing the screen must open nothing.
        GetSocial.getInstance().onResume(activity);
        NotificationsViewBuilder.construct().show();
        idle(500);
        assertNull(GetSocial.getController().getCurrentContentView());

        assertNull(init(APP_ID));
        NotificationsViewBuilder.construct().show();
        settle(() -> shown("No notifications?"));
        assertTrue(rows().isEmpty());
    }

    private static int background(View row) {
        // Assumes the row's background is a ColorDrawable. Any other drawable would throw
        // ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private List<Notification> rows() {
        // Keeps only the Notification views, in the order views() gives them.
        List<Notification> rows = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof Notification) {
                rows.add((Notification) view);
            }
        }
        return rows;
    }

}
