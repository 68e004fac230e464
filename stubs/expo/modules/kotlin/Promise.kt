// Stand-in for Expo's Promise (the JS app's host framework; see README), with the caller side
// that records how a JS call was settled.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}

/** The JS side of an async call: [result] is null until the module settles the promise. */
class CallPromise : Promise {
  var result: Result<Any?>? = null
    private set

  override fun resolve(value: Any?) {
    result = Result.success(value)
  }

  override fun reject(exception: CodedException) {
    result = Result.failure(exception)
  }
}
