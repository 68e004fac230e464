// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the JS app's host framework; see
// README): it holds the settings the app gives; this host renders no Fabric views.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  val fabricEnabled: Boolean = true
}
