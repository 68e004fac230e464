// Stand-in for React Native's application entry point (the JS app's host framework; see README).
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** React Native's native libraries: there is nothing to load on the JVM. */
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
