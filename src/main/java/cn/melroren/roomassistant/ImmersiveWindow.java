/*
 * Puts the activity window into edge-to-edge immersive mode with hidden system bars that come back
 * on a swipe, and pads a root view only for the display cutout and the on-screen keyboard. The
 * constructor installs an insets listener on the root that turns each insets pass into padding and
 * consumes the insets. enter() then sets the window flags and bar visibility for the running API
 * level and requests a fresh insets pass, which runs that listener again.
 */
package cn.melroren.roomassistant;

import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class ImmersiveWindow {
  private final Window window;
  private final View root;

  ImmersiveWindow(Window window, View root) {
    this.window = window;
    this.root = root;
    // Stops the view from applying its default system-window padding, so the listener below is the
    // only source of the root's padding.
    root.setFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int left;
      int top;
      int right;
      int bottom;
      // From API 30 each edge takes the larger of the cutout and keyboard insets. For example, an
      // 80px top notch with no keyboard gives top 80, and a 600px keyboard with no bottom cutout
      // gives bottom 600. Bar insets are not included, so bars swiped into view overlay the
      // content.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
        Insets input = insets.getInsets(WindowInsets.Type.ime());
        left = Math.max(cutout.left, input.left);
        top = Math.max(cutout.top, input.top);
        right = Math.max(cutout.right, input.right);
        bottom = Math.max(cutout.bottom, input.bottom);
      } else if (Build.VERSION.SDK_INT >= 28) {
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
          left = top = right = bottom = 0;
        } else {
          left = cutout.getSafeInsetLeft();
          top = cutout.getSafeInsetTop();
          right = cutout.getSafeInsetRight();
          bottom = cutout.getSafeInsetBottom();
        }
      } else {
        // There is no cutout API before 28, so the padding is cleared.
        left = top = right = bottom = 0;
      }
      // Padding changes only when some edge differs, so repeated passes with the same values do
      // not trigger a new layout.
      if (view.getPaddingLeft() != left || view.getPaddingTop() != top
          || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
        view.setPadding(left, top, right, bottom);
      }
      // Returning consumed insets stops dispatch to child views, so they do not pad themselves a
      // second time.
      if (Build.VERSION.SDK_INT >= 30) return WindowInsets.CONSUMED;
      // Older levels consume system-window and stable insets, plus the cutout from API 28, for the
      // same reason.
      @SuppressWarnings("deprecation") WindowInsets consumed =
          insets.consumeSystemWindowInsets().consumeStableInsets();
      return Build.VERSION.SDK_INT >= 28
          ? consumed.consumeDisplayCutout()
          : consumed;
    });
  }

  void enter() {
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      // API 30+ lays out into cutouts on every edge; 28–29 allows only short-edge cutouts.
      attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
    }
    if (Build.VERSION.SDK_INT >= 29) {
      window.setNavigationBarContrastEnforced(false);
      window.setStatusBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      window.setDecorFitsSystemWindows(false);
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        // Value 0 under both masks clears the light-bar appearance, so bar icons are drawn light
        // over the transparent bars.
        controller.setSystemBarsAppearance(0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } else {
      // Sticky immersive: the bars hide, reappear briefly on a swipe, and layout uses the full
      // stable screen size.
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    // Runs after the flag changes so the listener recomputes the padding for the new layout.
    root.requestApplyInsets();
  }
}
