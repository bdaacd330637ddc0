/*
 * Keeps the MiFavor state of each activity in a static map. The constructor registers the
 * instance, and of() looks it up.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The MiFavor parts of one activity: the bottom bar placed in its decor view, and the colours
 * that ActionBarHelper sets for its indicator and option menu.
 */
public class ActivityCommon {
  /**
   * The map is static and unsynchronized, so registering and looking up belong on one thread.
   */
  private static final Map<Activity, ActivityCommon> COMMONS = new WeakHashMap<>();

  private final Activity activity;
  public int indicatorColor;
  public boolean indicatorLeft;
  /**
   * Null means no colour is set. UIUtils tints only when this is non-null.
   */
  public Integer optionMenuColor;

  public ActivityCommon(Activity activity) {
    this.activity = activity;
    // A second instance for the same activity replaces the first in the map.
    COMMONS.put(activity, this);
  }

  /** The ActivityCommon that [activity] made in its onCreate, or null. */
  public static ActivityCommon of(Activity activity) {
    return COMMONS.get(activity);
  }

  /** Puts the bottom bar, hidden, at the bottom of the decor view. */
  public void onCreate() {
    LinearLayout bar = new LinearLayout(activity);
    bar.setId(R.id.mfv_bottom_bar);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER);
    // GONE, so the bar takes no space until it is shown.
    bar.setVisibility(LinearLayout.GONE);
    ((ViewGroup) activity.getWindow().getDecorView()).addView(bar, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
  }

  /** The bottom bar. */
  public LinearLayout getFromDecor() {
    // Null until onCreate has added the bar.
    return activity.getWindow().getDecorView().findViewById(R.id.mfv_bottom_bar);
  }
}
