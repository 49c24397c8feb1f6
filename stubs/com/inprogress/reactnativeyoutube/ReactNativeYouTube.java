// Stand-in for a React Native package.
package com.inprogress.reactnativeyoutube;

import com.facebook.react.ReactPackage;

public class ReactNativeYouTube implements ReactPackage {
}
