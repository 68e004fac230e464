// Stand-in for Expo's ReactActivityDelegateWrapper (the JS app's host framework; see README).
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

/**
 * Forwards to the wrapped [delegate], and tells the app's Expo modules when the activity enters
 * the foreground or the background and when it is destroyed.
 */
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() {
    delegate.onResume()
    modules { it.entersForeground() }
  }

  override fun onPause() {
    delegate.onPause()
    modules { it.entersBackground() }
  }

  override fun onDestroy() {
    delegate.onDestroy()
    modules { it.activityDestroys() }
  }

  override fun onBackPressed() = delegate.onBackPressed()

  private fun modules(event: (ModuleDefinitionBuilder) -> Unit) {
    val host = (activity.application as ReactApplication).reactHost as ExpoReactHost
    host.modules.forEach { event(it.defined) }
  }
}
