/*
 * Each public method turns its host into an Activity, takes that activity's bar from
 * ActivityCommon and changes it: its visibility, a button by id, added views, buttons built from a
 * menu, or its gravity. Buttons built from a menu carry the menu item ids, so the setters that
 * take an id work on them.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talletia.mifavor.widget.ActivityCommon;
import com.talletia.mifavor.widget.IBottomBar;

/** The MiFavor bottom bar of a host (an activity, or a fragment's activity): its buttons and place. */
public final class BottomBarHelper {
  private BottomBarHelper() {
  }

  private static Activity activityOf(IBottomBar host) {
    // Any host that is not an android.app.Fragment must be an Activity, or the cast throws; a
    // detached fragment yields null.
    return host instanceof Fragment ? ((Fragment) host).getActivity() : (Activity) host;
  }

  private static LinearLayout bar(IBottomBar host) {
    return ActivityCommon.of(activityOf(host)).getFromDecor();
  }

  public static void setBottomBarVisible(IBottomBar host, boolean isVisible) {
    bar(host).setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public static void setBottomButtonEnable(IBottomBar host, int id, boolean isEnable) {
    // The id must belong to a child of the bar, or findViewById returns null and this line throws;
    // the same holds for the other setters that take an id.
    bar(host).findViewById(id).setEnabled(isEnable);
  }

  public static void setBottomButtonText(IBottomBar host, int id, String text) {
    ((TextView) bar(host).findViewById(id)).setText(text);
  }

  public static void setBottomButtonVisible(IBottomBar host, int id, boolean isVisible) {
    bar(host).findViewById(id).setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /** Adds [view] to the bar, or when it is null the layout [resLayout]; returns what was added. */
  public static View addBottomBarOptionMenu(IBottomBar host, View view, int resLayout) {
    LinearLayout bar = bar(host);
    // Inflating against the bar without attaching gives the view LinearLayout params; addView then
    // attaches it exactly once.
    View added = view != null ? view : LayoutInflater.from(bar.getContext()).inflate(resLayout, bar, false);
    bar.addView(added);
    return added;
  }

  /** Adds one button per item of the menu [resMenu]; a tap goes to the activity's onOptionsItemSelected. */
  public static void addBottomBarOptionMenu(IBottomBar host, int resMenu) {
    Activity activity = activityOf(host);
    LinearLayout bar = bar(host);
    // The PopupMenu is never shown; it only supplies an empty Menu to inflate into.
    Menu menu = new PopupMenu(activity, bar).getMenu();
    activity.getMenuInflater().inflate(resMenu, menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      Button button = new Button(activity);
      button.setId(item.getItemId());
      button.setText(item.getTitle());
      button.setEnabled(item.isEnabled());
      button.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
      // Taps reach the same onOptionsItemSelected as action-bar items do.
      button.setOnClickListener(v -> activity.onOptionsItemSelected(item));
      // Zero width with weight 1 splits the bar equally; e.g. three items take a third each.
      bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
  }

  /** In landscape the bar can sit at the top, on the action bar's line, instead of the bottom. */
  public static void setBottomBarOnActionBarLand(IBottomBar host, boolean onActionBarLand) {
    LinearLayout bar = bar(host);
    // The orientation is read only once, at the time of the call.
    boolean land = bar.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // The cast requires the bar's parent to be a FrameLayout.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
    params.gravity = onActionBarLand && land ? Gravity.TOP : Gravity.BOTTOM;
    bar.setLayoutParams(params);
  }
}
