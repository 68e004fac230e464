// Stand-in for React Native's autolinked PackageList and ReactPackage (the JS app's host
// framework; see README). The app links no React Native package: its Expo modules come from
// expo-module.config.json (see ExpoReactHostFactory).
package com.facebook.react

import android.app.Application

interface ReactPackage

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
