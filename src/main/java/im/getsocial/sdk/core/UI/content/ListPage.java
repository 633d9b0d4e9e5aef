/*
 * Lays out the parts shared by paged lists: a placeholder, a row container and a "load more" line,
 * all added in that order to the scrolling content. Subclasses fill rows, decide when the
 * placeholder and the "more" line are visible, and supply loadMore, which both a tap on "more" and
 * reaching the bottom of the scroll call.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.ContentView;

import static im.getsocial.sdk.core.UI.content.Activities.strings;
import static im.getsocial.sdk.core.UI.content.Activities.text;
import static im.getsocial.sdk.core.UI.content.Activities.vertical;

/**
 * A page with a list read a page at a time: its rows, the placeholder shown when it is empty, and
 * the "load more" line at its end, which a tap or scrolling to it follows.
 */
abstract class ListPage extends ContentView {

    /**
     * Hidden at first. Subclasses show it when a load leaves no rows, and may add their own views
     * to it.
     */
    protected final LinearLayout placeholder;
    protected final LinearLayout rows;
    /**
     * Hidden until a subclass sees a full page. While it is hidden, neither a tap nor scrolling
     * asks for more.
     */
    protected final TextView more;

    ListPage(Context context, String placeholderTitle, String placeholderMessage) {
        super(context);
        placeholder = vertical(context);
        placeholder.setGravity(Gravity.CENTER_HORIZONTAL);
        placeholder.setPadding(scale(16), scale(32), scale(16), scale(16));
        placeholder.addView(text(context, placeholderTitle, "entity-name.text-style"));
        placeholder.addView(text(context, placeholderMessage, "content.text-style"));
        placeholder.setVisibility(GONE);
        addScrollingView(placeholder);

        rows = vertical(context);
        addScrollingView(rows);

        more = text(context, strings().PullUpToLoadMore, "timestamp.text-style");
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, scale(12), 0, scale(12));
        more.setVisibility(GONE);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        addScrollingView(more);
        // The scroll listener needs API 23 or later. On older devices, only a tap on "more" loads
        // further pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // This is true once the visible bottom reaches the content's end: with content
                    // 2000 high and a viewport of 800, scrollY 1200 gives 2000 ≥ 2000. It fires on
                    // every scroll event there, so subclasses must ignore repeat calls.
                    if (more.getVisibility() == VISIBLE && scrollY + scrollView.getHeight() >= scrollingContent.getHeight()) {
                        loadMore();
                    }
                }
            });
        }
    }

    /**
     * Reads the page after the rows shown.
     */
    abstract void loadMore();
}
