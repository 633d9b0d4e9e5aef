/*
 * Builds one notification row as a RelativeLayout: an avatar on the left, a header to its right
 * holding the styled content text, a footer below the header with a type icon and a timestamp, a
 * fixed-height spacer under the footer, and a divider pinned to the bottom. Sizes, images, text
 * styles and colours are looked up in the shared configuration. The public int IDs let
 * RelativeLayout rules position siblings relative to each other. After construction, setText,
 * setTime, setIcon and setAvatar fill the row, and the two text setters clear their view first, so
 * repeated calls replace content instead of appending it.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

public class Notification extends RelativeLayout {

    private ImageView icon;
    private AvatarView avatar;
    private MultiTextView time;
    private MultiTextView content;
    /**
     * Configuration captured when the row is created and used for the divider; the other lookups
     * call GetSocial.getConfiguration() each time.
     */
    private Configuration configuration = GetSocial.getConfiguration();

    /**
     * IDs given to child views and referenced by the layout rules below. They are non-final
     * statics, shared by every row.
     */
    public static int HEADER_ID = 99;
    public static int NOTIFICATION_ID = 100;
    public static int AVATAR_ID = 101;
    public static int CONTENT_ID = 104;
    public static int TIME_ID = 105;
    public static int STATUS_ID = 106;
    public static int NOTIFICATION_TYPE = 107;
    public static int FOOTER_ID = 108;

    public Notification(Context context) {
        super(context);

        this.setId(NOTIFICATION_ID);

        // AbsListView params make the row as wide as its parent and as tall as its content, but
        // never shorter than 72 scaled units.
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setMinimumHeight(GetSocial.getConfiguration().scaleHardcodedValue(72));

        //set avatar
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(
                GetSocial.getConfiguration().scaleHardcodedValue(36),
                GetSocial.getConfiguration().scaleHardcodedValue(36)
        );

        avatarParams.setMargins(
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10),
                GetSocial.getConfiguration().scaleHardcodedValue(10));

        avatar = new AvatarView(getContext());
        avatar.setId(AVATAR_ID);
        avatar.setLayoutParams(avatarParams);
        // The default avatar image is shown until setAvatar loads the real one.
        avatar.setBitmap(GetSocial.getConfiguration().getBitmap("avatar.default-image"));

        this.addView(avatar);


        //set header
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        // The header sits to the right of the avatar, with a top margin and a small right margin.
        headerParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        headerParams.setMargins(0, GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(8), 0);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setLayoutParams(headerParams);
        header.setId(HEADER_ID);
        this.addView(header);

        // set notification content
        RelativeLayout.LayoutParams contentParameters = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        this.content = new MultiTextView(getContext());
        content.setLayoutParams(contentParameters);
        content.setId(CONTENT_ID);

        header.addView(content);

        // footer
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // The footer sits both below the header and right of the avatar, so both text rows line up
        // past the avatar.
        footerParams.addRule(RelativeLayout.BELOW, HEADER_ID);
        footerParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        footerParams.setMargins(0, GetSocial.getConfiguration().scaleHardcodedValue(2), 0, 0);

        LinearLayout footer = new LinearLayout(getContext());
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setLayoutParams(footerParams);
        footer.setId(FOOTER_ID);
        this.addView(footer);

        // notification type

        LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(
                GetSocial.getConfiguration().scaleHardcodedValue(16),
                LayoutParams.MATCH_PARENT
        );

        typeParams.gravity = Gravity.CENTER_VERTICAL;
        typeParams.setMargins(0, 0, GetSocial.getConfiguration().scaleHardcodedValue(4), 0);

        this.icon = new ImageView(getContext());
        icon.setId(NOTIFICATION_TYPE);
        icon.setLayoutParams(typeParams);

        footer.addView(icon);

        RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, NOTIFICATION_TYPE);

        this.time = new MultiTextView(getContext());
        time.setLayoutParams(timeParams);
        time.setId(TIME_ID);

        footer.addView(time);

        RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                GetSocial.getConfiguration().scaleHardcodedValue(8)
        );

        // The spacer below the footer adds a bottom gap of 8 scaled units before the row ends.
        spaceParams.addRule(RelativeLayout.BELOW, FOOTER_ID);

        View space = new View(getContext());
        space.setLayoutParams(spaceParams);

        this.addView(space);

        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                configuration.getDimension("divider.height")
        );

        // The divider is pinned to the parent's bottom rather than placed relative to the other
        // children.
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        View separator = new View(getContext());
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(configuration.getColor("divider.bg-color"));

        this.addView(separator);
    }

    /**
     * The placeholder marks where the other user's name goes. The parts before and after it are
     * trimmed and shown in the content style, with the name between them in the entity-name style.
     * Example: "**[OTHER_USER_DISPLAY_NAME]** commented on your post" gives an empty first part,
     * which addText drops, then the name, then "commented on your post".
     */
    public void setText(String text, String userName){
        String userNameMarker = "**[OTHER_USER_DISPLAY_NAME]**";
        String firstPartString = text.substring(0, text.indexOf(userNameMarker)).trim();
        String secondPartString = text.substring(text.indexOf(userNameMarker) + userNameMarker.length()).trim();

        // Clearing first makes a repeated call replace the text instead of adding to it.
        content.clear();
        content.addText(firstPartString, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        content.addText(userName, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        content.addText(secondPartString, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    }


    public void setIcon(Bitmap bitmap) {
        this.icon.setImageBitmap(bitmap);
    }

    public void setTime(String timeStamp){
        time.clear();
        time.addText(timeStamp,  GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
    }

    public void setAvatar(final CoreEntity coreEntity) {
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only user and game entities react to a click; other entity types do nothing.
                if (coreEntity instanceof InternalUser) {
                    GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) coreEntity);
                } else if (coreEntity instanceof Game) {
                    GetSocial.getInstance().onAppAvatarClickIntent();
                }
            }
        });

        // Resetting to the default image first means an earlier bitmap does not stay visible while
        // the new one loads. The request asks for the avatar's current width and height.
        avatar.setBitmap(GetSocial.getConfiguration().getBitmap("avatar.default-image"));
        final GetImage getImage = new GetImage(coreEntity.getAvatarUrl(), avatar.getWidth(), avatar.getHeight());

        OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The avatar's tag holds the observer from the latest setAvatar call, so a result
                // from an earlier request for this row fails this check and is ignored.
                if (avatar.getTag() == this){
                    avatar.setRoundSquare(true);
                    avatar.setBitmap(((GetImage) operation).bitmap);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.d("Avatar download error for " + coreEntity.getAvatarUrl());
            }
        };

        getImage.setObserver(observer);
        // The tag is set before the operation is sent, so it already matches when onSuccess checks
        // it.
        avatar.setTag(observer);
        OperationHandler.getInstance().sendOperation(getImage);
    }
}
