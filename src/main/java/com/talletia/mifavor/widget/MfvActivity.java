/*
 * Adds access to the bottom bar's view, as found in the activity's decor view.
 */
package com.talletia.mifavor.widget;

import android.view.View;

/** An activity in the MiFavor style: it has the MiFavor bottom bar, found in its decor view. */
public interface MfvActivity extends IBottomBar {
  View getFromDecor();
}
