package me.welretor.reactsdk;

/** What the host configures, such as the primary colour "#3F51B5". */
public class ReactSDK {
  private final String mPrimaryColor;

  public ReactSDK(String primaryColor) {
    mPrimaryColor = primaryColor;
  }

  public String getPrimaryColor() {
    return mPrimaryColor;
  }
}
