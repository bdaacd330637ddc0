// Stand-in for media3's AspectRatioFrameLayout (media3 not used here, see README): the resize modes.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }
}
