/*
 * Hosts the SDK screens on one Activity and routes content views into a single Window on the
 * active layer. Binding to a new Activity disposes all old layers and always builds a LayerView,
 * which also serves post, postDelayed and isOurLayerView; on the Unity target a LayerDialog
 * becomes the active layer instead. The first showContentView creates the Window, and removeWindow
 * tears it down. Listeners get one onOpen or onClose per change of the layer's child count between
 * empty and non-empty. Content views taken out on a saved close are kept so restoreView can show
 * them again.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.BuildConfig;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;

import java.util.ArrayList;

public class Controller {

  private Activity activity;
  private LayerView layerView;
  private LayerDialog layerDialog;
  private LayerPopupWindow layerPopupWindow;
  private Layer activeLayer;

  public void addToActivity(Activity activity) {
    // Binding the same Activity again does nothing; a new one replaces all three layers, and
    // dispose runs before the new ones are built.
    if (activity != this.activity) {
      this.activity = activity;

      if (layerView != null) {
        layerView.dispose();
        layerView = null;
      }
      if (layerDialog != null) {
        layerDialog.dispose();
        layerDialog = null;
      }
      if (layerPopupWindow != null) {
        layerPopupWindow.dispose();
        layerPopupWindow = null;
      }

      // The LayerView is built even when a dialog becomes the active layer, because posting and
      // isOurLayerView always go through its root.
      activeLayer = layerView = new LayerView(activity);

      switch (BuildConfig.TARGET_PLATFORM) {
        case UNITY:
          activeLayer = layerDialog = new LayerDialog(activity);
          break;
      }
      // A window disposed with the old layers is closed for the listeners.
      notifyOnLayerStateChangeListeners();
    }
  }

  void invalidateLayers(View layerToIgnore) {
    if (layerDialog != null) {
      layerDialog.invalidate(layerToIgnore);
    }

    if (layerPopupWindow != null) {
      layerPopupWindow.invalidate(layerToIgnore);
    }
  }

  /**
   * With saveViewState, the window's content views are extracted before it closes, which makes
   * canRestoreView true.
   */
  public void closeView(boolean saveViewState) {

    Window window = activeLayer.getWindow();

    if (window != null) {
      if (saveViewState) {
        restorableContent = window.extractContent();
      }
      window.close(saveViewState);
    }
  }

  /**
   * onDispose is skipped when saving so the extracted views stay usable for restoreView; the root
   * is then detached, the layer emptied and removed, listeners see the layer close, and
   * SOCIAL_BAR_CLOSE is sent.
   */
  void removeWindow(boolean saveViewState) {

    Window window = activeLayer.getWindow();

    if (window != null) {
      if (!saveViewState) {
        window.onDispose();
      }

      activeLayer.removeView(window.root);
      activeLayer.setWindow(null);
      activeLayer.removeSelf();
      notifyOnLayerStateChangeListeners();
      doAnalytics(null);
    }
  }

  private ArrayList<ContentView> restorableContent;

  public boolean canRestoreView() {
    return restorableContent != null;
  }

  public void restoreView() {

    // Each view is detached from any old parent first, because a view that still has a parent
    // cannot be added again.
    for (ContentView view : restorableContent) {
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      showContentView(view);
    }

    // Cleared so canRestoreView is false until the next saved close.
    restorableContent = null;
  }

  public void showContentView(ContentView view) {

    Window window = activeLayer.getWindow();

    // Only the first view creates a window: its root goes in at index 0, the active layer is
    // invalidated with the LayerView root passed in, listeners are told, and SOCIAL_BAR_OPEN is
    // sent, tagged with this first view; later views are just added to the existing window.
    if (window == null) {
      window = new Window(activity);
      activeLayer.setWindow(window);
      activeLayer.addView(window.root, 0);
      activeLayer.invalidate(layerView.root);
      notifyOnLayerStateChangeListeners();
      doAnalytics(view);
    }

    window.addContentView(view);
  }

  public void replaceContent(ContentView view) {

    Window window = activeLayer.getWindow();

    if (window != null) {
      window.replaceContent(view);
    }
  }

  /**
   * Returns false when there is no window, so callers can tell whether a view was removed.
   */
  public boolean removeContentView() {
    Window window = activeLayer.getWindow();

    if (window != null) {
      window.removeContentView();
    }

    return window != null;
  }

  private void doAnalytics(ContentView contentView) {
    if (contentView != null) {
      JsonObject data = new JsonObject();
      data.addProperty("source", contentView.getNameForAnalytics());
      Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_OPEN, data);
    } else {
      Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_CLOSE);
    }
  }

  private ArrayList<GetSocial.OnLayerStateChangeListener> onLayerStateChangeListeners = new ArrayList<>();

  public void addOnLayerStateChangeListener(GetSocial.OnLayerStateChangeListener listener) {
    onLayerStateChangeListeners.add(listener);
  }

  public void removeOnLayerStateChangeListener(GetSocial.OnLayerStateChangeListener listener) {
    onLayerStateChangeListeners.remove(listener);
  }

  private boolean open;

  private void notifyOnLayerStateChangeListeners() {
    // Listeners are called on a copy, so a listener may add or remove listeners during its
    // callback without breaking the loop.
    ArrayList<GetSocial.OnLayerStateChangeListener> listeners = new ArrayList<>(onLayerStateChangeListeners);

    // The open flag makes each change fire once: the window root added makes the child count 1 and
    // turns open to true, and only when the count falls back to 0 does onClose run.
    if (!open && activeLayer.getChildCount() > 0) {
      open = true;
      for (GetSocial.OnLayerStateChangeListener listener : listeners) {
        listener.onOpen();
      }
    } else if (open && activeLayer.getChildCount() == 0) {
      open = false;
      for (GetSocial.OnLayerStateChangeListener listener : listeners) {
        listener.onClose();
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * The action is dropped when no LayerView exists, i.e. before addToActivity.
   */
  public void post(Runnable action) {
    if (layerView != null && layerView.root != null) {
      layerView.root.post(action);
    }
  }

  public void postDelayed(Runnable action, int delayMillis) {
    if (layerView != null && layerView.root != null) {
      layerView.root.postDelayed(action, delayMillis);
    }
  }

  public boolean isOurLayerView(View v) {
    return v == layerView.root;
  }

  public ContentView getCurrentContentView() {
    if (activeLayer != null && activeLayer.getWindow() != null) {
      return activeLayer.getWindow().getCurrentContentView();
    }

    return null;
  }
}
