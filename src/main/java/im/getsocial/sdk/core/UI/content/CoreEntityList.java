/*
 * Shows a paged list of users or likers, where each row can open or choose the user and follow or
 * unfollow them on the spot. load fetches pages by numeric offset through GetCoreEntityList and
 * adds an EntityRow for each entity. Every row watches the entity's RelationshipStatus, so a
 * follow change redraws the button. The fields loaded, loading, count and selected are shared
 * between load, the lifecycle callbacks and choose. setGuid and setListType must be called before
 * the list is shown, because onResume reads the first page with whatever they hold.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.ToggleFollow;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import static im.getsocial.sdk.core.UI.content.Activities.button;
import static im.getsocial.sdk.core.UI.content.Activities.configuration;
import static im.getsocial.sdk.core.UI.content.Activities.divider;
import static im.getsocial.sdk.core.UI.content.Activities.strings;
import static im.getsocial.sdk.core.UI.content.Activities.text;
import static im.getsocial.sdk.core.UI.content.Activities.vertical;

/**
 * A list of users, 20 a page: those a user follows, a user's followers or an activity's likers.
 * Each row shows the avatar, name and presence and a follow or unfollow button. With a listener
 * set, a tap on a row chooses that user and closes the list, and leaving without choosing cancels;
 * without one, the tap goes to the app's avatar click handler.
 */
public class CoreEntityList extends ListPage {

    /**
     * The request carries no page size. A reply holding exactly this many entries shows "more"; a
     * shorter reply is taken as the end of the list.
     */
    private static final int PAGE = 20;

    /**
     * The button stays hidden until setShowInviteButton(true). It is added as a static view, so it
     * does not scroll with the rows.
     */
    private final AssetButton invite;
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    private OnCoreEntitySelectedListener listener;
    /**
     * This is the offset for the next page. It counts every entry in each reply, null ones too, so
     * offsets keep pace with the server's list. For example, a reply of 20 entries with 2 nulls
     * gives 18 rows, but count becomes 20 and loadMore asks for offset 20.
     */
    private int count;
    /**
     * Set only when a read succeeds. Until then, every onResume tries the first page again.
     */
    private boolean loaded;
    /**
     * Blocks only later-page reads. A first-page read always goes ahead, even while another read
     * is pending.
     */
    private boolean loading;
    /**
     * Set by choose before the listener hears of the choice, so onDestroy does not also report a
     * cancel.
     */
    private boolean selected;

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity coreEntity);

        void onCancel();
    }

    public CoreEntityList(Context context) {
        super(context, strings().NoFriendsPlaceholderTitle, strings().NoFriendsPlaceholderMessage);
        invite = button(context, "action-button", strings().InviteFriends);
        invite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app hook is told first, then the invite page opens with no subject, text,
                // image or referral data, and with FriendList as its source.
                GetSocial.getInstance().onInviteButtonClickIntent();
                next(new SmartInvite(getContext(), null, null, null, null, PluginUtils.Source.FriendList));
            }
        });
        LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, configuration().getDimension("action-button.height"));
        inviteParams.setMargins(scale(8), scale(8), scale(8), scale(8));
        invite.setLayoutParams(inviteParams);
        invite.setVisibility(GONE);
        addStaticView(invite);
    }

    @Override
    void loadMore() {
        // count gives the offset. Because count never grows on failure, retrying through "more"
        // asks for the same page again.
        load(count);
    }

    /**
     * The user whose followed users or followers are listed, or the activity whose likers are.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Sets the list and its default title; with reload, reads its first page now rather than when
     * the list is shown.
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean reload) {
        this.listType = listType;
        // For LIKERS the title is left as it is, so the caller must set one.
        if (listType != GetCoreEntityList.EntityListType.LIKERS) {
            setTitle(listType == GetCoreEntityList.EntityListType.FOLLOWING ? strings().FollowingTitle : strings().FollowersTitle);
        }
        // Without reload, rows that are already loaded stay. onResume reads again only while
        // nothing has loaded yet.
        if (reload) {
            load(0);
        }
    }

    public void setShowInviteButton(boolean showInviteButton) {
        invite.setVisibility(showInviteButton ? VISIBLE : GONE);
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        // If an earlier read failed, loaded is still false, so coming back to the page retries it.
        if (!loaded) {
            load(0);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving the page without a choice tells the listener it was cancelled. Without a
        // listener, nothing is reported.
        if (listener != null && !selected) {
            listener.onCancel();
        }
    }

    /**
     * Reads the page at the offset; the first page into a cleared list.
     */
    private void load(final int offset) {
        // A later page asked for while a read is pending is dropped. This matters because
        // scrolling at the bottom can call loadMore many times.
        if (loading && offset > 0) {
            return;
        }
        loading = true;
        // Only the first page shows the loading state. Later pages load behind the rows already
        // shown.
        setLoading(offset == 0);
        final GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.list = listType;
        getCoreEntityList.guid = guid;
        getCoreEntityList.offset = offset;
        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                loaded = true;
                setLoading(false);
                // The old rows are cleared when the reply arrives, not when the request is sent,
                // so they stay visible until the new first page replaces them.
                if (offset == 0) {
                    rows.removeAllViews();
                    count = 0;
                }
                for (CoreEntity entity : getCoreEntityList.coreEntities) {
                    if (entity != null) {
                        rows.addView(new EntityRow(getContext(), entity));
                    }
                    count++;
                }
                // The placeholder appears only when no row exists after the reply, including when
                // every entity was null.
                placeholder.setVisibility(rows.getChildCount() == 0 ? VISIBLE : GONE);
                more.setVisibility(getCoreEntityList.coreEntities.size() == PAGE ? VISIBLE : GONE);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // loaded and count stay as they were, so onResume or "more" can retry the same
                // read.
                loading = false;
                setLoading(false);
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });
        operationHandler.sendOperation(getCoreEntityList);
    }

    /**
     * With a listener, the tap chooses the entity and closes the page. Without one, it only
     * forwards InternalUser entities to the app hook; other entity types do nothing.
     */
    private void choose(CoreEntity entity) {
        if (listener != null) {
            selected = true;
            listener.onCoreEntitySelected(entity);
            // selected was set before this call, so closing the page does not also send onCancel.
            previous();
        } else if (entity instanceof InternalUser) {
            GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) entity);
        }
    }

    /**
     * One user: avatar, name and presence, and unless it is the current user, a button that
     * follows or unfollows it at once and goes back if the server refuses.
     */
    private class EntityRow extends LinearLayout {

        private final AssetButton follow;
        /**
         * This is the entity's own status object. The row changes it when following or unfollowing
         * and redraws whenever it changes.
         */
        private final RelationshipStatus status;
        private final String name;
        /**
         * Registered on status only for rows that have a follow button. Any change to status, from
         * this row or elsewhere, reruns update.
         */
        private final ResourceChangedObserver observer = new ResourceChangedObserver(true) {
            @Override
            protected void onResourceChanged() {
                update();
            }
        };

        EntityRow(final Context context, final CoreEntity entity) {
            super(context);
            setOrientation(VERTICAL);
            status = entity.getRelationshipStatus();
            name = entity.getDisplayName();

            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setContentDescription(name);
            line.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(entity);
                }
            });
            AvatarView avatar = new AvatarView(context);
            avatar.setBitmap(configuration().getBitmap("avatar.default-image"));
            int side = scale(36);
            LayoutParams avatarParams = new LayoutParams(side, side);
            avatarParams.setMargins(scale(8), scale(8), scale(8), scale(8));
            line.addView(avatar, avatarParams);
            Activities.loadImage(avatar, entity.getAvatarUrl(), side, side);

            LinearLayout nameAndPresence = vertical(context);
            nameAndPresence.addView(text(context, name, "entity-name.text-style"));
            if (entity instanceof InternalUser) {
                InternalUser.PresenceType presence = ((InternalUser) entity).getPresence();
                // A user with no presence is shown as offline.
                nameAndPresence.addView(text(context, InternalUser.Presence.getPresenceText(presence != null ? presence : InternalUser.PresenceType.OFFLINE), "timestamp.text-style"));
            }
            line.addView(nameAndPresence, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            follow = button(context, "action-button", "");
            // The current user is matched by guid against the session user. With no session, no
            // row counts as the current user.
            boolean me = session.isUserInSession() && entity.getGuid().equals(session.get(Session.Entity.Type.USER).getGuid());
            // Rows with no relationship status, and the row for the current user, get no button.
            // For them, follow is created but never added to the row.
            if (status != null && !me) {
                follow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is read at tap time, so repeated taps alternate correctly even
                        // before earlier replies arrive.
                        final boolean followed = status.isFollowed();
                        ToggleFollow toggleFollow = new ToggleFollow();
                        toggleFollow.entity = entity.getGuid();
                        toggleFollow.isFollowed = followed;
                        toggleFollow.setObserver(new OperationObserver(true) {
                            @Override
                            protected void onSuccess(OperationBase operation) {
                            }

                            @Override
                            protected void onFailure(OperationBase operation) {
                                // The state from before the tap is restored, and the observer then
                                // puts the button back.
                                status.setFollowed(followed);
                                ErrorManager.error(context, ErrorManager.Error.GenericErrorOccurred);
                            }
                        });
                        // The status is flipped before sending, so the button changes at once. For
                        // example, a followed user is sent with isFollowed true and the row shows
                        // Follow straight away.
                        status.setFollowed(!followed);
                        operationHandler.sendOperation(toggleFollow);
                    }
                });
                LayoutParams followParams = new LayoutParams(scale(72), configuration().getDimension("action-button.height"));
                followParams.rightMargin = scale(8);
                line.addView(follow, followParams);
                status.addResourceChangedObserver(observer);
                // Sets the button's first text, because the observer only runs on later changes.
                update();
            }
            addView(line);
            addView(divider(context));
        }

        /**
         * The text, the spoken description (such as "Unfollow" plus the name) and the selected
         * state all follow status.isFollowed.
         */
        private void update() {
            boolean followed = status.isFollowed();
            follow.setText(followed ? strings().UnfollowButton : strings().FollowButton);
            follow.setContentDescription(follow.getText() + " " + name);
            follow.setSelected(followed);
        }
    }
}
