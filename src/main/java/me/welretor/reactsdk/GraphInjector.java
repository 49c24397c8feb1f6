package me.welretor.reactsdk;

/** The host's Application hands each fragment its {@link ReactSDK}. */
public interface GraphInjector {
  void inject(ReactPluginFragment fragment);
}
