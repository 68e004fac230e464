// Stand-in for Expo's Module (the JS app's host framework; see README), with the caller side that
// does what JS does with a module: call its functions and listen to its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CallPromise

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionBuilder

  internal val defined: ModuleDefinitionBuilder by lazy { definition() }

  // Declared here rather than in the builder, so that a lambda without arguments resolves to the
  // builder's own Function.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <R, P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <R, P0, P1> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  private val listeners = HashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()

  fun sendEvent(name: String, body: Map<String, Any?>) {
    listeners[name]?.toList()?.forEach { it(body) }
  }

  /** JS calls the function [name]; its arguments come as the module declares them. */
  fun call(name: String, vararg args: Any?): Any? = defined.functions.getValue(name)(args)

  /** JS calls the async function [name]; the promise says how the module settled it. */
  fun callAsync(name: String, vararg args: Any?): CallPromise =
    CallPromise().also { defined.asyncFunctions.getValue(name)(args, it) }

  /** JS listens to [event]: the first listener of the module starts its observing. */
  fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    require(event in defined.events) { "$event is not an event of ${defined.name}" }
    if (listeners.values.all { it.isEmpty() }) defined.startObserving()
    listeners.getOrPut(event) { ArrayList() } += listener
  }

  /** The last listener removed stops the module's observing. */
  fun removeListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    if (listeners[event]?.remove(listener) == true && listeners.values.all { it.isEmpty() }) {
      defined.stopObserving()
    }
  }
}
