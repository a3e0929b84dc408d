/*
 * Hands React Native one RNEpnswipeitModule, bound to the context it is given, and no view
 * managers.
 */
package com.syneno.epnswipeit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app registers (in getPackages(), or by autolinking) to load
 * RNEpnswipeitModule. The module has no views.
 */
public class RNEpnswipeitPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module for each call. Host and packageLoadsTheModuleUnderItsJsName both load it
        // this way, so the package's wiring is covered too.
        return Collections.<NativeModule>singletonList(new RNEpnswipeitModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
