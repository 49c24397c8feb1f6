package me.welretor.reactsdk;

/** What JS may do to the host's action bar, through {@link DDReactBindingPackage}. */
public interface ActionBarCallbacks {
  void onSetTitle(String title);

  void onSetNavigationBarHidden(boolean shouldHide);
}
