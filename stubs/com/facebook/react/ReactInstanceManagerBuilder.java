// Stand-in for React Native's ReactInstanceManagerBuilder: collects the settings of a ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;
import com.facebook.react.uimanager.UIImplementationProvider;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    Application application;
    Activity currentActivity;
    String jsMainModulePath;
    String jsBundleFile;
    String bundleAssetName;
    LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;
    final List<ReactPackage> packages = new ArrayList<>();

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder setCurrentActivity(@Nullable Activity activity) {
        currentActivity = activity;
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        this.jsMainModulePath = jsMainModulePath;
        return this;
    }

    /**
     * This setter, and the ones down to setJsEngineAsHermes apart from setInitialLifecycleState,
     * store nothing here, unlike React Native's builder.
     */
    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        return this;
    }

    public ReactInstanceManagerBuilder setRedBoxHandler(@Nullable RedBoxHandler redBoxHandler) {
        return this;
    }

    public ReactInstanceManagerBuilder setJavaScriptExecutorFactory(@Nullable JavaScriptExecutorFactory factory) {
        return this;
    }

    public ReactInstanceManagerBuilder setUIImplementationProvider(@Nullable UIImplementationProvider provider) {
        return this;
    }

    public ReactInstanceManagerBuilder setJSIModulesPackage(@Nullable JSIModulePackage jsiModulePackage) {
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
        initialLifecycleState = state;
        return this;
    }

    public ReactInstanceManagerBuilder setJsEngineAsHermes(boolean hermes) {
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        this.jsBundleFile = jsBundleFile;
        return this;
    }

    public ReactInstanceManagerBuilder setBundleAssetName(@Nullable String bundleAssetName) {
        this.bundleAssetName = bundleAssetName;
        return this;
    }

    public ReactInstanceManager build() {
        // Only the application is checked here; React Native's builder also fails when developer
        // support is off and no bundle is set.
        if (application == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        return new ReactInstanceManager(this);
    }
}
