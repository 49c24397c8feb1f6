// Stand-in for React Native.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
  final List<ReactPackage> mPackages = new ArrayList<>();
  boolean mUseDeveloperSupport;
  NativeModuleCallExceptionHandler mExceptionHandler;
  String mJSMainModuleName;
  String mJSSource;

  /**
   * The application is ignored here, unlike React Native, whose build() requires one.
   */
  public ReactInstanceManagerBuilder setApplication(Application application) {
    return this;
  }

  public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
    mPackages.add(reactPackage);
    return this;
  }

  public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
    mUseDeveloperSupport = useDeveloperSupport;
    return this;
  }

  public ReactInstanceManagerBuilder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
    mExceptionHandler = handler;
    return this;
  }

  public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
    return this;
  }

  public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
    mJSSource = "asset " + bundleAssetName;
    return this;
  }

  public ReactInstanceManagerBuilder setJSMainModuleName(String jsMainModuleName) {
    mJSMainModuleName = jsMainModuleName;
    return this;
  }

  public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
    mJSSource = jsBundleFile;
    return this;
  }

  public ReactInstanceManager build() {
    return new ReactInstanceManager(this);
  }
}
