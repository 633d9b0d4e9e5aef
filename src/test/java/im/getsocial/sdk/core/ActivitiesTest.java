/*
 * Robolectric tests drive the activity feed UI end to end against the test backend. Each test
 * signs in to a newly named app, opens the feed through ActivitiesViewBuilder, acts on views it
 * finds by text, hint or content description, and then checks both the screen and what the backend
 * stored. Private helpers turn postActivity into a blocking call, keep only the current app's
 * stored activities, and collect views from the top page. The app field set by signInToNewApp is
 * read by stored(), so signInToNewApp must run before any stored() check.
 */
package im.getsocial.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed screen and the window it opens in.
 */
public class ActivitiesTest extends UiTestCase {

    /**
     * Unique app id for the running test, set by signInToNewApp and used by stored() to drop other
     * apps' activities; it is null until a test signs in.
     */
    private String app;

    /** Each test signs in to an app of its own, whose feeds start empty. */
    private void signInToNewApp() {
        // System.nanoTime keeps the id distinct between tests, so activities left over from
        // earlier tests never show in this test's feed.
        app = "feed-" + System.nanoTime();
        backend.addApp(app, "Feed App");
        GetSocial.getInstance().onResume(activity);
        // init returns null on success, so any returned value fails the sign-in here.
        assertNull(init(app));
    }

    @Test
    public void feedOpensClosesAndIsRestored() {
        // Records the listener callbacks in order, so the test can check that each show, restore
        // and close fires exactly one callback.
        final List<String> states = new ArrayList<>();
        GetSocial.getInstance().setOnLayerStateChangeListener(new GetSocial.OnLayerStateChangeListener() {
            @Override
            public void onOpen() {
                states.add("open");
            }

            @Override
            public void onClose() {
                states.add("close");
            }
        });
        signInToNewApp();
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("No activities"));
        // Only the first show has happened so far, so exactly one open is expected.
        assertEquals("[open]", states.toString());

        // closeView(true) keeps the view for restoreView; this close and the restore add close and
        // open to the list.
        GetSocial.getInstance().closeView(true);
        settle(() -> !shown("No activities"));
        GetSocial.getInstance().restoreView();
        settle(() -> shown("No activities"));

        // The header's close button is the second close, so the list ends with two open/close
        // pairs.
        header("Close Button").performClick();
        settle(() -> !shown("No activities"));
        assertEquals("[open, close, open, close]", states.toString());

        // Nothing was saved this time: restoring shows nothing.
        GetSocial.getInstance().restoreView();
        // A fixed wait is used instead of settle, because the expected outcome is that nothing
        // appears.
        idle(500);
        assertFalse(shown("No activities"));
    }

    @Test
    public void replacingTheContentPausesDetachesAndDestroysTheOldPage() {
        // No sign-in is needed here: the test only drives the controller with hand-made
        // ContentViews.
        GetSocial.getInstance().onResume(activity);
        final List<String> calls = new ArrayList<>();
        // The overrides record the lifecycle calls that the controller makes on the page being
        // replaced.
        ContentView old = new ContentView(activity) {
            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }
        };
        GetSocial.getController().showContentView(old);
        // Lets the first page get attached before it is replaced.
        idle(100);
        ContentView next = new ContentView(activity) { };
        GetSocial.getController().replaceContent(next);
        // replaceContent must pause before it destroys, must leave the old page with a null
        // screen, and must make the new page current.
        assertEquals("[pause, destroy]", calls.toString());
        assertNull(old.getScreen());
        assertSame(next, GetSocial.getController().getCurrentContentView());
    }

    @Test
    public void postsFromTheScreenAndPostActivityComeFirstInTheFeed() throws Exception {
        signInToNewApp();
        // Two posts are made through postActivity before the feed opens; the newer one, with the
        // image, must show above the plain one.
        post("from the app", null, null, null);
        post("from the app with an image", image(), null, null);

        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("from the app"));
        assertOrder("from the app with an image", "from the app");

        // Posts typed on the screen also land above the ones made earlier.
        type("hello");
        settle(() -> shown("hello"));

        // The attach button asks the system for an image; the chosen one goes with the post.
        described("Attach image").performClick();
        // Lets the click start the image request that is answered below.
        idle(100);
        File file = new File(activity.getCacheDir(), "chosen.png");
        Files.write(file.toPath(), image());
        // Answers the pending request with RESULT_OK and a file URI, as the system picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Waits until the chosen image shows in the post box before typing the text that goes with
        // it.
        settle(() -> described("Chosen image") != null);
        type("with a picture");
        settle(() -> shown("with a picture"));
        // All four posts, newest first: the two typed on screen, then the two from postActivity.
        assertOrder("with a picture", "hello", "from the app with an image", "from the app");

        // stored() keeps the backend's order, oldest first, so index 1 is the image sent through
        // postActivity and index 3 is the one attached on screen; both were replaced by a URL
        // under the backend's images path.
        List<JsonObject> stored = stored();
        assertTrue(stored.get(3).get("image").getAsString().startsWith(backend.getApiUrl() + "images/"));
        assertTrue(stored.get(1).get("image").getAsString().startsWith(backend.getApiUrl() + "images/"));
        // Both images come back over HTTP into the rows.
        settle(() -> images().size() == 2 && images().stream().allMatch(view -> view.getDrawable() != null));
    }

    @Test
    public void aGroupFeedShowsItsOwnPostsWithTheirTags() {
        signInToNewApp();
        // A group id and tags scope the feed to that target, and posts made from it carry both.
        ActivitiesViewBuilder.construct("tournament", new String[]{"cup", "final"}).show();
        settle(() -> shown("No activities"));
        type("group news");
        settle(() -> shown("group news"));
        // The group post is the only activity this app has, so it is at index 0.
        JsonObject stored = stored().get(0);
        assertEquals("tournament", stored.get("target").getAsString());
        assertEquals("[\"cup\",\"final\"]", stored.get("tags").toString());

        // closeView(false) does not keep the view; the plain feed opened next is empty, which
        // shows that group posts stay out of the global feed.
        GetSocial.getInstance().closeView(false);
        settle(() -> !shown("group news"));
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("No activities"));
    }

    @Test
    public void aContentListenerReturningNullRejectsThePost() {
        signInToNewApp();
        final List<String> seen = new ArrayList<>();
        // Returning null from this listener vetoes the content; the listener receives type code 1
        // together with the post text.
        GetSocial.getInstance().setOnUserGeneratedContentListener(new GetSocial.OnUserGeneratedContentListener() {
            @Override
            public String onUserGeneratedContent(int contentType, String content) {
                seen.add(contentType + ":" + content);
                return null;
            }
        });
        // post returns the failure message, so a non-null result means the post was refused;
        // nothing is stored for this app.
        assertNotNull(post("rude words", null, null, null));
        assertEquals("[1:rude words]", seen.toString());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void likeAndUnlike() {
        signInToNewApp();
        post("like me", null, null, null);
        ActivitiesViewBuilder.construct().show();
        // Waits for the new post's row to show its zero like count.
        settle(() -> shown("0 Likes"));

        described("Like").performClick();
        // Waits for both the singular label and a stored count of 1.
        settle(() -> shown("1 Like") && stored().get(0).get("likes").getAsInt() == 1);
        // The Like button's selected state tracks whether the current user has liked the post.
        assertTrue(described("Like").isSelected());

        described("Like").performClick();
        settle(() -> shown("0 Likes") && stored().get(0).get("likes").getAsInt() == 0);
        assertFalse(described("Like").isSelected());
    }

    @Test
    public void theActionGateCanRefuseTheLike() {
        signInToNewApp();
        post("no likes here", null, null, null);
        final List<GetSocial.GetSocialAction> actions = new ArrayList<>();
        GetSocial.getInstance().setOnActionPerformListener(new GetSocial.OnActionPerformListener() {
            @Override
            public void onActionPerform(final GetSocial.GetSocialAction action, final ActionFinalizer finalizer) {
                actions.add(action);
                // Decided off the main thread; the SDK goes on on the main thread.
                new Thread(() -> finalizer.finalize(action == GetSocial.GetSocialAction.ActionOpenActivities)).start();
            }
        });
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("0 Likes"));

        described("Like").performClick();
        // A fixed wait is used because a refused like leaves nothing new on screen to wait for.
        idle(500);
        // The gate sees the feed opening and then the like; only the opening is allowed, so the
        // like count stays at zero on screen and in the backend.
        assertEquals("[ActionOpenActivities, ActionLikeActivity]", actions.toString());
        assertTrue(shown("0 Likes"));
        assertEquals(0, stored().get(0).get("likes").getAsInt());
    }

    @Test
    public void commentsOpenFromTheCountAndTakeANewComment() {
        signInToNewApp();
        post("discuss this", null, null, null);
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("0 Comments"));

        // Clicking the comment count opens the comments page, which has its own input field.
        text("0 Comments").performClick();
        settle(() -> hint("Leave a comment") != null);
        hint("Leave a comment").setText("first!");
        described(null, "Post").performClick();
        settle(() -> shown("first!"));
        // A comment is stored as an activity whose target is the parent's guid, so the second
        // stored item points at the first.
        assertEquals(stored().get(0).get("guid"), stored().get(1).get("target"));

        // Going back shows the parent row with the singular count, and the comment input is gone.
        header("Navigation Button").performClick();
        settle(() -> shown("1 Comment") && hint("Leave a comment") == null);
    }

    @Test
    public void theActionButtonAndTheAvatarReachTheirListeners() {
        signInToNewApp();
        // With button text and an action given, the row shows a "Play now" button, and clicking it
        // passes the action string to the listener.
        post("a new level", null, "Play now", "open-level-3");
        final AtomicReference<String> action = new AtomicReference<>();
        final AtomicReference<String> avatar = new AtomicReference<>();
        GetSocial.getInstance().setOnActivityActionClickListener(new GetSocial.OnActivityActionClickListener() {
            @Override
            public void onActivityActionClick(String clicked) {
                action.set(clicked);
            }
        });
        GetSocial.getInstance().setOnUserAvatarClickHandler(new GetSocial.OnUserAvatarClickHandler() {
            @Override
            public boolean onUserAvatarClick(User user, int clickSource) {
                avatar.set(user.getGuid());
                return true;
            }
        });
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("Play now"));

        text("Play now").performClick();
        assertEquals("open-level-3", action.get());
        String me = GetSocial.getInstance().getCurrentUser().getGuid();
        // The avatar is looked up through described() using the current user's display name.
        described(GetSocial.getInstance().getCurrentUser().getDisplayName()).performClick();
        assertEquals(me, avatar.get());
    }

    @Test
    public void scrollingToTheEndReadsTheOlderPage() {
        signInToNewApp();
        // Sixteen posts are more than the first page shows: post 0 stays hidden until the older
        // page loads.
        for (int i = 0; i < 16; i++) {
            post("post " + i, null, null, null);
        }
        ActivitiesViewBuilder.construct().show();
        settle(() -> shown("post 15") && shown("Pull up to load more"));
        assertFalse(shown("post 0"));

        View scrollView = text("post 15");
        // Walks up the parents from a row to the enclosing ScrollView.
        while (!(scrollView instanceof ScrollView)) {
            scrollView = (View) scrollView.getParent();
        }
        // Scrolling by the child's full height reaches the end, which loads the older page; the
        // footer hint goes away once all sixteen posts are shown.
        scrollView.scrollTo(0, ((ScrollView) scrollView).getChildAt(0).getHeight());
        settle(() -> shown("post 0") && !shown("Pull up to load more"));
        // Exactly sixteen rows are counted, so loading the older page added no duplicates.
        assertEquals(16, texts().stream().filter(text -> text.startsWith("post ")).count());
    }

    /** postActivity; returns null on success, else the failure. */
    private String post(String text, byte[] image, String buttonText, String action) {
        // Stays null until a callback fires; success stores an empty string so it can be told
        // apart from a failure message.
        final AtomicReference<String> outcome = new AtomicReference<>();
        GetSocial.getInstance().postActivity(text, image, buttonText, action, null, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                outcome.set("");
            }

            @Override
            public void onFailure(String errorMessage) {
                outcome.set(errorMessage);
            }
        });
        // Waits until either callback has set the outcome.
        await(10, () -> outcome.get() != null);
        // Turns the empty success marker back into null; a failure with an empty message would
        // therefore also read as success.
        return outcome.get().isEmpty() ? null : outcome.get();
    }

    private byte[] image() throws Exception {
        // Reads the bundled default avatar asset as image bytes; try-with-resources closes the
        // stream.
        try (InputStream in = activity.getAssets().open("avatar-default.png")) {
            return Utilities.readStream(in);
        }
    }

    /** Types into the feed's post box and posts. */
    private void type(String text) {
        hint("What's up?").setText(text);
        described(null, "Post").performClick();
    }

    private List<JsonObject> stored() {
        List<JsonObject> stored = backend.activities();
        // The backend keeps activities from every test, so other apps' activities are dropped.
        stored.removeIf(activity -> !activity.get("app").getAsString().equals(app));
        return stored;
    }

    private EditText hint(String hint) {
        for (View view : views()) {
            // String.valueOf turns a missing hint into "null", so fields without a hint don't
            // match.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        // Returns null when no field has that hint; settle conditions use this to notice that the
        // comments page has closed.
        return null;
    }

    /** The texts on the top page, top first. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views()) {
            // EditText extends TextView, so edit fields are excluded to keep typed input out of
            // the list.
            if (view instanceof TextView && !(view instanceof EditText)) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private void assertOrder(String... texts) {
        for (int i = 1; i < texts.length; i++) {
            // indexOf returns -1 for a missing text, so a missing earlier text still passes while
            // a missing later one fails; texts() is read again for each side.
            assertTrue(texts[i - 1] + " before " + texts[i], texts().indexOf(texts[i - 1]) < texts().indexOf(texts[i]));
        }
    }

    private List<ImageView> images() {
        List<ImageView> images = new ArrayList<>();
        for (View view : views()) {
            // Activity images are found by their content description; the cast assumes that every
            // match is an ImageView.
            if ("Activity image".equals(String.valueOf(view.getContentDescription()))) {
                images.add((ImageView) view);
            }
        }
        return images;
    }
}
