/*
 * Builds a player's video area: a TextureView that fits itself to the video, centred in this
 * frame. The controller gets the render view and, on every layout, the frame's size. renderType is
 * not read.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.content.Context;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * The video area of a player: a TextureView render (the render type 2 the player views ask for, which
 * snapshots read back) given to the controller, centred and kept at the video's aspect ratio.
 */
public class IjkPlayerVideoView extends FrameLayout {

    public IjkPlayerVideoView(Context context, IjkPlayerController controller, int renderType) {
        super(context);
        TextureRenderView renderView = new TextureRenderView(context);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controller.setRenderView(renderView);
        // Runs on each layout, so the controller always has the current size, including after
        // rotation or resize.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            controller.setSurfaceWidth(right - left);
            controller.setSurfaceHeight(bottom - top);
        });
    }

    private static class TextureRenderView extends TextureView implements IRenderView {
        private int videoWidth;
        private int videoHeight;
        /**
         * The sample ratio starts at 1:1, so square pixels are assumed until the player reports
         * otherwise.
         */
        private int videoSarNum = 1;
        private int videoSarDen = 1;

        TextureRenderView(Context context) {
            super(context);
        }

        @Override
        public void setVideoSize(int videoWidth, int videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            // Asks for a new measure, so onMeasure can refit to the new size.
            requestLayout();
        }

        @Override
        public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
            // A 0 or negative part is ignored, which also avoids a division by zero in onMeasure.
            if (videoSarNum > 0 && videoSarDen > 0) {
                this.videoSarNum = videoSarNum;
                this.videoSarDen = videoSarDen;
                requestLayout();
            }
        }

        @Override
        public void setVideoRotation(int degree) {
            // View.setRotation turns the drawn content around its centre. It does not swap the
            // measured width and height.
            setRotation(degree);
        }

        @Override
        public boolean shouldWaitForResize() {
            // False, so the player never waits for this view to resize before it starts.
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the spec sizes are used and the mode is ignored. An UNSPECIFIED spec whose size
            // is 0 skips the fit and measures 0.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
                // Display ratio = pixel ratio times the sample ratio. For example, 1920x1080 at
                // 1:1 gives 1.78.
                float videoRatio = (float) videoWidth * videoSarNum / (videoHeight * videoSarDen);
                // When the video is wider than the box, the width is kept and the height cut. A
                // 1.78 video in a 1000x1000 box gives 1000x562, centred by the frame's gravity.
                // When it is narrower, the height is kept and the width cut.
                if (videoRatio > (float) width / height) {
                    height = (int) (width / videoRatio);
                } else {
                    width = (int) (height * videoRatio);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
