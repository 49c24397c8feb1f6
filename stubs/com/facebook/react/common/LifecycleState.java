// Stand-in for React Native.
package com.facebook.react.common;

public enum LifecycleState {
  RESUMED
}
