// Stand-in for Expo's ExpoReactHostFactory and its autolinked module list (the JS app's host
// framework; see README).
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context)
}

/**
 * The app's React host with its Expo modules: those that expo-module.config.json lists on the
 * class path, each created on an AppContext of [context].
 */
class ExpoReactHost(context: Context) : ReactHost() {
  val modules: List<Module> =
    JSONObject(javaClass.classLoader!!.getResource(CONFIG)!!.readText())
      .getJSONObject("android").getJSONArray("modules").let { names ->
        (0 until names.length()).map { i ->
          (Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module)
            .apply { appContext = AppContext(context) }
        }
      }

  /** The module that JS reaches under [name]. */
  fun module(name: String): Module = modules.first { it.defined.name == name }

  /** What React Native does when it tears the React instance down: each module's OnDestroy runs. */
  fun destroy() = modules.forEach { it.defined.destroys() }

  private companion object {
    const val CONFIG = "expo-module.config.json"
  }
}
