/*
 * Builds one row per invite plugin available on the device, each with an icon, a title, a
 * description and a divider below it. Every row captures the constructor's arguments, and a tap
 * builds and sends an invite through that plugin's provider.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.Map;

import static im.getsocial.sdk.core.UI.content.Activities.configuration;
import static im.getsocial.sdk.core.UI.content.Activities.divider;
import static im.getsocial.sdk.core.UI.content.Activities.loadImage;
import static im.getsocial.sdk.core.UI.content.Activities.text;
import static im.getsocial.sdk.core.UI.content.Activities.vertical;

/**
 * The invite providers this device can use, in their display order, each with its icon, title and
 * description. A tap invites through that provider with the screen's subject, text, image and
 * referral data.
 */
public class SmartInvite extends ContentView {

    public SmartInvite(Context context, final String subject, final String text, final Bitmap image, final Map<String, String> referralData, final PluginUtils.Source source) {
        super(context);
        setTitle(Localisation.getLanguageStrings().InviteFriends);
        // Rows follow the order the manager returns. With no plugins, the page shows only its
        // title.
        for (final InvitePlugin plugin : PluginManager.getInstance().getPluginsForType(context, InvitePlugin.class)) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // One scaled margin serves as both the row padding and the gap after the icon.
            int margin = configuration().scaleHardcodedValue(8);
            row.setPadding(margin, margin, margin, margin);
            row.setContentDescription(plugin.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new invite from the captured values, passing them on
                    // unchanged, including the nulls that CoreEntityList supplies.
                    InviteBuilder.construct(getContext(), plugin.getProvider()).setSubject(subject).setText(text).setImage(image)
                            .setReferralData(referralData).setSource(source).send();
                }
            });

            int side = configuration().scaleHardcodedValue(36);
            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(side, side);
            iconParams.rightMargin = margin;
            row.addView(icon, iconParams);
            loadImage(icon, plugin.getImageUrl(), side, side);

            LinearLayout texts = vertical(context);
            texts.addView(text(context, plugin.getTitle(), "entity-name.text-style"));
            texts.addView(text(context, plugin.getDescription(), "content.text-style"));
            row.addView(texts);
            addScrollingView(row);

            // A divider follows every row, the last one included.
            addScrollingView(divider(context));
        }
    }
}
