// Stand-in for React Native's ReactRootView: the view a JS app is mounted in. With no JS engine it
// stays empty; it keeps the app's name and launch properties.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager reactInstanceManager;
    private String jsModuleName;
    private Bundle appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      @Nullable Bundle initialProperties) {
        // A second start replaces the manager here; React Native's root view fails an assertion
        // when already attached.
        this.reactInstanceManager = reactInstanceManager;
        jsModuleName = moduleName;
        appProperties = initialProperties;
        reactInstanceManager.createReactContextInBackground();
        System.out.println("[RN host] runApplication " + moduleName + " " + initialProperties);
    }

    public void unmountReactApplication() {
        reactInstanceManager = null;
    }

    @Nullable
    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public String getJSModuleName() {
        return jsModuleName;
    }

    @Nullable
    public Bundle getAppProperties() {
        return appProperties;
    }
}
