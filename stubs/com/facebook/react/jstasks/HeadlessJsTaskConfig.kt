// Stand-in for React Native's HeadlessJsTaskConfig (the JS app's host framework; see README).
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)
