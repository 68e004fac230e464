// Stand-in for Expo's CodedException (the JS app's host framework; see README).
package expo.modules.kotlin.exception

/** An error handed to JS with its [code]. */
open class CodedException(val code: String, message: String?, cause: Throwable?) :
  Exception(message, cause)
