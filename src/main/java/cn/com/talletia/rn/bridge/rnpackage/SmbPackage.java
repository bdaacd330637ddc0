/*
 * React Native package that contributes one native module, SmbUtilsModule, and no view managers.
 */
package cn.com.talletia.rn.bridge.rnpackage;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnmodel.SmbUtilsModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The NAS package: the SMB module, no views.
 */
public class SmbPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A fresh SmbUtilsModule is built each time the host asks, bound to that React context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SmbUtilsModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Returns an immutable empty list, so this package adds no native views.
        return Collections.emptyList();
    }
}
