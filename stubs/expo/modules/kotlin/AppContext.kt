// Stand-in for Expo's AppContext (the JS app's host framework; see README).
package expo.modules.kotlin

import android.content.Context

/** What a module reaches of the app: here, the application context. */
class AppContext(val reactContext: Context?)
