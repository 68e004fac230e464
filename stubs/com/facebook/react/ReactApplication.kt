// Stand-in for React Native's ReactApplication (the JS app's host framework; see README).
package com.facebook.react

/** An application that owns the React host of its JS app. */
interface ReactApplication {
  val reactHost: ReactHost
}
