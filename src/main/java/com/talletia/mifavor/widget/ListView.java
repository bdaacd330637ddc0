/*
 * A platform ListView built only from code, with the divider between rows removed.
 */
package com.talletia.mifavor.widget;

import android.content.Context;

/** The MiFavor list: a platform ListView without dividers. */
public class ListView extends android.widget.ListView {
  public ListView(Context context) {
    super(context);
    setDivider(null);
  }
}
