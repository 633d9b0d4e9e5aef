package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.Map;

/**
 * The invite providers this device can use, in their display order, each with its icon, title and
 * description. A tap invites through that provider with the screen's subject, text, image and
 * referral data.
 */
public class SmartInvite extends ContentView {

    public SmartInvite(Context context, final String subject, final String text, final Bitmap image, final Map<String, String> referralData, final PluginUtils.Source source) {
        super(context);
        setTitle(Localisation.getLanguageStrings().InviteFriends);
        for (final InvitePlugin plugin : PluginManager.getInstance().getPluginsForType(context, InvitePlugin.class)) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int margin = configuration().scaleHardcodedValue(8);
            row.setPadding(margin, margin, margin, margin);
            row.setContentDescription(plugin.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteBuilder.construct(getContext(), plugin.getProvider()).setSubject(subject).setText(text).setImage(image)
                            .setReferralData(referralData).setSource(source).send();
                }
            });

            int side = configuration().scaleHardcodedValue(36);
            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(side, side);
            iconParams.rightMargin = margin;
            row.addView(icon, iconParams);
            loadIcon(icon, plugin.getImageUrl(), side);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(context, plugin.getTitle(), "entity-name.text-style"));
            texts.addView(text(context, plugin.getDescription(), "content.text-style"));
            row.addView(texts);
            addScrollingView(row);

            View divider = new View(context);
            divider.setBackgroundColor(configuration().getColor("divider.bg-color"));
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, configuration().getDimension("divider.height")));
            addScrollingView(divider);
        }
    }

    private void loadIcon(final ImageView icon, String url, int side) {
        if (url == null || url.isEmpty()) {
            return;
        }
        GetImage getImage = new GetImage(url, side, side);
        getImage.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                icon.setImageBitmap(((GetImage) operation).bitmap);
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        operationHandler.sendOperation(getImage);
    }

    private static TextView text(Context context, String text, String textStyleId) {
        TextView view = new TextView(context);
        view.setText(text);
        TextStyle style = configuration().getTextStyle(textStyleId);
        if (style != null) {
            view.setTypeface(style.getTypeface());
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSizeInPixels());
            view.setTextColor(style.getTextColor());
        }
        return view;
    }

    private static Configuration configuration() {
        return GetSocial.getConfiguration();
    }
}
