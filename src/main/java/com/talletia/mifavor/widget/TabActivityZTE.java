/*
 * Gives the platform TabActivity the same MfvActivity behaviour as ListActivityZTE. onCreate
 * creates an ActivityCommon and runs its onCreate, and getFromDecor reads from it. Bottom-bar
 * calls go to BottomBarHelper, and colour calls for the action bar, indicator, status bar,
 * navigation bar and option menu go to ActionBarHelper. Menu icons are tinted through UIUtils
 * whenever the options menu is prepared. The only state held here is the ActivityCommon reference,
 * so getFromDecor must not be called before onCreate.
 */
package com.talletia.mifavor.widget;

import android.app.TabActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;

import com.talletia.mifavor.utils.UIUtils;

import unnamed.ActionBarHelper;
import unnamed.BottomBarHelper;

@Deprecated
public class TabActivityZTE extends TabActivity implements MfvActivity {
  /**
   * Null until onCreate; each onCreate call replaces it with a new instance bound to this
   * activity.
   */
  public ActivityCommon activityCommon;

  public TabActivityZTE() {
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built after super.onCreate, so TabActivity's own setup has finished before
    // ActivityCommon.onCreate runs.
    this.activityCommon = new ActivityCommon(this);
    this.activityCommon.onCreate();
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    // Tinting happens before the superclass decides whether the menu is shown, and repeats each
    // time the menu is prepared.
    UIUtils.setMenuIconColor(this, menu);
    return super.onPrepareOptionsMenu(menu);
  }

  public void SetBottomBarVisible(boolean isVisible) {
    BottomBarHelper.setBottomBarVisible(this, isVisible);
  }

  public void SetBottomButtonEnable(int id, boolean isEnable) {
    BottomBarHelper.setBottomButtonEnable(this, id, isEnable);
  }

  public void SetBottomButtonText(int id, String text) {
    BottomBarHelper.setBottomButtonText(this, id, text);
  }

  public void SetBottomButtonVisible(int id, boolean isVisible) {
    BottomBarHelper.setBottomButtonVisible(this, id, isVisible);
  }

  public View addBottomBarOptionMenu(View view, int resLayout) {
    return BottomBarHelper.addBottomBarOptionMenu(this, view, resLayout);
  }

  public void addBottomBarOptionMenu(int resMenu) {
    BottomBarHelper.addBottomBarOptionMenu(this, resMenu);
  }

  public View getFromDecor() {
    return this.activityCommon.getFromDecor();
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Only forwards to the superclass; icon tinting is done in onPrepareOptionsMenu, which runs
    // after this when the menu is built.
    return super.onCreateOptionsMenu(menu);
  }

  public void setActionBarContentColor(int alpha, int color) {
    ActionBarHelper.setActionBarContentColor(this, alpha, color);
  }

  public void setActionBarContentStaticColor(int alpha, int color) {
    ActionBarHelper.setActionBarContentStaticColor(this, alpha, color);
  }

  public void setBottomBarOnActionBarLand(boolean onActionBarLand) {
    BottomBarHelper.setBottomBarOnActionBarLand(this, onActionBarLand);
  }

  public void setIndicatorColor(int color) {
    ActionBarHelper.setIndicatorColor(this, color);
  }

  /**
   * Passes the side and animation flags through unchanged to ActionBarHelper.
   */
  public void setIndicatorColor(boolean isLeft, boolean isAnimation, int color) {
    ActionBarHelper.setIndicatorColor(this, isLeft, isAnimation, color);
  }

  public void setIndicatorColorChange(int dstColor) {
    ActionBarHelper.setIndicatorColorChange(this, dstColor);
  }

  public void setNavigationBarColor() {
    ActionBarHelper.setNavigationBarColor(this);
  }

  public void setNavigationBarColor(int color) {
    ActionBarHelper.setNavigationBarColor(this, color);
  }

  public void setNavigationDividerColor(int color){
    ActionBarHelper.setNavigationDividerColor(this, color);
  }

  public void setOptionMenuColor(int color) {
    ActionBarHelper.setOptionMenuColor(this, color);
  }

  public void setStatusBackground(Drawable drawable) {
    ActionBarHelper.setStatusBackground(this, drawable);
  }

  public void setStatusBarForeColor(int color) {
    ActionBarHelper.setStatusBarForeColor(this, color);
  }
}
