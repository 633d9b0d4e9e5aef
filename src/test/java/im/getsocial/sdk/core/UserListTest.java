/*
 * Drives the user list screen against the shared backend. Users are added to the backend and
 * followed with ToggleFollow, and the list is opened through UserListViewBuilder or from a
 * serialized builder. Rows and buttons are clicked through UiTestCase's finders. The tests check
 * what the observer records in heard, and what the backend reports after follow changes.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.builder.UserListViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The following list: choosing and cancelling, following and unfollowing, likers and followers.
 */
public class UserListTest extends UiTestCase {

    /**
     * Filled by the observer with chosen guids and "cancel", and in some tests also by action or
     * invite callbacks, so one list shows the order of everything heard.
     */
    private final List<String> heard = new ArrayList<>();
    private final UserListViewBuilder.UserListObserver observer = new UserListViewBuilder.UserListObserver() {
        @Override
        public void onUserSelected(User user) {
            heard.add(user.getGuid());
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    };

    /** Signs in and follows two new users through ToggleFollow; returns their guids. */
    private String[] followTwo() {
        signIn();
        // Each guid comes from the backend. ToggleFollow on a user not yet followed follows that
        // user, as the "Unfollow" buttons below confirm.
        String[] guids = {backend.addUser("Bea", "facebook", "fb-bea"), backend.addUser("Cal", "facebook", "fb-cal")};
        for (String guid : guids) {
            ToggleFollow toggleFollow = new ToggleFollow();
            toggleFollow.entity = guid;
            assertTrue(OperationsTest.send(toggleFollow));
        }
        return guids;
    }

    @Test
    public void followedUsersAreListedAndOneIsChosen() {
        String bea = followTwo()[0];
        UserListViewBuilder builder = UserListViewBuilder.construct(observer).setTitle("Pick a friend");
        builder.setShowInviteButton(false);
        builder.show();
        // Each followed user's row has a button described as "Unfollow" followed by the user's
        // name.
        settle(() -> shown("Bea") && shown("Cal") && described("Unfollow Bea") != null);
        // The invite button was turned off on the builder, so it is absent.
        assertFalse(shown("Invite friends"));

        // Picking a row closes the window and reports that user's guid exactly once.
        described("Bea").performClick();
        settle(() -> GetSocial.getController().getCurrentContentView() == null);
        assertEquals("[" + bea + "]", heard.toString());
    }

    @Test
    public void unfollowedUsersLeaveTheListAndFollowersListTheReader() {
        String bea = followTwo()[0];
        // A list opened from a JSON builder reports named actions to this lambda, not to a
        // UserListObserver.
        ViewBuilder.deserializeAndShow("{\"viewBuilder\":\"userList\"}", (action, data) -> heard.add(action));
        settle(() -> described("Unfollow Cal") != null);
        // After unfollowing, the button's description changes to "Follow" followed by the name.
        described("Unfollow Cal").performClick();
        settle(() -> described("Follow Cal") != null);

        // Closing this list reports didCancel to the action lambda.
        header("Close Button").performClick();
        settle(() -> heard.contains("didCancel"));
        UserListViewBuilder.construct(observer).show();
        settle(() -> shown("Bea"));
        // A newly opened list no longer contains the unfollowed user.
        assertFalse(shown("Cal"));
        header("Close Button").performClick();
        // Closing a list built with an observer reports onCancel to it instead.
        settle(() -> heard.contains("cancel"));

        GetCoreEntityList followers = new GetCoreEntityList();
        followers.list = GetCoreEntityList.EntityListType.FOLLOWERS;
        followers.guid = bea;
        assertTrue(OperationsTest.send(followers));
        // The first followed user's only follower is the reader. The reader follows exactly one
        // user after the unfollow.
        InternalUser me = (InternalUser) followers.coreEntities.get(0);
        assertEquals(1, followers.coreEntities.size());
        assertEquals(GetSocial.getInstance().getCurrentUser().getGuid(), me.getGuid());
        assertFalse(me.getRelationshipStatus().isFollowed());
        assertEquals(1, me.getRelationshipsSummary().getNumberOfUsersFollowed());
    }

    @Test
    public void theLikesCountOpensTheLikers() {
        // A fresh app key gives a feed that holds only this test's activity.
        String app = "likes-" + System.nanoTime();
        backend.addApp(app, "Likes App");
        GetSocial.getInstance().onResume(activity);
        assertNull(init(app));
        String bea = backend.addUser("Bea", "facebook", "fb-bea");
        String liked = backend.addActivity(app, bea, "liked twice");
        backend.like(liked, bea);
        backend.like(liked, backend.addUser("Cal", "facebook", "fb-cal"));

        ActivitiesViewBuilder.construct().show();
        // Two likes show as "2 Likes". Clicking opens the likers list, which offers a follow
        // button for the poster, whom the reader does not follow.
        settle(() -> shown("2 Likes"));
        text("2 Likes").performClick();
        settle(() -> shown("Cal") && described("Follow Bea") != null);
    }

    @Test
    public void theListWaitsForInitAndOffersInvitesWhenEmpty() {
        GetSocial.getInstance().onResume(activity);
        UserListViewBuilder.construct(observer).show();
        signIn();
        idle(300);
        // The list was requested before init, and 300 ms after sign-in no window has opened.
        assertNull(GetSocial.getController().getCurrentContentView());

        GetSocial.getInstance().setOnInviteButtonClickListener(() -> heard.add("invite"));
        UserListViewBuilder.construct(observer).show();
        // The empty state of the list is shown, along with its invite button.
        settle(() -> shown("Connect with friends"));
        // The click calls the listener at once; the SmartInvite page opens afterwards.
        text("Invite friends").performClick();
        assertEquals("[invite]", heard.toString());
        settle(() -> GetSocial.getController().getCurrentContentView() instanceof SmartInvite);
    }
}
