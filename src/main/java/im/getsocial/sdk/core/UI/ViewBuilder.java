package im.getsocial.sdk.core.UI;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SerializableToJson;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public abstract class ViewBuilder implements SerializableToJson {

    public static final String VIEW_ACTIVITIES = "activities";
    public static final String VIEW_NOTIFICATIONS = "notifications";
    public static final String VIEW_INVITE = "smartInvite";
    public static final String VIEW_CHAT = "chat";
    public static final String VIEW_CHAT_LIST = "chatList";
    public static final String VIEW_USER_LIST = "userList";

    public static final String PROPERTY_VIEW_BUILDER = "viewBuilder";
    public static final String PROPERTY_ROOM_NAME = "roomName";
    public static final String PROPERTY_USER_ID = "userId";
    public static final String PROPERTY_LEADERBOARD_ID = "leaderboardId";
    public static final String PROPERTY_CHAT_ROOM_ID = "conversationId";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_GROUP = "group";
    public static final String PROPERTY_TAGS = "tags";

    public static final String PROPERTY_PROVIDER = "provider";
    public static final String PROPERTY_SUBJECT = "subject";
    public static final String PROPERTY_TEXT = "text";
    public static final String PROPERTY_IMAGE = "image";
    public static final String PROPERTY_REFERRAL_DATA = "referralData";
    public static final String PROPERTY_SOURCE = "source";

    public static final String PROPERTY_GUID = "guid";
    public static final String PROPERTY_DISPLAY_NAME = "display_name";
    public static final String PROPERTY_AVATAR_URL = "avatar";

    /**
     * Maps a type key to a class name. serialize looks this up in reverse, so a subclass missing
     * from the map serializes without a viewBuilder key and cannot be rebuilt by
     * deserializeAndShow.
     */
    private static final Map<String, String> viewBuilders = new HashMap<>();

    static {
        viewBuilders.put(VIEW_ACTIVITIES, "im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder");
        viewBuilders.put(VIEW_INVITE, "im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder");
        viewBuilders.put(VIEW_NOTIFICATIONS, "im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder");
        viewBuilders.put(VIEW_CHAT, "im.getsocial.sdk.chat.UI.builder.ChatViewBuilder");
        viewBuilders.put(VIEW_CHAT_LIST, "im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder");
        viewBuilders.put(VIEW_USER_LIST, "im.getsocial.sdk.core.UI.builder.UserListViewBuilder");
    }

    /**
     * Expects a JSON object whose viewBuilder value is one of the VIEW_ keys. Every parsing and
     * reflection failure is rethrown as an unchecked RuntimeException.
     */
    public static void deserializeAndShow(final String viewBuilderJson, final ViewBuilderActionObserver actionObserver) {
        try {
            JsonObject properties = GsonHelper.parse(viewBuilderJson).getAsJsonObject();

            Class<?> viewBuilderClass = Class.forName(viewBuilders.get(properties.get(PROPERTY_VIEW_BUILDER).getAsString()));

            @SuppressWarnings("unchecked")
            final Constructor<? extends ViewBuilder> constructor = (Constructor<? extends ViewBuilder>) viewBuilderClass.getDeclaredConstructor();
            constructor.setAccessible(true);

            final ViewBuilder viewBuilder = constructor.newInstance();
            // Properties and the observer are set before show, so the content view is built from
            // the restored state.
            viewBuilder.deserialize(properties);
            viewBuilder.setViewBuilderActionObserver(actionObserver);
            viewBuilder.show();

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ParsingException e) {
            throw new RuntimeException(e);
        }
    }

    private String title;
    private ViewBuilderActionObserver viewBuilderActionObserver;

    protected ViewBuilder() {
    }

    protected ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    protected String getTitle() {
        return title;
    }

    public final void show() {
        // When an authenticated user is needed, showing waits for the WAMP connection. If the
        // connection fails, or init has not been called, this is only logged and nothing is shown.
        if (needsAuthenticatedUser() && !GetSocial.getInstance().isInitialized()) {
            Log.d("GetSocial has not been initialised");
        } else if (needsAuthenticatedUser()) {
            GSWAMPClient.getInstance().connect(new WAMPConnectionListener(false) {
                @Override
                public void onSuccess() {
                    ViewBuilder.this.doShow();
                }

                @Override
                public void onFailure(String message) {
                    Log.d("User cannot connect");
                }
            });
        } else {
            doShow();
        }
    }

    private void doShow() {
        Controller controller = GetSocial.getController();
        // Building runs as a post on the layer view. It therefore does nothing before the
        // controller is attached to an activity.
        controller.post(new Runnable() {
            @Override
            public void run() {
                if (!GetSocial.getConfiguration().isInitialized()) {
                    GetSocial.getConfiguration().clear();
                }
                // The content view is returned through a callback, so a subclass may build it
                // asynchronously.
                ViewBuilder.this.getContentView(GetSocial.getController().getActivity(), new OnContentViewListener() {
                    @Override
                    public void onContentView(ContentView contentView) {
                        // A null content view is logged instead of shown.
                        if (contentView != null) {
                            GetSocial.getController().showContentView(contentView);
                        } else {
                            Log.w("ViewBuilder", "getContentView() returned null");
                        }
                    }
                });
            }
        });
    }

    protected abstract boolean needsAuthenticatedUser();

    protected abstract void getContentView(final Context context, final OnContentViewListener onContentViewListener);

    protected ViewBuilder setViewBuilderActionObserver(ViewBuilderActionObserver viewBuilderActionObserver) {
        this.viewBuilderActionObserver = viewBuilderActionObserver;
        return this;
    }

    protected ViewBuilderActionObserver getViewBuilderActionObserver() {
        return viewBuilderActionObserver;
    }

    @Override
    public final String serialize() {
        final JsonObject properties = new JsonObject();

        try {
            // Add view builder type
            for (Map.Entry<String, String> entry : viewBuilders.entrySet()) {
                // The first registry entry whose class name matches the canonical name supplies
                // the key.
                if (entry.getValue().equals(this.getClass().getCanonicalName())) {
                    properties.addProperty(PROPERTY_VIEW_BUILDER, entry.getKey());
                    break;
                }
            }
            onSerialize(properties);
        } catch (SerialisingException e) {
            throw new RuntimeException(e);
        }
        return properties.toString();
    }

    /**
     * Overriding classes should call this method so the title survives. A null title is written as
     * JSON null.
     */
    @Override
    public void onSerialize(JsonObject properties) throws SerialisingException {
        // Save title field
        properties.addProperty(PROPERTY_TITLE, title);
    }

    @Override
    public final void deserialize(JsonObject properties) {
        onDeserialize(properties);
    }

    @Override
    public void onDeserialize(JsonObject properties) {
        // A missing or empty title leaves the current one in place, so {"title": ""} does not
        // clear a title the subclass already set.
        final String title = GsonHelper.asString(properties.get(PROPERTY_TITLE), "");
        if (!title.equals("")) {
            this.title = title;
        }
    }

    protected interface OnContentViewListener {
        void onContentView(ContentView contentView);
    }

    public interface ViewBuilderActionObserver {
        void onAction(String action, String data);
    }
}
