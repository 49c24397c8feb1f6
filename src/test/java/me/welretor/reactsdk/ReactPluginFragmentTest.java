/*
 * Drives ExampleActivity and its ReactPluginFragment under Robolectric against a local HTTP
 * server. The server answers with the three bytes "new" and a settable status, and counts its
 * requests. The React Native stubs log each lifecycle step under the tag ReactNative, so most
 * checks read that log. Other checks read toasts, started intents, the action bar and
 * Agenda.bundle in the app's files directory. JUnit builds a new instance, and so a new server,
 * for each test; the server answers only after the test calls start() and is stopped after every
 * test.
 */
package me.welretor.reactsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.*;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReactPluginFragmentTest {
  /**
   * Port 0 lets the system pick a free port, which mRemoteUrl then reads back.
   */
  private final HttpServer mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  /**
   * Volatile because the server's handler thread reads it while the test thread sets it.
   */
  private volatile int mStatus = 200;
  /**
   * Incremented on the server's thread and read by the test thread.
   */
  private volatile int mRequests;
  private final File mBundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Agenda.bundle");
  /**
   * The last path segment Agenda.bundle gives module name Agenda, so the download lands in
   * mBundle.
   */
  private final String mRemoteUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/plugins/Agenda.bundle";

  public ReactPluginFragmentTest() throws Exception {
    // Until the server starts, a request waits in its backlog.
    mServer.createContext("/", exchange -> {
      mRequests++;
      // A content length of 3 matches the three bytes of "new".
      exchange.sendResponseHeaders(mStatus, 3);
      exchange.getResponseBody().write("new".getBytes());
      exchange.close();
    });
  }

  @After
  public void stopServer() {
    mServer.stop(0);
  }

  static ActivityController<ExampleActivity> start(String pluginUrl) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
        .putExtra(ReactPluginFragment.ARGS, pluginUrl);
    // setup() runs create, start, postCreate, resume and visible, so the fragment is resumed when
    // this returns.
    return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
  }

  // Runs the main looper until the download's result is handled.
  static void awaitDownload() throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // The first idle runs what is already posted. Polling then waits up to 1000 × 10 ms, about ten
    // seconds, for the download thread to post, and the last idle runs that post.
    looper.idle();
    for (int i = 0; i < 1000 && looper.isIdle(); i++) {
      Thread.sleep(10);
    }
    looper.idle();
  }

  static int actionBarColor(Activity activity) {
    View container = activity.findViewById(R.id.action_bar_container);
    // Reads the private mBackground field by reflection and casts it to ColorDrawable, so any
    // other drawable type throws ClassCastException.
    return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
  }

  private static String reactLog() {
    return ShadowLog.getLogsForTag("ReactNative").toString();
  }

  private static ReactApplicationContext reactContext(Activity activity) {
    // Null before a React app has run, because the stub creates the context in runApplication.
    return ((ReactRootView) activity.findViewById(R.id.react_view)).getReactInstanceManager().getCurrentReactContext();
  }

  @Test
  public void remotePluginIsDownloadedAndStartedAndShownAgainWhenRecreated() throws Exception {
    ActivityController<ExampleActivity> controller = start(mRemoteUrl);
    ExampleActivity activity = controller.get();
    View progressBar = activity.findViewById(R.id.progressBar);
    // While the server is not started, the download hangs: the spinner shows, no title is set and
    // the bar uses the injected colour with full alpha.
    assertEquals(View.VISIBLE, progressBar.getVisibility());
    assertNull(activity.getSupportActionBar().getTitle());
    assertEquals(0xFF009688, actionBarColor(activity));
    mServer.start();
    awaitDownload();
    assertEquals("new", new String(Files.readAllBytes(mBundle.toPath())));
    assertEquals(View.INVISIBLE, progressBar.getVisibility());
    // A downloaded plugin runs from the bundle file, with module agenda.android and developer
    // support off.
    assertTrue(reactLog().contains("Running Agenda from " + mBundle + ", module agenda.android, dev false"));
    ShadowLog.clear();
    controller.recreate();
    // Recreation destroys the old instance and runs again from the bundle without a second
    // request, so mRequests stays 1.
    assertTrue(reactLog().matches("(?s).*Destroyed.*Running Agenda.*"));
    assertEquals(1, mRequests);
  }

  @Test
  public void blankUrlShowsToastAndDownloadsNothing() {
    start(" ");
    assertEquals("Invalid plugin URL", ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowLog.getLogsForTag("ReactPluginFragment").get(0).msg.startsWith("bad url"));
  }

  @Test
  public void failedDownloadShowsTheEarlierBundleIfAny() throws Exception {
    // With status 500, download() throws and no bundle exists yet, so nothing runs and only the
    // toast appears.
    mStatus = 500;
    mServer.start();
    start(mRemoteUrl);
    awaitDownload();
    assertEquals("Failed to download latest version", ShadowToast.getTextOfLatestToast());
    assertEquals("[]", reactLog());
    // A bundle written by hand stands for an earlier good download; the failed request must leave
    // it intact and still run it.
    Files.write(mBundle.toPath(), "old".getBytes());
    start(mRemoteUrl);
    awaitDownload();
    assertEquals("old", new String(Files.readAllBytes(mBundle.toPath())));
    assertTrue(reactLog().contains("Running Agenda"));
  }

  @Test
  public void pauseAndResumeReachJsAndTheHostAndDeliverTheDownload() throws Exception {
    // While paused, the finished download is not acted on, so the log stays empty until resume.
    ActivityController<ExampleActivity> controller = start(mRemoteUrl).pause();
    mServer.start();
    awaitDownload();
    assertEquals("[]", reactLog());
    controller.resume();
    assertTrue(reactLog().contains("Running Agenda"));
    ShadowLog.clear();
    controller.pause().resume().pause().stop().destroy();
    // The expected order is: pause sends viewDidDisappear before the host pauses, and resume sends
    // viewDidAppear after the host resumes. Destroy then unmounts before the host is destroyed.
    assertTrue(reactLog().matches("(?s).*event viewDidDisappear.*Host paused.*Host resumed.*event viewDidAppear"
        + ".*Unmounted.*Host destroyed.*"));
  }

  @Test
  public void localPluginStartsFromItsAssetAndAsksForOverlayAndTakesKeys() {
    ExampleActivity activity = start("Agenda").get();
    // A plain name counts as local: it runs from the asset index.android.bundle with developer
    // support on.
    assertTrue(reactLog().contains("Running Agenda from asset index.android.bundle, module index.android, dev true"));
    ShadowActivity shadowActivity = shadowOf(activity);
    Intent intent = shadowActivity.getNextStartedActivity();
    // A local plugin opens the overlay settings screen for this package, and a cancelled result
    // makes it ask again.
    assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.getAction());
    assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    shadowActivity.receiveResult(intent, Activity.RESULT_CANCELED, null);
    assertEquals(intent.getAction(), shadowActivity.getNextStartedActivity().getAction());
    // The menu key opens the stub's developer options dialog, which appears only when developer
    // support is on.
    activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // Back travels through the stub manager to invokeDefaultOnBackPressed, so the activity
    // finishes.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    activity = start("Agenda").get();
    // The home item finishes the activity as well.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void jsSetsTitleAndHidesBarOnlyWhileResumedAndOnlyItsFirstErrorShowsAToast() {
    ActivityController<ExampleActivity> controller = start("Agenda");
    ActionBar actionBar = controller.get().getSupportActionBar();
    DDReactBindingPackage.DDReactBindingModule module =
        reactContext(controller.get()).getNativeModule(DDReactBindingPackage.DDReactBindingModule.class);
    // The constant is the configured string itself, not a parsed colour.
    assertEquals("#009688", module.getConstants().get("primaryColor"));
    module.setTitle("Today");
    module.setNavigationBarHidden(true);
    assertEquals("Today", actionBar.getTitle());
    assertFalse(actionBar.isShowing());
    // After pause, calls from JS no longer reach the bar: the title stays "Today" and the bar
    // stays hidden.
    controller.pause();
    module.setTitle("Tomorrow");
    module.setNavigationBarHidden(false);
    assertEquals("Today", actionBar.getTitle());
    assertFalse(actionBar.isShowing());
    // Each exception is logged, but only the first shows a toast.
    reactContext(controller.get()).handleException(new IllegalStateException("first"));
    reactContext(controller.get()).handleException(new IllegalStateException("second"));
    assertEquals(2, ShadowLog.getLogsForTag("ReactPluginFragment").size());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void permissionResultsReachTheListenerOrTheOverlayCheck() {
    ExampleActivity activity = start("Agenda").get();
    ReactPluginFragment fragment = activity.getPluginFragment();
    String[] camera = {"android.permission.CAMERA"};
    int[] granted = {0};
    boolean[] received = {false};
    // Request code 7 goes to the listener passed here, while PERMISSION_REQ_CODE goes to the
    // overlay check, which opens the overlay settings again.
    fragment.requestPermissions(camera, 7, (requestCode, permissions, grantResults) -> received[0] = true);
    assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    fragment.onRequestPermissionsResult(7, camera, granted);
    assertTrue(received[0]);
    shadowOf(activity).clearNextStartedActivities();
    fragment.onRequestPermissionsResult(ReactPluginFragment.PERMISSION_REQ_CODE, camera, granted);
    assertEquals("package:" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    shadowOf(activity.getApplication()).grantPermissions(camera);
    // 0 is PackageManager.PERMISSION_GRANTED, the same value used in granted above.
    assertEquals(0, fragment.checkSelfPermission(camera[0]));
  }
}
