/*
 * Hosts a React Native plugin inside a support Fragment. The plugin URL comes from the fragment
 * arguments. A local URL is treated as ready at once; any other URL is fetched through
 * ReactModuleDownloader, and onModuleDownloaded then builds a ReactInstanceManager and mounts it
 * in the ReactRootView. The downloaded flag and the pending download ticket are kept in the saved
 * state, so a recreated fragment either mounts directly or re-attaches to the running download in
 * onResume. The fragment also stands in as the permission host for React modules and passes host
 * resume, pause and destroy, plus viewDidAppear/viewDidDisappear events, to the React instance.
 */
package me.welretor.reactsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.shell.MainReactPackage;
import com.inprogress.reactnativeyoutube.ReactNativeYouTube;
import com.lwansbrough.RCTCamera.RCTCameraPackage;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The host activity must be an AppCompatActivity that also implements
 * DefaultHardwareBackBtnHandler, because both casts below are unchecked and would throw otherwise.
 */
public class ReactPluginFragment extends Fragment implements PermissionAwareActivity, ActionBarCallbacks,
    ReactModuleDownloader.ReactModuleDownloadListener {

  public static final String ARGS = "ARGS";
  /**
   * Request codes that route results back into checkPerms from onActivityResult and
   * onRequestPermissionsResult.
   */
  public static final int OVERLAY_PERMISSION_REQ_CODE = 1235;
  public static final int PERMISSION_REQ_CODE = 1234;
  /**
   * Saved-state keys for the pending download ticket and the downloaded flag.
   */
  private static final String REACT_MODULE_DL_TICKET = "ReactModuleDLTicket";
  private static final String REACT_MODULE_DOWNLOADED = "ReactModuleDownloaded";

  private static final String LOG_TAG = ReactPluginFragment.class.getSimpleName();
  /**
   * Rebuilt on every initReactView; it is the way to reach the React context when emitting events
   * to JS.
   */
  private DDReactBindingPackage mDDReactBindingPackage;

  private ReactRootView mReactRootView;
  private ProgressBar mProgressBar;
  private ReactInstanceManager mReactInstanceManager;
  private String mReactPluginUrl;
  /**
   * True once a bundle is usable; local URLs count as ready immediately. onCreateView mounts React
   * only when this is set.
   */
  private boolean mModuleDownloaded;
  private boolean mIsResumed;
  @Inject ReactSDK reactSDK;
  /**
   * Ticket of the pending download, or null when there is none.
   */
  private String mTicketId;
  /**
   * Listener from the last requestPermissions call; it is cleared once it reports the result as
   * handled.
   */
  private PermissionListener mPermissionListener;

  /**
   * Limits the user to one error toast per fragment instance; later native exceptions are only
   * logged.
   */
  private boolean mHasShownError = false;

  @Override
  public void onModuleDownloaded(String downloadStatus) {
    // Clearing the ticket first stops onPause from removing a finished download's listener and
    // stops onSaveInstanceState from persisting it.
    mTicketId = null;
    // Status is matched as a case-insensitive substring; statuses containing neither marker are
    // ignored.
    if (StringUtils.containsIgnoreCase(downloadStatus, "status_done")) {
      initReactView(getPluginUrl());
    } else if (StringUtils.containsIgnoreCase(downloadStatus, "status_error")) {
      Toast.makeText(getContext(), "Failed to download latest version", Toast.LENGTH_SHORT).show();
      // On error, falls back to a previously cached bundle for the same URL if one exists.
      if (ReactUtils.getReactFile(mReactPluginUrl, getContext()).exists()) { // Don't show the plugin if there is no js
        initReactView(mReactPluginUrl);
      }
    }
  }

  @Override
  public void onSetTitle(final String title) {
    // Applied only while resumed; calls that arrive otherwise are dropped, not queued.
    if (isResumed()) {
      final AppCompatActivity activity = (AppCompatActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // callers on any thread are handled.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
              actionbar.setTitle(title);
            }
          }
        });
      }
    }
  }

  @Override
  public void onSetNavigationBarHidden(final boolean shouldHide) {
    if (isResumed()) {
      final AppCompatActivity activity = (AppCompatActivity) getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
              if (shouldHide) {
                actionbar.hide();
              } else {
                actionbar.show();
              }
            }
          }
        });
      }
    }
  }

  /**
   * Delegates to the host activity; after detach getActivity() is null and this would throw.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public int checkPermission(String permission, int pid, int uid) {
    return getActivity().checkPermission(permission, pid, uid);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public int checkSelfPermission(String permission) {
    return getActivity().checkSelfPermission(permission);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public boolean shouldShowRequestPermissionRationale(String permission) {
    return super.shouldShowRequestPermissionRationale(permission);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // Only one listener is kept, so a second request before the first result replaces it.
    mPermissionListener = listener;
    // Uses Fragment.requestPermissions so the result comes back to this fragment's
    // onRequestPermissionsResult.
    this.requestPermissions(permissions, requestCode);
  }

  /**
   * Not a framework override; the host activity must forward back presses here.
   */
  public void onBackPressed() {
    if (mReactInstanceManager != null) {
      mReactInstanceManager.onBackPressed();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // After returning from the overlay settings screen, checkPerms runs again and reopens that
    // screen while the permission is still missing.
    switch (requestCode) {
      case OVERLAY_PERMISSION_REQ_CODE:
      checkPerms();
      break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The React listener gets the result first; only if it does not handle it does
    // PERMISSION_REQ_CODE fall through to the overlay check.
    if (mPermissionListener != null &&
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      mPermissionListener = null;
    } else {
      switch (requestCode) {
        case PERMISSION_REQ_CODE:
        checkPerms();
        break;
      }
    }
  }

  /**
   * On Android M and above, opens the system screen for this package when drawing over other apps
   * is not allowed. The result arrives with OVERLAY_PERMISSION_REQ_CODE. Below M it does nothing.
   */
  public void checkPerms() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(getContext())) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
      }
    }
  }

  private void initReactView(String pluginUrl) {
    // Set before building so that, after recreation, onCreateView remounts from saved state
    // without downloading again.
    mModuleDownloaded = true;
    String name = ReactUtils.getModuleName(pluginUrl);
    boolean isLocal = ReactUtils.isLocal(pluginUrl);

    mProgressBar.setVisibility(View.INVISIBLE);
    // Ties the SDK and this fragment's ActionBarCallbacks to the JS side for this instance.
    mDDReactBindingPackage = new DDReactBindingPackage(reactSDK, this);
    
    ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
            .setApplication(getActivity().getApplication())
            .addPackage(new MainReactPackage())
            .addPackage(new RNFetchBlobPackage())
            .addPackage(new RCTCameraPackage())
            .addPackage(new ReactNativeYouTube())
            .addPackage(new ReactVideoPackage())
            .addPackage(mDDReactBindingPackage)
            .setUseDeveloperSupport(isLocal)
            .setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {
              @Override
              public void handleException(Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                final Activity activity = getActivity();
                if (!mHasShownError && activity != null && !activity.isFinishing()) {
                  mHasShownError = true;
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              }
            })
            .setInitialLifecycleState(LifecycleState.RESUMED);
    // Local plugins load index.android.bundle from assets with developer support on, after the
    // overlay check.
    if (isLocal) {
      checkPerms();
      mReactInstanceManager = builder
              .setBundleAssetName("index.android.bundle")
              .setJSMainModuleName("index.android")
              .build();
      mReactRootView.startReactApplication(mReactInstanceManager, name, null);
    } else {
      // For a remote plugin named Foo, the main module becomes "foo.android" and the bundle is the
      // downloaded file.
      File jsFile = ReactUtils.getReactFile(pluginUrl, getContext());

      if (jsFile != null && jsFile.exists()) {
        builder.setJSMainModuleName(StringUtils.lowerCase(name + ".android"))
                .setJSBundleFile(jsFile.getPath());
        mReactInstanceManager = builder.build();
        mReactRootView.startReactApplication(mReactInstanceManager, name, null);
      } else {
        // With no bundle file the whole host activity is finished, and mReactInstanceManager stays
        // null.
        Toast.makeText(getContext(), "File not found", Toast.LENGTH_SHORT).show();
        getActivity().finish();
      }
    }
    // Needed when the download finishes after onResume: onResume saw a null manager then and could
    // not resume it.
    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostResume(getActivity(), (DefaultHardwareBackBtnHandler) getActivity());
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection must happen before anything reads reactSDK; an application context that is not a
    // GraphInjector is rejected.
    Context context = getActivity().getApplicationContext();
    if (context instanceof GraphInjector) {
      ((GraphInjector) context).inject(this);
    } else {
      throw new RuntimeException("DDReact SDK can be used only with DD App");
    }
    mReactPluginUrl = getPluginUrl();
    if (savedInstanceState != null) {
      mModuleDownloaded = savedInstanceState.getBoolean(REACT_MODULE_DOWNLOADED, false);
      mTicketId = savedInstanceState.getString(REACT_MODULE_DL_TICKET);
    }
    if (!mModuleDownloaded) {
      // A blank argument makes getPluginUrl return null, so nothing is downloaded and the progress
      // bar stays up.
      if (StringUtils.isEmpty(mReactPluginUrl)) {
        Log.e(LOG_TAG, "bad url to download " + mReactPluginUrl);
      } else {
        boolean isLocal = ReactUtils.isLocal(mReactPluginUrl);
        // Local plugins need no download, so they count as downloaded immediately.
        mModuleDownloaded = isLocal;
        if (!isLocal) {
          downloadPluginFile(mReactPluginUrl);
        }
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dd_react, container, false);
    mReactRootView = v.findViewById(R.id.react_view);
    mProgressBar = v.findViewById(R.id.progressBar);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionbar = activity.getSupportActionBar();
    // Assumes the activity has a support action bar; a null bar would throw here.
    actionbar.setTitle(null);
    // The bar color comes from ReactUtils.getCustomColor, given the SDK primary color and
    // R.color.action_bar_background.
    actionbar.setBackgroundDrawable(new ColorDrawable(ReactUtils.getCustomColor(reactSDK.getPrimaryColor(), R.color.action_bar_background, getContext())));
    // Mounts at once when the bundle is ready; otherwise mounting waits for onModuleDownloaded.
    if (mModuleDownloaded) {
      initReactView(mReactPluginUrl);
    }
    setHasOptionsMenu(true);
    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The Up arrow goes to React's back handling rather than straight to the activity.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The root view is unmounted before the manager is destroyed.
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostDestroy(getActivity());
      mReactInstanceManager.destroy();
    }
  }

  /**
   * Not an override; the activity must forward key events. The menu key opens the React dev
   * options.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
      mReactInstanceManager.showDevOptionsDialog();
      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaches from the download so no callback reaches a paused fragment; onResume re-attaches.
    if (mTicketId != null) {
      ReactModuleDownloader.INST.removeListener(mTicketId);
    }
    if (mReactInstanceManager != null) {
      if (mDDReactBindingPackage != null && mDDReactBindingPackage.getReactContext() != null) {
        // JS is told the view is disappearing before the host is paused; onResume does the reverse
        // order.
        mDDReactBindingPackage.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("viewDidDisappear", null);
      }
      mReactInstanceManager.onHostPause(getActivity());
    }
    mIsResumed = false;
  }

  @Override
  public void onResume(){
    super.onResume();
    mIsResumed = true;
    // Re-attaches to the pending download by ticket after a pause or a restore.
    ReactModuleDownloader.INST.safelyAddListener(this, mTicketId);
    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostResume(getActivity(), (DefaultHardwareBackBtnHandler)getActivity());
      if (mDDReactBindingPackage != null && mDDReactBindingPackage.getReactContext() != null) {
        mDDReactBindingPackage.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("viewDidAppear", null);
      }
    }
  }

  private void downloadPluginFile(String pluginUrl) {
    // The ticket lets the listener be removed and re-added across pause and recreation.
    mTicketId = ReactModuleDownloader.INST.downloadModule(getContext(), pluginUrl);
    ReactModuleDownloader.INST.addListener(this, mTicketId);
  }

  @SuppressWarnings("ConstantConditions")
  private String getPluginUrl() throws IllegalArgumentException {
    // Arguments must be set; a blank URL shows a toast and yields null.
    String pluginUrl = getArguments().getString(ARGS);
    String result = null;
    if (StringUtils.isNotBlank(pluginUrl)) {
      result = ReactUtils.configurePluginUrl(getResources(), pluginUrl);
    } else {
      Toast.makeText(getContext(), R.string.invalid_plugin_url, Toast.LENGTH_LONG).show();
    }
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(REACT_MODULE_DOWNLOADED, mModuleDownloaded);
    // The ticket is saved only while a download is pending.
    if (mTicketId != null) {
      outState.putString(REACT_MODULE_DL_TICKET, mTicketId);
    }
  }
}
