/*
 * Hosts one ReactPluginFragment in the content view, passing the intent extras as its arguments.
 * The fragment is created only on a fresh start, so a recreated activity keeps the one the system
 * restores. Back presses and key-ups go to the fragment first.
 */
package me.welretor.reactsdk;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ExampleActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

  /**
   * Every injected fragment gets a ReactSDK with colour "#009688", which the tests expect as
   * action bar colour 0xFF009688.
   */
  public static class App extends Application implements GraphInjector {
    @Override
    public void inject(ReactPluginFragment fragment) {
      fragment.reactSDK = new ReactSDK("#009688");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      ReactPluginFragment fragment = new ReactPluginFragment();
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
  }

  ReactPluginFragment getPluginFragment() {
    return (ReactPluginFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  @Override
  public void onBackPressed() {
    getPluginFragment().onBackPressed();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // A key the fragment consumes returns true and skips the default handling.
    return getPluginFragment().onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Calls super rather than this.onBackPressed, which would hand the press back to the fragment
    // and never leave.
    super.onBackPressed();
  }
}
