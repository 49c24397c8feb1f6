// Stand-in for React Native.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private ReactInstanceManager mReactInstanceManager;

  public ReactRootView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mReactInstanceManager = reactInstanceManager;
    reactInstanceManager.runApplication(moduleName);
  }

  /**
   * Only forgets the manager and logs, where React Native also detaches the running JS app.
   */
  public void unmountReactApplication() {
    mReactInstanceManager = null;
    Log.i("ReactNative", "Unmounted");
  }

  public ReactInstanceManager getReactInstanceManager() {
    return mReactInstanceManager;
  }
}
