package im.getsocial.sdk.core.UI.builder;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Builds the Activities view, optionally filtered by a group and tags. Both filters are written by
 * onSerialize and read back by onDeserialize, so they survive a round trip.
 */
public class ActivitiesViewBuilder extends ViewBuilder {

    private String group;
    private String[] tags;

    /**
     * Creates builder instance to construct Activities view.
     *
     * @return builder instance to be used to construct the view
     */
    public static ActivitiesViewBuilder construct() {
        return new ActivitiesViewBuilder();
    }

    /**
     * Creates builder instance to construct Activities view.
     * Use this method for additional filtering by tags and group.
     *
     * @param group group identity
     * @param tags tags list
     * @return builder instance to construct the view
     */
    public static ActivitiesViewBuilder construct(String group, String[] tags) {
        final ActivitiesViewBuilder activitiesViewBuilder = new ActivitiesViewBuilder();
        activitiesViewBuilder.group = group;
        activitiesViewBuilder.tags = tags;
        return activitiesViewBuilder;
    }

    protected ActivitiesViewBuilder() {
    }

    /**
     * Sets title for Activities view.
     * In case, no title was set, default one will be used
     *
     * @param title text to be used as title of Activities view
     * @return same builder instance to have chain of calls
     */
    public ActivitiesViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject json) throws SerialisingException {
        super.onSerialize(json);
        GsonHelper.putOptProperty(json, "group", group);

        // When tags is null the key is left out entirely. An empty array is written as "tags": []
        // and comes back as an empty array, not null.
        if (tags != null) {
            JsonArray jsonArray = new JsonArray();
            for (String tag : tags) {
                jsonArray.add(tag);
            }
            json.add("tags", jsonArray);
        }
    }

    @Override
    public void onDeserialize(JsonObject json) {
        super.onDeserialize(json);
        group = GsonHelper.asString(json.get("group"), null);

        // getAsJsonArray gives null for a missing key, so a missing "tags" keeps whatever tags
        // this builder already held. A non-array value throws ClassCastException.
        JsonArray tagsJson = json.getAsJsonArray("tags");
        if (tagsJson != null) {
            tags = new String[tagsJson.size()];
            for (int i = 0; i < tags.length; ++i) {
                tags[i] = tagsJson.get(i).getAsString();
            }
        }
    }

    /**
     * Activities can be shown without an authenticated user.
     */
    @Override
    protected boolean needsAuthenticatedUser() {
        return false;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final Activities activities;
        // Tags only filter together with a group. Without a group the view is unfiltered and any
        // tags are ignored. Tags {"a", "b"} are passed as "a,b".
        if (group != null) {
            String tagsString = null;
            if (tags != null) {
                tagsString = TextUtils.join(",", tags);
            }
            activities = new Activities(context, group, tagsString);
        } else {
            activities = new Activities(context);
        }

        if (getTitle() != null) {
            activities.setTitle(getTitle());
        }

        // With an action listener registered, delivery waits for its finalizer. A false decision
        // delivers null instead of the view. Without a listener the view is delivered at once.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            final GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            actionPerformListener.onActionPerform(GetSocial.GetSocialAction.ActionOpenActivities, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                @Override
                public void finalize(boolean shouldPerformAction) {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(activities);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(activities);
        }
    }
}
