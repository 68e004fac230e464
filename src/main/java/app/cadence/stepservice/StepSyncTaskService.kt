package app.cadence.stepservice

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Tâche JS headless de synchronisation des pas d'un jour.
 */
class StepSyncTaskService : HeadlessJsTaskService() {

  // Sans jour dans l'intent, aucune tâche n'est lancée.
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Without a day there is no task to run, and returning null starts nothing.
    val day = intent?.getStringExtra(EXTRA_DAY) ?: return null
    val data: WritableMap = Arguments.createMap()
    data.putString(EXTRA_DAY, day)
    // Steps default to 0 when the extra is absent.
    data.putInt(EXTRA_STEPS, intent.getIntExtra(EXTRA_STEPS, 0))
    // The last argument lets the task run while the app is in the foreground. The task is limited
    // to 45 seconds.
    return HeadlessJsTaskConfig(TASK_NAME, data, TIMEOUT_MS, true)
  }

  companion object {
    const val TASK_NAME = "CadenceStepSync"

    private const val EXTRA_DAY = "day"
    private const val EXTRA_STEPS = "steps"

    private const val TIMEOUT_MS = 45_000L

    private const val TAG = "CadenceSteps"

    /** Lance la tâche pour un jour ; renvoie faux si le démarrage échoue. */
    fun start(context: Context, day: String, steps: Int): Boolean {
      return try {
        val intent =
          Intent(context, StepSyncTaskService::class.java)
            .putExtra(EXTRA_DAY, day)
            .putExtra(EXTRA_STEPS, steps)
        // startService can throw when the app is in the background, and the catch below handles
        // that. The wake lock is taken only after the start succeeded.
        context.startService(intent)
        acquireWakeLockNow(context)
        true
      } catch (e: Exception) {
        // Un échec de démarrage est seulement journalisé.
        Log.w(TAG, "Synchronisation en arrière-plan non démarrée (${e.javaClass.simpleName})")
        false
      }
    }
  }
}
