/*
 * Exposes a foreground location-guidance service to JavaScript as the Expo module GuidanceService.
 * While JS observes, a listener on GuidanceBus relays location, tick and stop events as maps.
 * Start checks fine location permission and registers a wait on the bus before launching the
 * service, so its promise settles only when the start result is reported.
 */
package app.cadence.guidance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GuidanceServiceModule : Module() {
  private val listener =
    object : GuidanceBus.Listener {
      override fun onLocation(location: Location) {
        // Accuracy is sent as null when the fix has none, so JS can tell missing accuracy from
        // zero.
        this@GuidanceServiceModule.sendEvent(
          "onLocation",
          mapOf(
            "longitude" to location.longitude,
            "latitude" to location.latitude,
            "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            "timestamp" to location.time.toDouble()
          )
        )
      }

      override fun onTick() {
        this@GuidanceServiceModule.sendEvent(
          "onTick",
          mapOf("timestamp" to System.currentTimeMillis().toDouble())
        )
      }

      override fun onStopped(reason: String) {
        this@GuidanceServiceModule.sendEvent("onStopped", mapOf("reason" to reason))
      }
    }

  /**
   * Fails fast with an exception when the React context is gone, rather than passing null to
   * permission checks or the service.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context indisponible")

  override fun definition() = ModuleDefinition {
    Name("GuidanceService")

    Events("onLocation", "onTick", "onStopped")

    // The listener is attached only while JS has subscribers. OnDestroy removes it again in case
    // observing never stopped.
    OnStartObserving { GuidanceBus.addListener(listener) }
    OnStopObserving { GuidanceBus.removeListener(listener) }
    OnDestroy { GuidanceBus.removeListener(listener) }

    AsyncFunction("start") { title: String, message: String, distanceInterval: Double, intervalTick: Boolean, promise: Promise ->
      val fine =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED
      // Without fine permission the promise is rejected before any wait is registered on the bus.
      if (!fine) {
        promise.reject(CodedException("ERR_GUIDANCE_PERMISSION", "Position précise non autorisée", null))
        return@AsyncFunction
      }
      // La promesse n'est réglée qu'une fois le démarrage du service signalé.
      GuidanceBus.awaitStart { ok ->
        if (ok) {
          promise.resolve(null)
        } else {
          promise.reject(CodedException("ERR_GUIDANCE_START", "Service de guidage non démarré", null))
        }
      }
      // The wait is already registered, so reporting false here settles the pending promise with
      // ERR_GUIDANCE_START.
      try {
        GuidanceForegroundService.start(context, title, message, distanceInterval.toFloat(), intervalTick)
      } catch (e: Exception) {
        // Le démarrage a échoué : la promesse en attente est rejetée.
        GuidanceBus.reportStarted(false)
      }
    }

    Function("stop") {
      GuidanceForegroundService.stop(context)
    }

    // Mise à jour synchrone de la notification de guidage.
    Function("update") { title: String, message: String ->
      GuidanceNotification.update(context, title, message)
    }

    // Reads the bus flag rather than querying the service.
    Function("isRunning") { GuidanceBus.running }
  }
}
