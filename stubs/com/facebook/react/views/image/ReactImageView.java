// Stand-in for React Native's ReactImageView: the image view of JS <Image>, here a plain ImageView.
package com.facebook.react.views.image;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public class ReactImageView extends ImageView {
    public ReactImageView(Context context, AbstractDraweeControllerBuilder draweeControllerBuilder,
                          @Nullable GlobalImageLoadListener globalImageLoadListener, @Nullable Object callerContext) {
        // The builder, listener and caller context are ignored here; React Native's view extends
        // GenericDraweeView and loads images through them.
        super(context);
    }
}
