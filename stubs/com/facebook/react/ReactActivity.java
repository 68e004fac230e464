// Stand-in for React Native's ReactActivity (the JS app's host framework; see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** An activity that shows a JS component through its delegate. */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();

  /** The JS component that the activity shows. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  /** Back goes to the delegate first. */
  @Override
  public void onBackPressed() {
    delegate.onBackPressed();
  }

  /** The activity's own back, once JS has not handled it. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
