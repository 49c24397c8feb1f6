// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext {
  private final Map<Class<?>, NativeModule> mNativeModules = new HashMap<>();
  private final NativeModuleCallExceptionHandler mExceptionHandler;

  public ReactApplicationContext(NativeModuleCallExceptionHandler exceptionHandler) {
    mExceptionHandler = exceptionHandler;
  }

  public void addNativeModules(List<NativeModule> nativeModules) {
    for (NativeModule nativeModule : nativeModules) {
      mNativeModules.put(nativeModule.getClass(), nativeModule);
    }
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleClass) {
    return nativeModuleClass.cast(mNativeModules.get(nativeModuleClass));
  }

  /**
   * Returns a new plain instance, unlike React Native, which returns a proxy that calls into JS.
   */
  public <T> T getJSModule(Class<T> jsModule) {
    try {
      return jsModule.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public void handleException(Exception e) {
    mExceptionHandler.handleException(e);
  }
}
