/*
 * Makes a ListFragment use this package's ListView in place of the platform one. It also exposes
 * IBottomBar by forwarding each bottom-bar call, with this fragment, to BottomBarHelper.
 */
package com.talletia.mifavor.widget;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.BottomBarHelper;

public class ListFragmentZTE extends ListFragment implements IBottomBar {

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Null when the inflated layout has no view with android.R.id.list, in which case the view is
    // returned unchanged.
    android.widget.ListView listView = view.findViewById(android.R.id.list);
    if (listView != null) {
      ViewGroup parent = (ViewGroup) listView.getParent();
      if (parent != null) {
        // Replace the platform list with this package's ListView, keeping id and layout params
        ListView listViewZTE = new ListView(getContext());
        // Keeping android.R.id.list lets the ListFragment base class, which looks its list up by
        // that id after onCreateView returns, bind its adapter to the replacement.
        listViewZTE.setId(android.R.id.list);
        // Draws the pressed or selected highlight behind the row contents rather than over them.
        listViewZTE.setDrawSelectorOnTop(false);
        parent.removeView(listView);
        // addView appends the new list as the parent's last child, reusing the removed view's
        // layout params, so its size rules match the old list.
        parent.addView(listViewZTE, listView.getLayoutParams());
      }
    }
    return view;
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

  public void setBottomBarOnActionBarLand(boolean onActionBarLand) {
    BottomBarHelper.setBottomBarOnActionBarLand(this, onActionBarLand);
  }
}
