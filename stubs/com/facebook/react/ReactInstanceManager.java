// Stand-in for React Native.
package com.facebook.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactInstanceManager {
  private final ReactInstanceManagerBuilder mConfig;
  private ReactApplicationContext mReactContext;
  private Activity mCurrentActivity;
  private DefaultHardwareBackBtnHandler mBackBtnHandler;

  ReactInstanceManager(ReactInstanceManagerBuilder config) {
    mConfig = config;
  }

  public static ReactInstanceManagerBuilder builder() {
    return new ReactInstanceManagerBuilder();
  }

  void runApplication(String moduleName) {
    if (mReactContext == null) {
      mReactContext = new ReactApplicationContext(mConfig.mExceptionHandler);
      for (ReactPackage reactPackage : mConfig.mPackages) {
        mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
      }
    }
    Log.i("ReactNative", "Running " + moduleName + " from " + mConfig.mJSSource + ", module "
        + mConfig.mJSMainModuleName + ", dev " + mConfig.mUseDeveloperSupport);
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    mCurrentActivity = activity;
    mBackBtnHandler = defaultBackButtonImpl;
    Log.i("ReactNative", "Host resumed");
  }

  public void onHostPause(Activity activity) {
    Log.i("ReactNative", "Host paused");
  }

  public void onHostDestroy(Activity activity) {
    Log.i("ReactNative", "Host destroyed");
  }

  public void destroy() {
    mReactContext = null;
    Log.i("ReactNative", "Destroyed");
  }

  /**
   * Always calls the default back handler, unlike React Native, which first hands the press to JS
   * while a context is running.
   */
  public void onBackPressed() {
    mBackBtnHandler.invokeDefaultOnBackPressed();
  }

  public void showDevOptionsDialog() {
    if (mConfig.mUseDeveloperSupport) {
      new AlertDialog.Builder(mCurrentActivity).setTitle("React Native developer options").show();
    }
  }
}
