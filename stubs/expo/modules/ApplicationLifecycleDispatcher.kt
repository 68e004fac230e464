// Stand-in for Expo's ApplicationLifecycleDispatcher (the JS app's host framework; see README):
// no Expo package here has an application lifecycle listener to call.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
