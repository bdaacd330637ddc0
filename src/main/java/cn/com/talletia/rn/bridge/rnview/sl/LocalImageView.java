/*
 * React Native view manager, named "LocalImageView", that shows a local file in a ReactImageView
 * through its "imageData" prop. Image files are loaded directly with Glide. For anything else, the
 * cover manager is asked for a cover path: an existing cover file is loaded at once, and otherwise
 * a cover is requested while the view is attached and loaded when the callback returns a path. The
 * context stored by createViewInstance is used by every later prop call, and coverListeners ties
 * each view to its current listener so that a late cover for an older path is dropped.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.VideoCoverLoadManager;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 展示本地图片和视频封面。
 * 图片直接使用glide展示，视频通过封面管理模块获取封面后使用glide展示。
 */

public class LocalImageView extends SimpleViewManager<ReactImageView> {
    public static final String TAG="LocalImageView" ;
    private final ReactApplicationContext mCallerContext;
    private final VideoCoverLoadManager manager;
    /**
     * Set only by createViewInstance, which must run before setImageData; it is later cast to
     * ThemedReactContext to reach the UI queue.
     */
    private Context context;
    /** The cover listener of each view's current path; a path set again drops the earlier one. */
    private final Map<View, View.OnAttachStateChangeListener> coverListeners = new WeakHashMap<>();

    public LocalImageView(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
        // Cover manager from the app-wide VideoCoverLoadUtil singleton, shared by all views of
        // this manager.
        manager = VideoCoverLoadUtil.getInstance(mCallerContext.getApplicationContext()).getManager();
    }

    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView view, String filePath) {
        Log.d(TAG, "setImageData: filePath = " + filePath);
        // An empty path returns before the old listener is removed, so a cover for the previous
        // path can still arrive.
        if (TextUtils.isEmpty(filePath)){
            return;
        }
        // A view set again, as a list recycles a row, drops the listener of its earlier path.
        view.removeOnAttachStateChangeListener(coverListeners.remove(view));
        try{
            // FileUtil decides the type; anything not reported as an image is handled as a video.
            if(FileUtil.isImageFile(filePath)){
                Log.d(TAG, "setImageData: " + filePath +" is image");
                // 图片使用Glide展示，从本地url地址获取图片展示
                Glide.with(context).load(filePath).into(view);
            }else {
                Log.d(TAG, "setImageData: "+filePath + " is video");
                // 视频通过封面管理模块获取封面路径
                String coverPath = manager.getCoverPath(context.getApplicationContext(), "local", filePath);
                // The cached path is used only if it is non-empty and the file exists; otherwise
                // the cover is requested.
                if (!TextUtils.isEmpty(coverPath)
                        && new File(coverPath).exists()) {
                    // 已有视频封面文件，直接用glide加载显示
                    Log.d(TAG, "setImageData: coverPath = " + coverPath);
                    Glide.with(context).load(coverPath).into(view);
                } else {
                    // One bean per path set, reused and registered again on each attach.
                    final CoverBean coverBean = new CoverBean();
                    // Registration is deferred until the view is attached, or made at once if it is
                    // attached already. On detach the bean is only marked invisible and is not
                    // unregistered, and each attach registers again with the same bean.
                    View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View attachView) {
                            Log.d(TAG, "setImageData: onViewAttachedToWindow");
                            // 首先配置CoverBean，而后注册
                            coverBean.setVideoType("local");
                            coverBean.setVideoPath(filePath);
                            coverBean.setVisible(true);
                            manager.registerCoverCallback(context.getApplicationContext(), coverBean,
                                    coverPath -> showCoverOnUiThread(attachView, coverPath));
                        }

                        @Override
                        public void onViewDetachedFromWindow(View attachView) {
                            Log.d(TAG, "setImageData: onViewDetachedFromWindow");
                            coverBean.setVisible(false);
                        }

                        // The cover callback is posted to the UI queue before Glide touches the
                        // view, and is dropped if the view has been given another path since.
                        private void showCoverOnUiThread(View attachView, String coverPath) {
                            ((ThemedReactContext) context).runOnUiQueueThread(() -> {
                                // Identity check. Example: a row is given path A and then path B;
                                // when A's cover arrives, the map holds B's listener, so A's cover
                                // is not shown.
                                if (coverListeners.get(attachView) == this) {
                                    showCover(coverPath, attachView);
                                }
                            });
                        }

                        private void showCover(String coverPath, View attachView) {
                            Glide.with(context).load(coverPath).into((ImageView) attachView);
                        }
                    };
                    // Recorded before any registration, so the identity check in the callback
                    // already passes for this listener.
                    coverListeners.put(view, listener);
                    view.addOnAttachStateChangeListener(listener);
                    // An attach that happened earlier will not fire again, so the listener is
                    // called by hand.
                    if (view.isAttachedToWindow()) {
                        listener.onViewAttachedToWindow(view);
                    }
                }
            }
        } catch (Exception e){
            // Any failure while loading is printed and the view keeps its current content.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ReactImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");
        // Overwritten for each view created, so setImageData uses the context of the most recently
        // created view.
        this.context = reactContext;
        return new ReactImageView(context, Fresco.newDraweeControllerBuilder(), null, mCallerContext);
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }
}
