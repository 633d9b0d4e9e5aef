/*
 * Builds an activity feed item from a server JSON object. parse reads the nested activity block
 * for the date, text, image, button and featured flag, resolves the owner through
 * Entity.getEntity, and builds comment and like summaries with ResourceFactory. toggleLike sends a
 * ToggleLike operation, flips the cached like status and count at once, and flips them back if the
 * operation fails, so likeStatus and likesSummary are state shared by parse, toggleLike and
 * toggleLikeLocaly.
 */
package im.getsocial.sdk.core.resources.entities;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ToggleLike;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.CommentsSummary;
import im.getsocial.sdk.core.resources.LikeStatus;
import im.getsocial.sdk.core.resources.LikesSummary;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;

public class Activity extends Entity {

    private Long date;
    private String text;
    private JsonArray imageList;
    private CoreEntity owner;
    private CommentsSummary commentsSummary;
    private LikesSummary likesSummary;
    private LikeStatus likeStatus;
    private String buttonText;
    private String action;
    private boolean featured;

    public Long getDate() {
        return date;
    }

    public boolean hasText() {
        return text != null && !text.isEmpty();
    }

    public String getText() {
        return text;
    }

    public boolean hasImageUrl() {
        // Only the first entry of image_list counts; an empty list or a JSON null first entry
        // means no image.
        return imageList != null && imageList.size() > 0 && !GsonHelper.isNull(imageList.get(0));
    }

    public String getImageUrl() {
        if (hasImageUrl()) {
            return imageList.get(0).getAsString();
        }
        return null;
    }


    public CoreEntity getOwner() {
        return owner;
    }

    public CommentsSummary getCommentsSummary() {
        return commentsSummary;
    }

    public LikesSummary getLikesSummary() {
        return likesSummary;
    }

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    public boolean hasButton() {
        // A button needs both non-empty button text and a non-empty action.
        return buttonText != null && !buttonText.isEmpty() && hasAction();
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean hasAction() {
        return action != null && !action.isEmpty();
    }

    public String getAction() {
        return action;
    }

    public boolean isFeatured() {
        return featured;
    }

    @Override
    protected void parse(JsonObject jsonObject) throws Exception {
        // Entity.parse gets the inner activity object, so the guid and the toString text come from
        // it rather than from the wrapper.
        super.parse(jsonObject.getAsJsonObject("activity"));

        JsonObject activityData = jsonObject.getAsJsonObject("activity").getAsJsonObject("data");

        date = activityData.get("created_date").getAsLong();
        JsonObject properties = activityData.getAsJsonObject("properties");
        featured = GsonHelper.asBoolean(activityData.get("featured"), false);
        // Without a properties object, text, image list, button text and action stay null, and the
        // has methods return false.
        if (properties != null) {
            text = GsonHelper.asString(properties.get("text"), "");
            imageList = GsonHelper.asJsonArray(properties.get("image_list"), null);
            buttonText = GsonHelper.asString(properties.get("button_text"), "");
            action = GsonHelper.asString(properties.get("action"), "");
        }

        JsonObject owner = jsonObject.getAsJsonObject("relations").getAsJsonObject("data").getAsJsonObject("owner");
        // getEntity picks the entity kind from the owner object's keys; the result is cast to
        // CoreEntity, and an unrecognised owner leaves the owner null.
        this.owner = (CoreEntity) Entity.getEntity(owner);

        // commentsCount is optional, so commentsSummary may stay null; the like summary and like
        // status below are read without such a check.
        if (jsonObject.has("commentsCount")) {
            commentsSummary = new ResourceFactory<>(CommentsSummary.class, jsonObject.getAsJsonObject("commentsCount")).get(0);
        }

        likesSummary = new ResourceFactory<>(LikesSummary.class, jsonObject.getAsJsonObject("likesCount")).get(0);
        likeStatus = new ResourceFactory<>(LikeStatus.class, jsonObject.getAsJsonObject("likeStatus")).get(0);
    }

    /**
     * Does nothing when offline. The liked flag sent is read before any local flip, so the
     * operation carries the state being toggled away from.
     */
    public void toggleLike(final Context context, final boolean isComment) {
        if (Internet.isConnected()) {
            final ToggleLike toggleLike = new ToggleLike();
            toggleLike.id = getGuid();
            toggleLike.liked = likeStatus.isLiked();

            toggleLike.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {

                }

                @Override
                protected void onFailure(OperationBase operation) {
                    // Flips the cached like back, undoing the change made when the operation was
                    // sent.
                    toggleLikeLocaly();
                    // Connectivity is checked again at failure time to choose between the
                    // no-connection error and the generic one.
                    ErrorManager.error(context, !Internet.isConnected() ? ErrorManager.Error.NoInternetConnection : ErrorManager.Error.GenericErrorOccurred);
                }
            });

            // A registered listener decides whether the like goes ahead; if its finalizer is
            // called with false, neither the operation nor the local flip happens.
            if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
                actionPerformListener.onActionPerform(isComment ? GetSocial.GetSocialAction.ActionLikeComment : GetSocial.GetSocialAction.ActionLikeActivity, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                    @Override
                    public void finalize(boolean shouldPerformAction) {
                        if (shouldPerformAction) {
                            OperationHandler.getInstance().execute(toggleLike);
                            toggleLikeLocaly();
                        }
                    }
                });
            } else {
                OperationHandler.getInstance().execute(toggleLike);
                // The local flip comes after the execute call, and the operation already holds the
                // pre-toggle liked value.
                toggleLikeLocaly();
            }
        }
    }

    /**
     * Example: liked with 5 likes becomes not liked with 4; not liked with 5 becomes liked with 6.
     */
    private void toggleLikeLocaly() {
        if (likeStatus.isLiked()) {
            likesSummary.setNumberOfLikes((likesSummary.getNumberOfLikes() - 1));
        } else {
            likesSummary.setNumberOfLikes((likesSummary.getNumberOfLikes() + 1));
        }
        likeStatus.setLiked(!likeStatus.isLiked());
    }
}
