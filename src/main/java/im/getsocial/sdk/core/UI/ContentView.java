/*
 * Base screen shown inside a Window: it builds a vertical container made of a stack of fixed views
 * and a weighted ScrollView, plus a full-size overlay that blocks touches while loading. Title and
 * badge are kept locally and pushed to the owning Window whenever it is set or they change. resume
 * and pause skip repeats, post content open and close events on the event bus, then run the
 * subclass hooks. Navigation and stacking go through the shared controller, which places the view
 * in the active layer's Window.
 */
package im.getsocial.sdk.core.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.util.InstanceCounter;

import java.util.Locale;

@SuppressLint("ViewConstructor")
public abstract class ContentView extends RelativeLayout {
	/**
	 * Owning window; null until setWindow, and title or badge changes are only forwarded while it
	 * is set.
	 */
	private Window window;
	protected LinearLayout staticContent;
	protected ScrollView scrollView;
	protected LinearLayout scrollingContent;
	private FrameLayout loadingIndicator;
	/**
	 * Insert index for addStaticView, so static views stack above the ScrollView in call order:
	 * the ScrollView starts at index 0, the first static view goes to 0 and pushes it to 1, the
	 * next goes to 1, and the ScrollView stays last.
	 */
	private int viewsAdded;
	private String title = "";
	private Bitmap titleBadge = null;
	/**
	 * Starts null rather than Initial, so the first call to either resume or pause always goes
	 * through.
	 */
	protected State state;
	protected boolean isOnTop;

	protected OperationHandler operationHandler;
	protected Session session;

	private enum State {
		Initial,
		Paused,
		Running
	}

	public ContentView(Context context) {
		super(context);

		InstanceCounter.addReference("ContentView: " + getClass().getName(), this);

		operationHandler = OperationHandler.getInstance();
		session = Session.getInstance();

		staticContent = new LinearLayout(getContext());
		staticContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		staticContent.setOrientation(LinearLayout.VERTICAL);
		addView(staticContent);

		// Zero height with weight 1 makes the ScrollView fill whatever vertical space the static
		// views leave.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				0
		);
		layoutParams.weight = 1;

		scrollView = new ScrollView(getContext());
		// Stays hidden until addScrollingView puts something in it, so an empty scroll area takes
		// no space.
		scrollView.setVisibility(View.GONE);
		scrollView.setLayoutParams(layoutParams);
		// Stretches the scrolling content to at least the viewport height when it is shorter.
		scrollView.setFillViewport(true);
		staticContent.addView(scrollView);

		scrollingContent = new LinearLayout(getContext());
		// FrameLayout params because ScrollView is a FrameLayout.
		scrollingContent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollingContent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollingContent);

		// Overlay that is built here but only attached by setLoading; returning true from
		// dispatchTouchEvent consumes every touch, so views underneath get none while it is shown.
		loadingIndicator = new FrameLayout(getContext()) {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// Halt the propagation of touch events
				return true;
			}
		};
		loadingIndicator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		FrameLayout.LayoutParams layoutParamsProgressBar = new FrameLayout.LayoutParams(
				scale(48),
				scale(48)
		);
		layoutParamsProgressBar.gravity = Gravity.CENTER;

		LoadingIndicator progressBar = new LoadingIndicator(getContext());
		progressBar.setLayoutParams(layoutParamsProgressBar);

		loadingIndicator.addView(progressBar);
	}

	protected int scale(float size) {
		return GetSocial.getConfiguration().scaleHardcodedValue(size);
	}

	/**
	 * Pushes the current title at once, so a title set before the view was attached still reaches
	 * the window.
	 */
	public void setWindow(Window window) {
		this.window = window;
		if (window != null) {
			window.onTitleChanged(this, title);
		}
	}

	public void addStaticView(View child) {
		staticContent.addView(child, viewsAdded++);
	}

	public void addScrollingView(View child) {
		scrollingContent.addView(child);
		scrollView.setVisibility(View.VISIBLE);
	}

	//region onResume and onPause
	final void resume() {
		// A repeated resume is ignored, so CONTENT_OPEN fires once per transition, tagged with the
		// lowercased class name, before onResume runs.
		if (state == State.Running) {
			return;
		}
		state = State.Running;
		JsonObject data = new JsonObject();
		data.addProperty("source", getNameForAnalytics());

		Bus.getInstance().fireEvent(Event.Type.CONTENT_OPEN, data);

		onResume();
	}

	final void pause() {
		if (state == State.Paused) {
			return;
		}
		// Same guard as resume; CONTENT_CLOSE is sent without data.
		state = State.Paused;
		Bus.getInstance().fireEvent(Event.Type.CONTENT_CLOSE, null);

		onPause();
	}

	/**
	 * Override this method to execute any logic you need when screen comes to foreground
	 */
	public void onResume() {
		// Override if needed
	}

	/**
	 * Override this method to execute any logic you need when screen goes to background
	 */
	public void onPause() {
		// Override if needed
	}
	//endregion

	/**
	 * Override this method to execute any logic you need for cleaning resources, cancelling remote calls etc
	 */
	public void onDestroy() {
		// Override if needed
	}

	// region Navigation
	public void next(ContentView view) {
		GetSocial.getController().showContentView(view);
	}

	protected void previous() {
		GetSocial.getController().removeContentView();
	}

	/**
	 * The parent checks keep this idempotent, since adding a view that already has a parent
	 * throws; it is added last so it sits on top of the content.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			if (loadingIndicator.getParent() == null) {
				addView(loadingIndicator);
			}
		} else {
			if (loadingIndicator.getParent() != null) {
				removeView(loadingIndicator);
			}
		}
	}

	public void setTitle(String title) {
		this.title = title;
		if (window != null) {
			window.onTitleChanged(this, title);
		}
	}

	public void setTitleBadge(Bitmap badge) {
		this.titleBadge = badge;
		if (window != null) {
			window.onTitleBadgeChanged(this, titleBadge);
		}
	}

	public Window getScreen() {
		return window;
	}

	public String getTitle() {
		return title;
	}
	// endregion

	protected String getNameForAnalytics() {
		// For a subclass named ChatView this yields "chatview"; the fixed English locale keeps
		// lowercasing the same on every device locale.
		return this.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
	}

	public Bitmap getTitleBadge() {
		return titleBadge;
	}

	public int getSourceIdentifier() {
		return 0;
	}
}
