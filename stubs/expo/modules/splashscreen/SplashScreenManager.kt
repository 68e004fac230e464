// Stand-in for Expo's SplashScreenManager (the JS app's host framework; see README): this host
// shows no splash screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
