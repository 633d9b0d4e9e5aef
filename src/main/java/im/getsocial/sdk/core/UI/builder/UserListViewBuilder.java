package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * A view builder to display the list of users the current user follows so that one of them can be chosen.
 * When a user is selected, the given observer is notified. The list can also show an invite button.
 */
public class UserListViewBuilder extends ViewBuilder {
    /**
     * Action names sent to the view builder action observer. A selection sends the serialised
     * user, and a cancel sends an empty string.
     */
    private static final String ACTION_DID_SELECT_USER = "didSelectUser";
    private static final String ACTION_DID_CANCEL_SELECTING_USER = "didCancel";

    /**
     * The invite button is shown unless setShowInviteButton(false) is called before the content
     * view is built.
     */
    private boolean showInviteButton = true;
    private UserListObserver userListObserver;

    /**
     * Creates builder instance to construct User List view.
     *
     * @param userListObserver listener to handle User Selection and Cancel actions
     * @return builder instance to be used to construct the view
     */
    public static UserListViewBuilder construct(UserListObserver userListObserver) {
        final UserListViewBuilder userListViewBuilder = new UserListViewBuilder();
        userListViewBuilder.userListObserver = userListObserver;
        return userListViewBuilder;
    }

    protected UserListViewBuilder() {
    }

    /**
     * Sets title for User List view.
     * In case, no title was set, default one will be used
     *
     * @param title text to be used as title of User List view
     * @return same builder instance to have chain of calls
     */
    public UserListViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected boolean needsAuthenticatedUser() {
        // Requires an authenticated user because the list is built from the session user's guid.
        return true;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final CoreEntityList coreEntityList = new CoreEntityList(context);
        coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        // The list shows the users the session user follows.
        coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        coreEntityList.setShowInviteButton(showInviteButton);

        // An empty title counts as unset here, while the other builders apply any non-null title.
        if (getTitle() != null && !getTitle().isEmpty()) {
            coreEntityList.setTitle(getTitle());
        }

        coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(CoreEntity coreEntity) {
                // The cast relies on every entity in this list being an InternalUser. Any other
                // type throws ClassCastException.
                InternalUser internalUser = (InternalUser) coreEntity;
                User user = new User(internalUser);

                // Both observers are notified, the direct observer first. Either may be null.
                if (userListObserver != null) {
                    userListObserver.onUserSelected(user);
                }

                if (getViewBuilderActionObserver() != null) {
                    getViewBuilderActionObserver().onAction(ACTION_DID_SELECT_USER, user.serialize());
                }
            }

            @Override
            public void onCancel() {
                if (userListObserver != null) {
                    userListObserver.onCancel();
                }

                if (getViewBuilderActionObserver() != null) {
                    getViewBuilderActionObserver().onAction(ACTION_DID_CANCEL_SELECTING_USER, "");
                }
            }
        });

        // A registered listener decides through its finalizer whether the list is delivered or
        // replaced by null.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            final GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            actionPerformListener.onActionPerform(GetSocial.GetSocialAction.ActionOpenFriendsList, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(coreEntityList);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(coreEntityList);
        }
    }

    /**
     * Sets the boolean for visibility of Invite action button
     *
     * @param showInviteButton true/false Will show/hide button
     */
    public void setShowInviteButton(boolean showInviteButton) {
        // The value is only read when the content view is built, so later changes do not affect an
        // already created list. The method returns void and cannot be chained.
        this.showInviteButton = showInviteButton;
    }


    /**
     * A wrapper for listener to handle User List actions
     */
    public interface UserListObserver {
        /**
         * Performed on User selection
         *
         * @param user user, which was selected from User List
         */
        void onUserSelected(User user);

        /**
         * Performed on User List cancelling
         */
        void onCancel();
    }
}
