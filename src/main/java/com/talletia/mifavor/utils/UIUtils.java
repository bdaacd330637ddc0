/*
 * Holds static styling helpers for MiFavor activities. They are driven by the ActivityCommon
 * registered for each activity.
 */
package com.talletia.mifavor.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.Menu;

import com.talletia.mifavor.widget.ActivityCommon;

/** Styling helpers of the MiFavor screens. */
public final class UIUtils {
  private UIUtils() {
  }

  /** Tints the menu's icons with the activity's option-menu colour, once one is set. */
  public static void setMenuIconColor(Activity activity, Menu menu) {
    ActivityCommon common = ActivityCommon.of(activity);
    // With no ActivityCommon or no colour set, the icons keep their own colours.
    if (common == null || common.optionMenuColor == null) {
      return;
    }
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getIcon() != null) {
        // mutate gives this icon its own drawable state, so the tint does not reach other users of
        // the same drawable.
        menu.getItem(i).getIcon().mutate().setColorFilter(common.optionMenuColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
}
