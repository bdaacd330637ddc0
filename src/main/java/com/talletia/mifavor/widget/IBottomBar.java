/*
 * The calls that show or hide the MiFavor bottom bar, set its buttons by id, and add options from
 * a layout or menu resource.
 */
package com.talletia.mifavor.widget;

import android.view.View;

/** A host of the MiFavor bottom bar and its buttons. */
public interface IBottomBar {
  void SetBottomBarVisible(boolean isVisible);

  void SetBottomButtonEnable(int id, boolean isEnable);

  void SetBottomButtonText(int id, String text);

  void SetBottomButtonVisible(int id, boolean isVisible);

  View addBottomBarOptionMenu(View view, int resLayout);

  void addBottomBarOptionMenu(int resMenu);

  void setBottomBarOnActionBarLand(boolean onActionBarLand);
}
