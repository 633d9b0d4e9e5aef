package im.getsocial.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.Notification;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.operations.ToggleLike;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notifications screen and the unread count, with notifications a second user's acts make.
 */
public class NotificationsTest extends SdkTestCase {

    @After
    public void closeWindow() {
        GetSocial.getInstance().closeView(false);
        idle(400);
    }

    @Test
    public void anotherUsersCommentLikeAndFollowShowNewestFirstAndATapMarksOneRead() throws Exception {
        signIn();
        String me = GetSocial.getInstance().getCurrentUser().getGuid();
        AtomicReference<String> posted = new AtomicReference<>();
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
        String news = backend.activities().stream().filter(a -> a.get("text").getAsString().equals("news of " + me))
                .findFirst().get().get("guid").getAsString();
        SharedPreferences session = activity.getSharedPreferences("Session", Context.MODE_PRIVATE);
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
        await(15, () -> "".equals(reset.get()));
        String name = GetSocial.getInstance().getCurrentUser().getDisplayName();
        Discuss comment = new Discuss();
        comment.comment = "nice one";
        comment.target = news;
        ToggleLike like = new ToggleLike();
        like.id = news;
        ToggleFollow follow = new ToggleFollow();
        follow.entity = me;
        for (Operation operation : new Operation[]{comment, like, follow}) {
            run(operation);
        }

        // The first user comes back, as at the next start of the app.
        SharedPreferences.Editor editor = session.edit().clear();
        firstUser.forEach((key, value) -> editor.putString(key, (String) value));
        editor.commit();
        resetSdk();
        GetSocial.getInstance(activity);
        List<Integer> heard = new ArrayList<>();
        GetSocial.getInstance().setOnUnreadNotificationsCountChangedListener(heard::add);
        signIn();
        await(10, () -> heard.equals(List.of(3)));

        NotificationsViewBuilder.construct().show();
        settle(() -> rows().size() == 3);
        List<String> texts = new ArrayList<>();
        for (Notification row : rows()) {
            texts.add(((MultiTextView) row.findViewById(Notification.CONTENT_ID)).getText());
        }
        assertEquals(List.of(name + "is following you. You're popular!", name + "liked your activity. Nice!",
                name + "commented on your activity. Reply to them..."), texts);

        // A tap on the comment's row marks it read and opens the activity's comments.
        List<Notification> rows = rows();
        rows.get(2).performClick();
        settle(() -> heard.equals(List.of(3, 2)) && shown("nice one"));
        assertEquals(2, UnreadNotificationsCountMonitor.getInstance().getNumber());
        assertEquals(List.of("follow unread", "like unread", "comment read"), backend.notifications(me));
        assertNotEquals(background(rows.get(0)), background(rows.get(2)));
        assertEquals(background(rows.get(0)), background(rows.get(1)));
    }

    @Test
    public void beforeInitTheScreenDoesNotOpenAndWithoutNotificationsThePlaceholderShows() {
        GetSocial.getInstance().onResume(activity);
        NotificationsViewBuilder.construct().show();
        idle(500);
        assertNull(GetSocial.getController().getCurrentContentView());

        assertNull(init(APP_ID));
        NotificationsViewBuilder.construct().show();
        settle(() -> shown("No notifications?"));
        assertTrue(rows().isEmpty());
    }

    private static void run(Operation operation) {
        AtomicReference<Boolean> succeeded = new AtomicReference<>();
        operation.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                succeeded.set(true);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                succeeded.set(false);
            }
        });
        OperationHandler.getInstance().execute(operation);
        await(10, () -> succeeded.get() != null);
        assertTrue(succeeded.get());
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(30);
        }
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The shown views of the window's top page. */
    private static List<View> views() {
        List<View> views = new ArrayList<>();
        if (GetSocial.getController().getCurrentContentView() != null) {
            collect(GetSocial.getController().getCurrentContentView(), views);
        }
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.isShown()) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static List<Notification> rows() {
        List<Notification> rows = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof Notification) {
                rows.add((Notification) view);
            }
        }
        return rows;
    }

    private static boolean shown(String text) {
        return views().stream().anyMatch(view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }
}
