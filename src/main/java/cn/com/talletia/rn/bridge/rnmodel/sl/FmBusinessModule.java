/*
 * React Native module that lets JS read the SCP server host name through a promise.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import cn.com.talletia.rn.bridge.FmUtils;

/**
 * Business settings for the JS pages: the cloud (SCP) server they talk to.
 */
public class FmBusinessModule extends ReactContextBaseJavaModule {

    public FmBusinessModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JS reaches the module as NativeModules.FmBusinessModule.
        return "FmBusinessModule";
    }

    @ReactMethod
    public void getScpServer(Promise promise) {
        // Always resolves and never rejects, passing on whatever FmUtils returns.
        promise.resolve(FmUtils.getScpServer());
    }
}
