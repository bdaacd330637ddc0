/*
 * Exposes to React Native a Fresco-backed ReactImageView whose picture is loaded by Glide from a
 * JSON imageData prop. createViewInstance stores its context, which setImageData then uses for
 * every Glide request, so a view must have been created before the prop is applied. An
 * encryptmethod of 0 loads the URL directly; any other value wraps the URL, the method and a
 * session key derived from oid, wlanmac and mediakey into a Picture model for Glide.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.entity.glideForEncryptPicture.Picture;
import com.welvitor.homecare.utils.CameraUtils;
import com.welvitor.homecare.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideImageView extends SimpleViewManager<ReactImageView> {

    public static final String TAG = "GlideImageView";
    private Context context;
    public ReactApplicationContext mCallerContext;


    /**
     * Keeps the application context to pass as caller context to each ReactImageView.
     */
    public GlideImageView(ReactApplicationContext context) {

        this.mCallerContext = context;
    }

    /**
     * url, encryptmethod, mediakey, oid and wlanmac are all required. Malformed JSON or a missing
     * key is only logged, and the view keeps its previous image; so does an unset (null) prop.
     */
    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView view, String imageData) {
        Log.d(TAG, "setImageData: data = "+imageData);
        if (imageData == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(imageData);
            String imageUrl = jsonObject.getString("url");
            int encryptMethod = jsonObject.getInt("encryptmethod");
            String mediaKey = jsonObject.getString("mediakey");
            // oid and wlanmac are upper-cased before the session key is derived from them, so
            // 'ab12' and 'AB12' yield the same key.
            String oid = jsonObject.getString("oid").toUpperCase();
            String wlanMac = StringUtil.trim(jsonObject.getString("wlanmac")).toUpperCase();

            if(encryptMethod == 0){
                Glide.with(context).load(imageUrl).into(view);
            }else {
                Picture picture = new Picture(imageUrl, encryptMethod,
                        CameraUtils.getBytesSessionKey(oid,wlanMac,mediaKey));
                Glide.with(context).load(picture).into(view);
            }

        } catch (JSONException e) {
            Log.d(TAG, "setImageData: JSONException = "+e);
        }

    }

    @NonNull
    @Override
    public ReactImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance: ");
        context = reactContext;
         return new ReactImageView(context, Fresco.newDraweeControllerBuilder(), null,
                mCallerContext);
    }

    @NonNull
    @Override
    public String getName() {
        // The tag doubles as the component name, so JavaScript must refer to this view as
        // GlideImageView.
        return TAG;
    }
}
