// Stand-in for Expo's module definition DSL (the JS app's host framework; see README).
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

/** What a module offers JS: its name, events, functions and lifecycle handlers. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name: String? = null
    private set
  internal val events = HashSet<String>()
  internal val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  internal val asyncFunctions = HashMap<String, (Array<out Any?>, Promise) -> Unit>()
  internal var startObserving: () -> Unit = {}
  internal var stopObserving: () -> Unit = {}
  internal var entersForeground: () -> Unit = {}
  internal var entersBackground: () -> Unit = {}
  internal var activityDestroys: () -> Unit = {}
  internal var destroys: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    startObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    stopObserving = body
  }

  /** Runs when the host tears the React instance down ([expo.modules.ExpoReactHost.destroy]). */
  fun OnDestroy(body: () -> Unit) {
    destroys = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    entersForeground = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    entersBackground = body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    activityDestroys = body
  }

  /** A function without arguments; those with arguments are declared in [Module]. */
  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, promise)
    }
  }
}
