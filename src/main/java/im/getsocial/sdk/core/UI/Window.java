/*
 * Builds a full-screen popup: a tinted backdrop that closes the popup on touch, and a centred
 * panel with a header (back button, title, close button) over a horizontal stack of content pages.
 * Pages sit side by side in one LinearLayout, and only the last one shows, because a negative left
 * margin shifts the row. Adding or removing pages slides the row with a translate animation, then
 * swaps the translation for the matching margin. Back and close go through the GetSocial
 * controller, while a bus observer forwards activity pause and resume to the visible page. The
 * flags removing and animatingContent, shared across these paths, block touches and overlapping
 * removals while an animation runs.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.InstanceCounter;

import java.util.ArrayList;

public class Window implements View.OnClickListener {

    /**
     * View ids used by the header's RelativeLayout and by onClick to tell the back and close
     * buttons apart.
     */
    private final static int ID_HEADER = 1;
    private final static int ID_CONTENT = 2;
    private final static int ID_BACK = 3;
    private final static int ID_CLOSE = 5;
    private final static int ID_TITLE = 6;
    private final static int ID_TITLE_BADGE = 7;

    private EventObserver lifeCycleEventObserver;
    private Configuration configuration;
    private View modal;
    private RelativeLayout window;
    private RelativeLayout header;
    private FrameLayout contentContainer;
    private LinearLayout content;
    private AssetButton closeButton;
    private AssetButton backButton;
    /**
     * Width of one page: the panel width minus the content container's left and right padding. For
     * example, a 600 px panel with 20 px padding on each side gives 560 px, which is both each
     * page's width and the step of every slide.
     */
    private int width;
    /**
     * True while the popup is closing or a multi-page removal is animating; removeContentViews
     * returns at once while it is set.
     */
    private boolean removing;
    /**
     * True during a page slide; the content row swallows all touches while it is set.
     */
    private boolean animatingContent;
    private ImageView titleBadgeImageView;
    private Title title;
    FrameLayout root;
    private WindowAnimator windowAnimator;
    /**
     * Bound to the main looper, so bus callbacks that arrive on other threads touch views only on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    Window(final Activity activity) {
        InstanceCounter.addReference(this.getClass().getName(), this);
        configuration = GetSocial.getConfiguration();

        // Window
        final int winWidth = configuration.getDimension("window.width");
        final int winHeight = configuration.getDimension("window.height");
        final Drawable winBackground;

        // An image background is used only when one is configured, and it is fetched at the
        // panel's size; otherwise the configured colour drawable is used.
        if (configuration.get("window.bg-image") != null) {
            winBackground = configuration.getDrawable("window.bg-image", winWidth, winHeight);
        } else {
            winBackground = configuration.getDrawable("window.bg-color");
        }

        root = new FrameLayout(activity);

        // Modal
        modal = new View(activity) {

            // Lets only the first touch on the backdrop call close, so a touch sequence (down,
            // move, up) can't start several close animations.
            private boolean listen = true;

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (listen) {
                    listen = false;
                    close(false);
                }
                // Every backdrop touch is consumed, so nothing under the popup receives input
                // while it is open.
                return true;
            }
        };

        modal.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        modal.setBackgroundColor(configuration.getColor("window.tint-color"));
        root.addView(modal);

        // Window
        FrameLayout.LayoutParams windowLayoutParams = new FrameLayout.LayoutParams(winWidth, winHeight);
        windowLayoutParams.gravity = Gravity.CENTER;
        window = new RelativeLayout(activity) {

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Recomputes the page width whenever the panel is resized, then reapplies widths
                // and the row offset so the visible page stays aligned.
                width = w - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();
                updatePosition();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                // The panel consumes every touch, so taps on empty parts of it never fall through
                // to the backdrop, which would close the popup.
                return true;
            }
        };

        window.setLayoutParams(windowLayoutParams);
        CompatibilityManager.viewSetBackground(window, winBackground);
        root.addView(window);

        // Header
        final RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, configuration.getDimension("header.height"));

        header = new RelativeLayout(activity);
        header.setId(ID_HEADER);
        header.setLayoutParams(headerLayoutParams);
        CompatibilityManager.viewSetBackground(header, configuration.getDrawable("header.bg-color"));

        // Back button
        final RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(configuration.getDimension("back-button.width"), configuration.getDimension("back-button.height"));
        backButtonLayoutParams.leftMargin = configuration.getDimension("back-button.margin-left");
        backButtonLayoutParams.topMargin = configuration.getDimension("back-button.margin-top");
        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        backButton = new AssetButton(activity, GetSocial.getConfiguration(), "back-button.bg-image-normal", "back-button.bg-image-pressed");
        backButton.setId(ID_BACK);
        backButton.setLayoutParams(backButtonLayoutParams);
        backButton.setContentDescription("Navigation Button");
        backButton.setOnClickListener(this);
        header.addView(backButton);

        // Title
        final LinearLayout titleContainer = new LinearLayout(activity);
        final RelativeLayout.LayoutParams titleContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Side margins equal to each button's margin plus its width keep the centred title clear
        // of the back and close buttons.
        titleContainerLayoutParams.leftMargin = configuration.getDimension("back-button.margin-left") + configuration.getDimension("back-button.width");
        titleContainerLayoutParams.rightMargin = configuration.getDimension("close-button.margin-right") + configuration.getDimension("close-button.width");
        final int paddingTop = configuration.getDimension("header.padding-top");
        final int paddingBottom = configuration.getDimension("header.padding-bottom");
        titleContainer.setPadding(0, paddingTop, 0, paddingBottom);
        titleContainer.setLayoutParams(titleContainerLayoutParams);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER);
        header.addView(titleContainer);

        //Title
        LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.title = new Title(activity);
        titleViewLayoutParams.gravity = Gravity.CENTER;
        title.setLayoutParams(titleViewLayoutParams);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(1);
        title.setId(ID_TITLE);
        titleContainer.addView(title);

        // Close button
        final RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(configuration.getDimension("close-button.width"), configuration.getDimension("close-button.height"));
        closeButtonLayoutParams.topMargin = configuration.getDimension("close-button.margin-top");
        closeButtonLayoutParams.rightMargin = configuration.getDimension("close-button.margin-right");
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton = new AssetButton(activity, GetSocial.getConfiguration(), "close-button.bg-image-normal", "close-button.bg-image-pressed");
        closeButton.setId(ID_CLOSE);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setContentDescription("Close Button");
        closeButton.setOnClickListener(this);
        header.addView(closeButton);

        // Overlay
        final RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        final View overlay = new View(activity);
        overlay.setLayoutParams(overlayLayoutParams);
        CompatibilityManager.viewSetBackground(overlay, configuration.getDrawable("window.overlay-image"));

        // Content container
        final RelativeLayout.LayoutParams contentContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(contentContainerLayoutParams);
        contentContainer.setPadding(
                configuration.getDimension("content.margin-left")
                , configuration.getDimension("content.margin-top")
                , configuration.getDimension("content.margin-right")
                , configuration.getDimension("content.margin-bottom")
        );

        // Content
        final FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        content = new LinearLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(final MotionEvent ev) {
                // Returns true without dispatching while a slide runs, so pages can't be tapped
                // mid-animation.
                return animatingContent || super.dispatchTouchEvent(ev);
            }
        };
        content.setId(ID_CONTENT);
        content.setLayoutParams(contentLayoutParams);
        content.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(content);
        // Initial page width from the configured panel width; onSizeChanged replaces it once the
        // real size is known.
        width = winWidth - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();

        // Order of adding sets drawing order: content at the bottom, the overlay image over it,
        // and the header on top.
        window.addView(contentContainer);
        window.addView(overlay);
        window.addView(header);

        // Window animations
        windowAnimator = new WindowAnimator(winWidth, winHeight);
        // The entry animation starts as soon as the views are built, before any page is added.
        windowAnimator.animateIn(modal, window);

        // Keeps the visible page in step with the host activity: on resume or pause, the top page,
        // if there is one, is resumed or paused on the main thread.
        lifeCycleEventObserver = new EventObserver(false) {
            @Override
            public void onReceive(final Event.Type type, final Object details) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case ACTIVITY_ON_RESUME:
                                final ContentView resumeContentView = getCurrentContentView();
                                if (resumeContentView != null) {
                                    resumeContentView.resume();
                                }
                                break;
                            case ACTIVITY_ON_PAUSE:
                                final ContentView pauseContentView = getCurrentContentView();
                                if (pauseContentView != null) {
                                    pauseContentView.pause();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
        Bus.getInstance().addObserverFor(new Event.Type[]{Event.Type.ACTIVITY_ON_PAUSE, Event.Type.ACTIVITY_ON_RESUME}, lifeCycleEventObserver);
    }

    /**
     * Changes the title only when the caller is the top page. Titles from covered pages are
     * ignored, and the text fades in over 128 ms.
     */
    public void onTitleChanged(final ContentView contentView, final String title) {
        final int topContentIndex = content.getChildCount() - 1;
        if (contentView == content.getChildAt(topContentIndex)) {
            this.title.clear();
            this.title.addText(title, configuration.getTextStyle("title.text-style"));
            this.title.fadeIn(128);
        }
    }

    /**
     * Shows the badge only for the top page and clears it in any other case.
     */
    public void onTitleBadgeChanged(final ContentView contentView, final Bitmap titleBadge) {
        final int topContentIndex = content.getChildCount() - 1;
        if (contentView == content.getChildAt(topContentIndex)) {
            this.title.setBadge(titleBadge);
        } else if (contentView != content.getChildAt(topContentIndex) || titleBadge == null) {
            this.title.setBadge(null);
        }
    }

    @Override
    public void onClick(final View sender) {
        switch (sender.getId()) {
            case ID_BACK:
                GetSocial.getController().removeContentView();
                break;
            case ID_CLOSE:
                close(false);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard, marks the popup as removing and plays the exit animation. When it
     * ends, the controller removes the window, passing saveViewState on, and removing is reset.
     * The return value is whatever the animator's animateOut returns.
     */
    protected int close(final boolean saveViewState) {
        final InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        removing = true;
        return windowAnimator.animateOut(modal, window, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) { }

            @Override
            public void onAnimationEnd(final Animation animation) {
                GetSocial.getController().removeWindow(saveViewState);
                removing = false;
            }

            @Override
            public void onAnimationRepeat(final Animation animation) { }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onDispose() {
        final int length = content.getChildCount();
        ContentView contentViewChild;
        for (int i = length - 1; i >= 0; i--) {
            contentViewChild = (ContentView) content.getChildAt(i);
            if (i == length - 1) {
                contentViewChild.pause();
            }
            contentViewChild.setWindow(null);
            contentViewChild.onDestroy();
            content.removeView(contentViewChild);
        }
        Bus.getInstance().removeObserver(lifeCycleEventObserver);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void addContentView(final ContentView contentView) {

        final InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // Caps the stack at 20 pages: when a 21st arrives, the bottom page is destroyed and
        // removed, and the offset is recomputed.
        if (content.getChildCount() >= 20) {

            ((ContentView) content.getChildAt(0)).onDestroy();
            content.removeViewAt(0);
            updatePosition();
        }
        contentView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        content.addView(contentView);

        // The first page needs no slide, so it is positioned, attached and resumed straight away.
        if (content.getChildCount() == 1) {
            updatePosition();
            contentView.setWindow(this);
            contentView.resume();
        } else {
            //Pause the element before the last one
            ((ContentView) content.getChildAt(content.getChildCount() - 2)).pause();

            animatingContent = true;
            final TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            // Fill-after holds the row at its slid position until the end callback moves the
            // offset into the margin.
            animation.setFillAfter(true);
            animation.setDuration(128);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) { }

                @Override
                public void onAnimationRepeat(final Animation animation) { }

                @Override
                public void onAnimationEnd(final Animation animation) {

                    animatingContent = false;
                    // The margin is updated before clearAnimation drops the translation, so the
                    // row stays in place instead of jumping back for a frame.
                    updatePosition();
                    content.clearAnimation();
                    //Resume last element
                    contentView.setWindow(Window.this);
                    contentView.resume();
                }
            });
            content.startAnimation(animation);
            // The title fades out in half the slide time (64 ms); the new page's title arrives
            // later through onTitleChanged.
            title.fadeOut(animation.getDuration() / 2);
        }
        // The back button shows only when there is a page to go back to.
        backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void removeContentView() {
        removeContentViews(1);
    }

    /**
     * Pops count pages with one slide to the right, hiding the keyboard first. If count is at
     * least the number of pages, the whole popup closes instead. For example, with 3 pages and
     * count 2, the row moves 2 × width over 256 ms; then the top two pages are paused, detached
     * and destroyed, the remaining page is resumed, and the back button is hidden.
     */
    public void removeContentViews(final int count) {
        final InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // Ignored while a close or another removal is running, so overlapping pops can't remove
        // the wrong pages.
        if (removing) {
            return;
        }
        if (content.getChildCount() <= count) {
            close(false);
        } else {
            removing = true;
            animatingContent = true;

            final TranslateAnimation animation = new TranslateAnimation(0, width * count, 0, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);
            animation.setDuration(128 * count);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) { }

                @Override
                public void onAnimationRepeat(final Animation animation) { }

                @Override
                public void onAnimationEnd(final Animation animation) {

                    animatingContent = false;

                    for (int i = 0; i < count; i++) {
                        ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                        content.removeViewAt(content.getChildCount() - 1);
                        contentView.pause();
                        contentView.setWindow(null);
                        contentView.onDestroy();
                        content.removeView(contentView);
                    }

                    // The page left on top is resumed, and the header is rebuilt from it:
                    // back-button visibility, offset, title text with a 128 ms fade-in, and badge.
                    ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                    contentView.resume();
                    backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
                    updatePosition();
                    content.clearAnimation();
                    title.clear();
                    title.addText(contentView.getTitle(), configuration.getTextStyle("title.text-style"));
                    title.fadeIn(128);
                    Window.this.onTitleBadgeChanged(contentView, contentView.getTitleBadge());
                    removing = false;
                }
            });
            content.startAnimation(animation);
            // Here the title fades out over the full slide time, unlike the half-time fade used
            // when pushing.
            title.fadeOut(animation.getDuration());
        }
    }

    /**
     * Pauses every page and returns them from bottom to top. The pages stay children of the
     * content row and keep their window reference.
     */
    public ArrayList<ContentView> extractContent() {
        final ArrayList<ContentView> contentToRelease = new ArrayList<>();
        final int length = content.getChildCount();
        ContentView contentViewChild;
        for (int i = 0; i < length; i++) {
            contentViewChild = (ContentView) content.getChildAt(i);
            contentViewChild.pause();
            contentToRelease.add(contentViewChild);
        }
        return contentToRelease;
    }

    /**
     * Clears the stack so the new page becomes the only child and appears without a slide. The
     * removed pages are paused, detached and destroyed as on back.
     */
    public void replaceContent(final ContentView contentView) {
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            final ContentView removed = (ContentView) content.getChildAt(i);
            removed.pause();
            removed.setWindow(null);
            removed.onDestroy();
        }
        content.removeAllViews();
        addContentView(contentView);
    }

    public ContentView getCurrentContentView(){
        if(content.getChildCount()>0){
            return (ContentView) content.getChildAt(content.getChildCount()-1);
        }
        return null;
    }

    /**
     * Sets every page to the current width and marks only the last one as on top. It then shifts
     * the row left by width × (pages − 1), so only the last page lies inside the container. For
     * example, 3 pages of 560 px give a left margin of −1120, showing the third page.
     */
    private void updatePosition() {
        //Ensure that every view have the correct width
        ContentView contentView;
        ViewGroup.LayoutParams layoutParameters;
        final int count = content.getChildCount();
        for (int i = 0; i < count; i++) {
            contentView = (ContentView) content.getChildAt(i);
            layoutParameters = contentView.getLayoutParams();
            layoutParameters.width = width;
            contentView.setLayoutParams(layoutParameters);
            contentView.isOnTop = i == count - 1;
        }

        ViewGroup.MarginLayoutParams contentLayoutParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        contentLayoutParams.setMargins(-width * (content.getChildCount() - 1), 0, 0, 0);
        content.setLayoutParams(contentLayoutParams);
    }

    /**
     * Header title that can fade. It keeps one fade-in and one fade-out animation and sets their
     * duration on each call; fill-after keeps the title at the final alpha until the next fade.
     */
    private class Title extends MultiTextView {

        private AlphaAnimation fadeIn;
        private AlphaAnimation fadeOut;

        public Title(final Context context) {
            super(context);
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setFillAfter(true);
            fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
        }

        public void fadeIn(final long duration) {
            fadeIn.setDuration(duration);
            startAnimation(fadeIn);
        }

        public void fadeOut(final long duration) {
            fadeOut.setDuration(duration);
            startAnimation(fadeOut);
        }
    }

}
