/*
 * Starts the example activity with the plugin URL from the plugin.url system property, or an empty
 * string when it is unset. For an http(s) URL it waits for the download. It then prints the action
 * bar's title, its colour and the latest toast.
 */
package me.welretor.reactsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void run() throws InterruptedException {
    ShadowLog.stream = System.out;
    String pluginUrl = System.getProperty("plugin.url", "");
    ExampleActivity activity = ReactPluginFragmentTest.start(pluginUrl).get();
    if (!ReactUtils.isLocal(pluginUrl)) {
      ReactPluginFragmentTest.awaitDownload();
    }
    // Integer.toHexString(0xFF009688) gives "ff009688", alpha included.
    System.out.println("Title: " + activity.getSupportActionBar().getTitle() + ", colour: #"
        + Integer.toHexString(ReactPluginFragmentTest.actionBarColor(activity)) + ", last toast: "
        + ShadowToast.getTextOfLatestToast());
  }
}
