// Stand-in for React Native.
package com.facebook.react.modules.core;

import android.util.Log;

public class DeviceEventManagerModule {
  public static class RCTDeviceEventEmitter {
    /**
     * Only logs, where React Native sends the event to JS.
     */
    public void emit(String eventName, Object data) {
      Log.i("ReactNative", "JS event " + eventName + " " + data);
    }
  }
}
