/*
 * Gives JS a native module named "DDReactBinding". Its constants carry the SDK's primary colour,
 * and its two methods pass a title and a bar-hiding flag straight to the host's
 * ActionBarCallbacks. Each call to createNativeModules builds a new module and stores the context
 * it was given, so getReactContext() returns null until React first asks for modules.
 */
package me.welretor.reactsdk;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The native module "DDReactBinding": the action bar's title and visibility, the SDK's colour. */
public class DDReactBindingPackage implements ReactPackage {
  private final ReactSDK mReactSDK;
  private final ActionBarCallbacks mActionBarCallbacks;
  private ReactApplicationContext mReactContext;

  public DDReactBindingPackage(ReactSDK reactSDK, ActionBarCallbacks actionBarCallbacks) {
    mReactSDK = reactSDK;
    mActionBarCallbacks = actionBarCallbacks;
  }

  public ReactApplicationContext getReactContext() {
    return mReactContext;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    mReactContext = reactContext;
    // The inner module reads mReactSDK and mActionBarCallbacks of this package instance, so a null
    // callbacks object only fails when JS calls setTitle or setNavigationBarHidden.
    return Collections.singletonList(new DDReactBindingModule(reactContext));
  }

  public class DDReactBindingModule extends ReactContextBaseJavaModule {

    DDReactBindingModule(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public String getName() {
      return "DDReactBinding";
    }

    @Override
    public Map<String, Object> getConstants() {
      // The colour goes to JS as the same string, unparsed: a ReactSDK built with "#009688" gives
      // primaryColor "#009688".
      return Collections.singletonMap("primaryColor", mReactSDK.getPrimaryColor());
    }

    @ReactMethod
    public void setTitle(String title) {
      mActionBarCallbacks.onSetTitle(title);
    }

    @ReactMethod
    public void setNavigationBarHidden(boolean shouldHide) {
      mActionBarCallbacks.onSetNavigationBarHidden(shouldHide);
    }
  }
}
