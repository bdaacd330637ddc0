/*
 * Static helpers that change an activity's colours in two ways. Some set the window's status and
 * navigation bars directly. Others write colour state into the activity's ActivityCommon, whose
 * fields are read when the indicator and option menu are drawn. The helpers keep no state of their
 * own; the indicator animation writes ActivityCommon on each frame.
 */
package unnamed;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;

import com.talletia.mifavor.widget.ActivityCommon;

/** Colours of a MiFavor activity's title, tab indicator, option menu, status bar and navigation bar. */
public final class ActionBarHelper {
  private ActionBarHelper() {
  }

  public static void setActionBarContentColor(Activity activity, int alpha, int color) {
    // alpha replaces the colour's own alpha; e.g. alpha 0x80 with 0xFFFF0000 gives 0x80FF0000.
    activity.setTitleColor(ColorUtils.setAlphaComponent(color, alpha));
  }

  /** As setActionBarContentColor, for a title that does not follow scrolling. */
  public static void setActionBarContentStaticColor(Activity activity, int alpha, int color) {
    setActionBarContentColor(activity, alpha, color);
  }

  public static void setIndicatorColor(Activity activity, int color) {
    ActivityCommon.of(activity).indicatorColor = color;
  }

  /** Sets the indicator of the left or right tab, at once or in a short colour change. */
  public static void setIndicatorColor(Activity activity, boolean isLeft, boolean isAnimation, int color) {
    // The side is set before the colour, so both paths colour the newly chosen side.
    ActivityCommon.of(activity).indicatorLeft = isLeft;
    if (isAnimation) {
      setIndicatorColorChange(activity, color);
    } else {
      setIndicatorColor(activity, color);
    }
  }

  /** Changes the indicator colour gradually from the present one to [dstColor]. */
  public static void setIndicatorColorChange(Activity activity, int dstColor) {
    ActivityCommon common = ActivityCommon.of(activity);
    // ArgbEvaluator blends each channel separately, starting from the colour held when the call is
    // made.
    ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), common.indicatorColor, dstColor);
    animator.addUpdateListener(a -> common.indicatorColor = (Integer) a.getAnimatedValue());
    // Runs for 200 ms; ValueAnimator needs a Looper thread, normally the main one.
    animator.setDuration(200).start();
  }

  /** The MiFavor default: a white navigation bar. */
  public static void setNavigationBarColor(Activity activity) {
    setNavigationBarColor(activity, Color.WHITE);
  }

  public static void setNavigationBarColor(Activity activity, int color) {
    activity.getWindow().setNavigationBarColor(color);
  }

  public static void setNavigationDividerColor(Activity activity, int color) {
    activity.getWindow().setNavigationBarDividerColor(color);
  }

  /** The colour UIUtils.setMenuIconColor gives the option menu's icons. */
  public static void setOptionMenuColor(Activity activity, int color) {
    ActivityCommon.of(activity).optionMenuColor = color;
    // Invalidating makes the menu be prepared again, so the new colour is used.
    activity.invalidateOptionsMenu();
  }

  /** Draws [drawable] behind a transparent status bar. */
  public static void setStatusBackground(Activity activity, Drawable drawable) {
    Window window = activity.getWindow();
    // With a transparent bar, the window's background drawable shows through behind it.
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setBackgroundDrawable(drawable);
  }

  /** Dark status-bar icons for a dark [color], light ones otherwise. */
  public static void setStatusBarForeColor(Activity activity, int color) {
    View decor = activity.getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();
    // Other visibility flags are kept; e.g. Color.BLACK (luminance 0) sets the light-status-bar
    // flag and Color.WHITE (luminance 1) clears it.
    decor.setSystemUiVisibility(ColorUtils.calculateLuminance(color) < 0.5
        ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }
}
