/*
 * React Native calls these two factory methods to collect the native modules and view managers
 * this package exposes to JavaScript, and each call builds fresh instances tied to the given
 * context.
 */
package cn.com.talletia.rn.bridge.rnpackage.sl;

import android.hardware.Sensor;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnmodel.sl.FmBusinessModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.RNSensor;
import cn.com.talletia.rn.bridge.rnview.sl.EXOReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.GlideImageView;
import cn.com.talletia.rn.bridge.rnview.sl.IJKMultiReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.IJKReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.LocalImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义业务的包
 */
public class SLIJKPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // The accelerometer module reuses a generic sensor module, configured by a module name and
        // an Android sensor type; copying into an ArrayList gives callers a list they can extend.
        return new ArrayList<>(Arrays.asList(
                new RNSensor(reactContext, "RNSensorsAccelerometer", Sensor.TYPE_ACCELEROMETER),
                new IOTCameraIJKModule(reactContext),
                new FmBusinessModule(reactContext)
        ));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactApplicationContext) {
        // This list stays the fixed-size Arrays.asList view, so adding to it throws; only the
        // image views receive the context.
        return Arrays.asList(
                new IJKReactVideo(),
                new IJKMultiReactVideo(),
                new EXOReactVideo(),
                new GlideImageView(reactApplicationContext),
                new LocalImageView(reactApplicationContext)
        );
    }
}
