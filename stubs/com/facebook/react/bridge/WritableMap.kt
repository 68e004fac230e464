// Stand-in for React Native's WritableMap and Arguments (the JS app's host framework; see README):
// the map of values handed to JS.
package com.facebook.react.bridge

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
