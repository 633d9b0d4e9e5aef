/*
 * Builds the feed page on top of ListPage. It reads pages with GetDiscussions through the
 * operation handler, and their observers rebuild the rows, the placeholder and the more control.
 * Posts made from the post box become a Discuss or an image upload, and a success reloads the
 * first page. Each ActivityRow observes its activity's like and comment resources to keep its
 * counts current. Comments is a separate content view built the same way, and ImagePicker hands a
 * chosen bitmap back to the PostBox that launched it. The static helpers at the end build styled
 * views from the current configuration and strings.
 */
package im.getsocial.sdk.core.UI.content;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.GetComments;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetDiscussions;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.operations.UploadActivityWithImage;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.io.InputStream;

/**
 * The feed of the app, or of one group: a box to post text or text with an image, then the
 * activities, newest first, a page at a time. Each shows its owner, text, image and time, a like
 * button with the count that opens the likers, the comment count that opens its comments, and its
 * action button.
 */
public class Activities extends ListPage {

    /**
     * A reply of exactly this many activities is taken to mean more may follow, so the more
     * control is shown; any fewer hides it.
     */
    private static final int PAGE = 15;

    /**
     * Null means the app's own feed.
     */
    private final String group;
    /**
     * Passed unchanged with every post from this page.
     */
    private final String tags;
    private final PostBox postBox;
    /**
     * Set only by a successful read, so onResume keeps retrying the first page until one succeeds.
     */
    private boolean loaded;
    /**
     * True while a GetDiscussions is in flight; it blocks further loadMore calls but never the
     * first page.
     */
    private boolean loading;
    /**
     * Guid of the last row appended, the oldest shown; it is the cursor for the next page.
     */
    private String lastGuid;

    public Activities(Context context) {
        // App feed, posts without tags.
        this(context, null, null);
    }

    /**
     * Posts go to the group's feed (the app's without a group) and carry the comma-separated
     * tags.
     */
    public Activities(Context context, String group, String tags) {
        // Title and message for the placeholder shown when the feed has no rows.
        super(context, strings().ActivityAllNoActivitiesPlaceholderTitle, strings().ActivityAllNoActivitiesPlaceholderMessage);
        this.group = group;
        this.tags = tags;
        setTitle(strings().ActivityTitle);

        // The feed's box allows an image; its post button calls onPost only with non-blank text or
        // a chosen image.
        postBox = new PostBox(context, strings().ActivityPostPlaceholder, true) {
            @Override
            void onPost(String text, Bitmap image) {
                postActivity(text, image);
            }
        };
        addStaticView(postBox);
    }

    @Override
    void loadMore() {
        // Reads the page older than the last row. With nothing loaded yet lastGuid is null, which
        // reads the first page.
        load(lastGuid);
    }

    @Override
    public void onResume() {
        // Only until the first successful read, so coming back to the page does not refetch it.
        if (!loaded) {
            load(null);
        }
    }

    /**
     * Reads the first page into a cleared list, or the page older than the given activity.
     */
    private void load(final String olderThan) {
        // One page at a time; the first page is always read.
        if (loading && olderThan != null) {
            return;
        }
        // Set before sending, so a loadMore during the request returns early; success and failure
        // both clear it.
        loading = true;
        // The full loading state is shown only for the first page; paging keeps the current rows
        // visible.
        setLoading(olderThan == null);
        final GetDiscussions getDiscussions = new GetDiscussions(olderThan, false, 0, group);
        getDiscussions.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                loaded = true;
                setLoading(false);
                // The first page replaces every row, so a reload after posting shows the new post
                // at the top without duplicates.
                if (olderThan == null) {
                    rows.removeAllViews();
                }
                for (Activity activity : getDiscussions.activities) {
                    rows.addView(new ActivityRow(getContext(), activity));
                    // Rows are appended in the order received, so lastGuid ends on the last one of
                    // the page.
                    lastGuid = activity.getGuid();
                }
                // The placeholder shows only when the list is empty after this page, not just when
                // the page was.
                placeholder.setVisibility(rows.getChildCount() == 0 ? VISIBLE : GONE);
                // For example, 15 activities show the more control and 9 hide it.
                more.setVisibility(getDiscussions.activities.size() == PAGE ? VISIBLE : GONE);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // loaded stays false here, so the next onResume tries again.
                loading = false;
                setLoading(false);
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });
        operationHandler.sendOperation(getDiscussions);
    }

    private void postActivity(String text, Bitmap image) {
        // A visitor without a session user gets the generic error and nothing is sent.
        if (!session.isUserInSession()) {
            ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            return;
        }
        // Without a group the post targets the app entity held in the session.
        final String target = group != null ? group : session.get(Session.Entity.Type.APP).getGuid();
        // Feed posts carry no button text or action.
        final Operation operation = newPost(text, image, target, null, null, tags);
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The box is cleared only on success, then the first page is reloaded to show the
                // new post.
                postBox.clear();
                load(null);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // The indicator set before sending is cleared here; on success, load(null) takes
                // it over instead.
                setLoading(false);
                // Text the content listener refused stays in the box to be changed.
                if (!(operation instanceof Discuss && ((Discuss) operation).contentNotApproved)) {
                    ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                }
            }
        });
        // Shows the loading state for the whole time the post request runs.
        setLoading(true);
        operationHandler.sendOperation(operation);
    }

    /**
     * A post to the target's feed: a Discuss for text alone, an UploadActivityWithImage with an image.
     */
    public static Operation newPost(String text, Bitmap image, String target, String buttonText, String action, String tags) {
        // Text alone becomes a Discuss; any image switches to an upload that carries the same
        // fields.
        if (image == null) {
            Discuss discuss = new Discuss();
            discuss.comment = text;
            discuss.target = target;
            discuss.buttonText = buttonText;
            discuss.action = action;
            discuss.tags = tags;
            return discuss;
        }
        UploadActivityWithImage upload = new UploadActivityWithImage();
        upload.bitmap = image;
        upload.text = text;
        upload.target = target;
        upload.buttonText = buttonText;
        upload.action = action;
        upload.tags = tags;
        return upload;
    }

    /**
     * One activity; its like and comment counts follow the activity's resources.
     */
    private class ActivityRow extends LinearLayout {

        private final Activity activity;
        private final AssetButton like;
        private final TextView likes;
        private final TextView comments;
        /**
         * One observer serves the like status, the like summary and the comment summary; any
         * change re-runs update.
         */
        private final ResourceChangedObserver observer = new ResourceChangedObserver(true) {
            @Override
            protected void onResourceChanged() {
                update();
            }
        };

        ActivityRow(final Context context, final Activity activity) {
            super(context);
            this.activity = activity;
            setOrientation(VERTICAL);
            // Adds the header with avatar, name and time, then the text and image.
            entry(this, activity);

            // The action button appears only when the activity has one, and a click passes the
            // activity's action to GetSocial's click handler.
            if (activity.hasButton()) {
                AssetButton action = button(context, "action-button", activity.getButtonText());
                action.setPadding(scale(12), 0, scale(12), 0);
                action.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetSocial.getInstance().onActivityActionClickIntent(activity.getAction());
                    }
                });
                // Height comes from configuration; width wraps the text plus 12 scaled pixels on
                // each side.
                addView(action, indented(LayoutParams.WRAP_CONTENT, configuration().getDimension("action-button.height")));
            }

            LinearLayout footer = new LinearLayout(context);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            // No text: the like button is only its image, and its selected state, set in update,
            // shows the pressed image.
            like = button(context, "like-button", "");
            like.setContentDescription(strings().ViewLikeLink);
            like.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click changes nothing in this row directly; the row only redraws when an
                    // observed resource reports a change.
                    activity.toggleLike(context, false);
                }
            });
            footer.addView(like, new LayoutParams(configuration().getDimension("like-button.width"), configuration().getDimension("like-button.height")));
            likes = text(context, "", "link.text-style");
            likes.setPadding(scale(6), 0, scale(16), 0);
            likes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The likers list opens only when there is at least one like, with the count
                    // formatted into its title.
                    int number = activity.getLikesSummary().getNumberOfLikes();
                    if (number > 0) {
                        CoreEntityList likers = new CoreEntityList(context);
                        likers.setGuid(activity.getGuid());
                        likers.setListType(GetCoreEntityList.EntityListType.LIKERS, false);
                        likers.setTitle(String.format(strings().LikesTitle, number));
                        next(likers);
                    }
                }
            });
            footer.addView(likes);
            comments = text(context, "", "link.text-style");
            comments.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    next(new Comments(context, activity));
                }
            });
            footer.addView(comments);
            addView(footer, indented(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(divider(context));

            activity.getLikesSummary().addResourceChangedObserver(observer);
            activity.getLikeStatus().addResourceChangedObserver(observer);
            // An activity without a comment summary shows 0 comments and has nothing to observe
            // for them.
            if (activity.getCommentsSummary() != null) {
                activity.getCommentsSummary().addResourceChangedObserver(observer);
            }
            // First fill of the like state and counts, before any change arrives.
            update();
        }

        private void update() {
            like.setSelected(activity.getLikeStatus().isLiked());
            likes.setText(count(activity.getLikesSummary().getNumberOfLikes(), strings().ViewLikeLink, strings().ViewLikesLink));
            int numberOfComments = activity.getCommentsSummary() == null ? 0 : activity.getCommentsSummary().getNumberOfComments();
            comments.setText(count(numberOfComments, strings().ViewCommentLink, strings().ViewCommentsLink));
        }
    }

    /**
     * The comments of one activity, oldest at the top, with a box to post one at the bottom.
     */
    public static class Comments extends ContentView {

        /**
         * A reply of exactly five comments shows the link for earlier ones.
         */
        private static final int PAGE = 5;

        private final Activity activity;
        private final PostBox postBox;
        private final LinearLayout rows;
        private final TextView earlier;
        private boolean loaded;
        /**
         * Guid of the topmost, oldest shown comment; it is the cursor for the earlier link.
         */
        private String oldestGuid;

        public Comments(Context context, Activity activity) {
            super(context);
            this.activity = activity;
            setTitle(strings().CommentsTitle);

            // Hidden until a full page has been read.
            earlier = text(context, strings().CommentsMoreCommentsButton, "link.text-style");
            earlier.setGravity(Gravity.CENTER);
            earlier.setPadding(0, scale(8), 0, scale(8));
            earlier.setVisibility(GONE);
            earlier.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(oldestGuid);
                }
            });
            addScrollingView(earlier);
            rows = vertical(context);
            addScrollingView(rows);

            postBox = new PostBox(context, strings().CommentsPostPlaceholder, false) {
                @Override
                void onPost(String text, Bitmap image) {
                    postComment(text);
                }
            };
            // Below the list, unlike static views added with addStaticView.
            staticContent.addView(postBox);
        }

        @Override
        public void onResume() {
            if (!loaded) {
                load(null);
            }
        }

        /**
         * Reads the newest comments into a cleared list, or those older than the given one.
         */
        private void load(final String olderThan) {
            // Reads this activity's comments, newest page first or the page older than the given
            // guid.
            final GetComments getComments = new GetComments(activity.getGuid(), olderThan, false);
            getComments.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    loaded = true;
                    setLoading(false);
                    // The newest page replaces every row, for example after posting a comment.
                    if (olderThan == null) {
                        rows.removeAllViews();
                    }
                    ResourceFactory<Activity> comments = getComments.comments;
                    for (int i = 0; i < comments.size(); i++) {
                        LinearLayout row = vertical(getContext());
                        entry(row, comments.get(i));
                        row.addView(divider(getContext()));
                        // Inserting at index i puts the page above the rows already shown while
                        // keeping its order: rows A, B and a page X, Y become X, Y, A, B.
                        rows.addView(row, i);
                    }
                    if (comments.size() > 0) {
                        // The first comment of the page is now the top row; an empty page leaves
                        // the cursor where it was.
                        oldestGuid = comments.get(0).getGuid();
                    }
                    earlier.setVisibility(comments.size() == PAGE ? VISIBLE : GONE);
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    setLoading(false);
                    ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                }
            });
            // Unlike the feed, every read here shows the loading state, including earlier pages.
            setLoading(true);
            operationHandler.sendOperation(getComments);
        }

        private void postComment(String text) {
            if (!session.isUserInSession()) {
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                return;
            }
            final Discuss discuss = new Discuss();
            discuss.comment = text;
            // Targeting the activity's guid makes the post a comment on that activity.
            discuss.target = activity.getGuid();
            discuss.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    postBox.clear();
                    if (activity.getCommentsSummary() != null) {
                        // Counts the new comment in the activity's summary, which the feed row
                        // reads in update; skipped when the activity has no summary.
                        activity.getCommentsSummary().setNumberOfComments(activity.getCommentsSummary().getNumberOfComments() + 1);
                    }
                    load(null);
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    setLoading(false);
                    // Refused text stays in the box without an error, as in the feed.
                    if (!discuss.contentNotApproved) {
                        ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                    }
                }
            });
            setLoading(true);
            operationHandler.sendOperation(discuss);
        }
    }

    /**
     * A text field with a post button, and for the feed an attach button and the chosen image.
     */
    abstract static class PostBox extends LinearLayout {

        private final EditText input;
        private final ImageView preview;
        /**
         * The chosen image, or null; it is passed to onPost with the text.
         */
        private Bitmap image;

        PostBox(final Context context, String hint, boolean withImage) {
            super(context);
            setOrientation(VERTICAL);
            // Six scaled pixels, used for the box padding, the attach button's margin and the
            // preview's margin.
            int padding = configuration().scaleHardcodedValue(6);
            setPadding(padding, padding, padding, padding);
            setBackgroundColor(configuration().getColor("post-box.bg-color"));

            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int height = configuration().getDimension("post-button.height");
            if (withImage) {
                // Only the feed's box has an attach button; the comments box never does.
                AssetButton attach = button(context, "attach-button", "");
                attach.setContentDescription("Attach image");
                attach.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePicker picker = new ImagePicker();
                        // The picker gets the box before the fragment is added, so its result has
                        // somewhere to go. The box's context must be an Activity here, because the
                        // fragment is added through its fragment manager.
                        picker.postBox = PostBox.this;
                        ((android.app.Activity) context).getFragmentManager().beginTransaction().add(picker, null).commit();
                    }
                });
                LayoutParams attachParams = new LayoutParams(configuration().getDimension("attach-button.width"), configuration().getDimension("attach-button.height"));
                attachParams.rightMargin = padding;
                line.addView(attach, attachParams);
            }
            input = new EditText(context);
            style(input, "content.text-style");
            input.setHint(hint);
            input.setHintTextColor(configuration().getColor("post-box.hint-color"));
            // Suggestions are switched off when the configuration disables them.
            input.setInputType(InputType.TYPE_CLASS_TEXT | (configuration().getInputTextSuggestionsEnabled() ? 0 : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            // Zero width with weight 1 lets the field take all space left between the buttons.
            line.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            AssetButton post = button(context, "post-button", strings().PostButton);
            post.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace-only text with no image posts nothing, and an image alone posts
                    // with empty text.
                    String text = input.getText().toString().trim();
                    if (!text.isEmpty() || image != null) {
                        // The box is not cleared here; the owner clears it only after a successful
                        // post.
                        onPost(text, image);
                    }
                }
            });
            line.addView(post, new LayoutParams(configuration().getDimension("post-button.width"), height));
            addView(line);

            preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setContentDescription("Chosen image");
            preview.setVisibility(GONE);
            // A tap on the chosen image drops it.
            preview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setImage(null);
                }
            });
            // A 64 by 64 scaled thumbnail under the input line.
            LayoutParams previewParams = new LayoutParams(configuration().scaleHardcodedValue(64), configuration().scaleHardcodedValue(64));
            previewParams.topMargin = padding;
            addView(preview, previewParams);
        }

        abstract void onPost(String text, Bitmap image);

        void setImage(Bitmap image) {
            // Clearing hides the preview but leaves the old bitmap set on it until the next image
            // replaces it.
            this.image = image;
            if (image != null) {
                preview.setImageBitmap(image);
            }
            preview.setVisibility(image == null ? GONE : VISIBLE);
        }

        void clear() {
            input.setText("");
            setImage(null);
        }
    }

    /**
     * Asks the system for an image and hands it to a post box. Content views are not Activities,
     * so this headless fragment receives the result.
     */
    public static class ImagePicker extends Fragment {

        /**
         * Longest side, in pixels, that a chosen image keeps.
         */
        private static final int MAX_SIDE = 1024;

        private PostBox postBox;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on first creation; a fragment recreated with saved state does not open a second
            // chooser.
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
            }
        }

        /**
         * The image is scaled down to at most MAX_SIDE pixels a side.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // postBox is a plain field set by the attach button; without it, or without a chosen
            // image, the result is dropped.
            if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null && postBox != null) {
                try (InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData())) {
                    // The stream is read into memory once and decoded twice: first just for its
                    // size, then scaled.
                    byte[] bytes = Utilities.readStream(inputStream);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // A 3000 by 2000 image gives shrink 2.93, so it decodes to 1024 by 683. An 800
                    // by 600 image gives shrink 1 and keeps its size.
                    float shrink = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / (float) MAX_SIDE);
                    postBox.setImage(Utilities.getBitmapFromBlob(bytes, Math.round(bounds.outWidth / shrink), Math.round(bounds.outHeight / shrink), true));
                } catch (Exception e) {
                    // Any read or decode failure is logged and the box keeps its previous image.
                    Log.w("ImagePicker", e, "Can't read the chosen image");
                }
            }
            // The fragment removes itself on every result, chosen, cancelled or failed.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Adds an activity's or comment's owner avatar, name and time, then its text and image.
     */
    private static void entry(LinearLayout row, Activity activity) {
        Context context = row.getContext();
        // Eight scaled pixels around the avatar.
        int margin = configuration().scaleHardcodedValue(8);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final CoreEntity owner = activity.getOwner();
        AvatarView avatar = new AvatarView(context);
        avatar.setContentDescription(owner.getDisplayName());
        // The default image shows until, and unless, the owner's picture downloads.
        avatar.setBitmap(configuration().getBitmap("avatar.default-image"));
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users and the app open their own handlers; any other owner type ignores the tap.
                if (owner instanceof InternalUser) {
                    GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) owner);
                } else if (owner instanceof Game) {
                    GetSocial.getInstance().onAppAvatarClickIntent();
                }
            }
        });
        // A 36 scaled pixel square; the picture is requested at that size.
        int side = configuration().scaleHardcodedValue(36);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(side, side);
        avatarParams.setMargins(margin, margin, margin, margin);
        header.addView(avatar, avatarParams);
        loadImage(avatar, owner.getAvatarUrl(), side, side);
        LinearLayout nameAndTime = vertical(context);
        nameAndTime.addView(text(context, owner.getDisplayName(), "entity-name.text-style"));
        nameAndTime.addView(text(context, time(activity.getDate()), "timestamp.text-style"));
        header.addView(nameAndTime);
        row.addView(header);

        if (activity.hasText()) {
            // Text and image rows are added only when the activity has them.
            row.addView(text(context, activity.getText(), "content.text-style"), indented(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (activity.hasImageUrl()) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("Activity image");
            row.addView(image, indented(LinearLayout.LayoutParams.MATCH_PARENT, configuration().getDimension("activity-image.height")));
            // Zero size requests the image as it is; the view crops it to its configured height.
            loadImage(image, activity.getImageUrl(), 0, 0);
        }
    }

    /**
     * Downloads the image into the view; a view reused meanwhile keeps only the latest request's.
     */
    static void loadImage(final ImageView view, String url, int width, int height) {
        // Without a URL no request is made and the view keeps its current image.
        if (url == null || url.isEmpty()) {
            return;
        }
        GetImage getImage = new GetImage(url, width, height);
        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Only the latest request for this view may set its image. If a reused view
                // started two requests, the earlier one finishing last is ignored because the tag
                // now holds the newer observer.
                if (view.getTag() == this) {
                    if (view instanceof AvatarView) {
                        ((AvatarView) view).setRoundSquare(true);
                    }
                    view.setImageBitmap(((GetImage) operation).bitmap);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // A failed download is only logged; the view keeps what it shows.
                Log.d("Image download error for " + view.getContentDescription());
            }
        };
        getImage.setObserver(observer);
        // The tag is set before sending, so any reply compares against this newest observer.
        view.setTag(observer);
        OperationHandler.getInstance().sendOperation(getImage);
    }

    /**
     * How long ago, from seconds since the epoch: "just now", "5m", "Yesterday", "3w".
     */
    static String time(long createdDate) {
        LanguageStrings strings = strings();
        // createdDate is in seconds; a date in the future counts as 0, which reads as just now.
        float seconds = Math.max(0, System.currentTimeMillis() / 1000f - createdDate);
        if (seconds < 10) {
            return strings.TimestampJustNow;
        } else if (seconds < 60) {
            // For example, 45 seconds formats 45, 150 seconds falls to minutes as 2, and 5000
            // seconds to hours as 1.
            return String.format(strings.TimestampSeconds, (float) Math.floor(seconds));
        } else if (seconds < 3600) {
            return String.format(strings.TimestampMinutes, (float) Math.floor(seconds / 60));
        } else if (seconds < 86400) {
            return String.format(strings.TimestampHours, (float) Math.floor(seconds / 3600));
        } else if (seconds < 2 * 86400) {
            // Anything from 24 to 48 hours reads as yesterday.
            return strings.TimestampYesterday;
        } else if (seconds < 7 * 86400) {
            return String.format(strings.TimestampDays, (float) Math.floor(seconds / 86400));
        }
        // Whole weeks, rounded down: 20 days gives 2.
        return String.format(strings.TimestampWeeks, (float) Math.floor(seconds / (7 * 86400)));
    }

    private static String count(int number, String one, String many) {
        // Only exactly 1 takes the singular: 1 gives "1 " and the single form, while 0 and 2 take
        // the plural.
        return number + " " + (number == 1 ? one : many);
    }

    static LanguageStrings strings() {
        // Fetched on every call, so views built later use the current language.
        return Localisation.getLanguageStrings();
    }

    static Configuration configuration() {
        return GetSocial.getConfiguration();
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Margins on the sides and bottom but none on top, so the block sits right under what comes
     * before it.
     */
    private static LinearLayout.LayoutParams indented(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        int margin = configuration().scaleHardcodedValue(8);
        params.setMargins(margin, 0, margin, margin);
        return params;
    }

    static View divider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(configuration().getColor("divider.bg-color"));
        // Full width, with its height and colour from configuration.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, configuration().getDimension("divider.height")));
        return divider;
    }

    static AssetButton button(Context context, String element, String text) {
        // The element name prefixes both image ids, so "like-button" reads
        // "like-button.bg-image-normal" and "like-button.bg-image-pressed".
        AssetButton button = new AssetButton(context, configuration(), element + ".bg-image-normal", element + ".bg-image-pressed");
        button.setText(text);
        style(button, "button.text-style");
        return button;
    }

    static TextView text(Context context, String text, String textStyleId) {
        TextView view = new TextView(context);
        view.setText(text);
        style(view, textStyleId);
        return view;
    }

    static void style(TextView view, String textStyleId) {
        TextStyle style = configuration().getTextStyle(textStyleId);
        // Without a configured style the view keeps its default font, size and colour.
        if (style != null) {
            view.setTypeface(style.getTypeface());
            // The size is set in raw pixels, since the style already gives it in pixels.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSizeInPixels());
            view.setTextColor(style.getTextColor());
        }
    }
}
