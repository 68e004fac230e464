// Stand-in for React Native's ReactActivityDelegate (the JS app's host framework; see README).
package com.facebook.react;

import android.os.Bundle;

/** Loads the main component from the application's React host into the activity. */
public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactHost host = ((ReactApplication) activity.getApplication()).getReactHost();
    activity.setContentView(host.createSurface(activity, getMainComponentName()));
  }

  public void onResume() {}

  public void onPause() {}

  public void onDestroy() {}

  /** No JS back handler runs here, so back always falls to the activity's default. */
  public void onBackPressed() {
    activity.invokeDefaultOnBackPressed();
  }
}
