// Stand-in for React Native's ReleaseLevel (the JS app's host framework; see README).
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
