package app.cadence.stepservice

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Pont JS <-> podomètre natif. Expose :
 *  - hasStepCounter(): Boolean — le capteur podomètre est-il disponible ?
 *  - start() / stop() — démarre ou arrête le service de capture
 *  - isRunning(): Boolean — le service tourne-t-il ?
 *  - getToday(): { day, steps } — lit le compteur du jour dans le store
 *  - setDisplaySteps(day, steps) — écrit les pas affichés
 *  - setGoal(goal) — objectif de pas
 *  - markSynced(day, steps) — consigne la valeur envoyée au serveur
 *  - claimOwner(owner) — prise de propriété côté natif ;
 *    true si le propriétaire a changé
 *  - getDisplayToday() — (day, steps) AFFICHÉS aujourd'hui
 *  - onStepsChanged (événement) — diffuse chaque changement du store
 *    tant que le JS observe
 */
class StepServiceModule : Module() {

    // Relai store → JS.
    private val listener = StepStore.Listener { day, steps ->
        sendEvent("onStepsChanged", mapOf("day" to day, "steps" to steps))
    }

    /**
     * Throws IllegalStateException when the React context is gone, so every function below that
     * reads it fails instead of acting on a null context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("React context indisponible")

    override fun definition() = ModuleDefinition {
        Name("StepService")

        Events("onStepsChanged")

        // Suivi de l'avant-plan de l'activité.
        OnActivityEntersForeground { StepStore.appInForeground = true }
        OnActivityEntersBackground { StepStore.appInForeground = false }
        // Destruction also clears the flag, so the store never keeps the app marked as in the
        // foreground once the activity is gone.
        OnActivityDestroys { StepStore.appInForeground = false }

        OnStartObserving {
            StepStore.addListener(listener)
        }

        OnStopObserving {
            StepStore.removeListener(listener)
        }

        // Libère le listener à la destruction du module.
        OnDestroy {
            // Also removes the listener when the module is destroyed while JS is still observing,
            // so no events are sent to a dead module.
            StepStore.removeListener(listener)
        }

        // hasStepCounter ne dit que « le matériel existe ».
        Function("hasStepCounter") {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
        }

        Function("start") {
            StepForegroundService.start(context)
        }

        Function("stop") {
            StepForegroundService.stop(context)
        }

        Function("isRunning") {
            StepStore.isRunning(context)
        }

        Function("getToday") {
            StepStore.getToday(context).let { (day, steps) ->
                mapOf("day" to day, "steps" to steps)
            }
        }

        // L'affichage est poussé par le JS.
        Function("setDisplaySteps") { day: String, steps: Int ->
            StepStore.setDisplaySteps(context, day, steps)
            // Refresh comes after the store write, so the service reads the new value.
            StepForegroundService.refresh()
        }

        Function("setGoal") { goal: Int ->
            StepStore.setGoal(context, goal)
            StepForegroundService.refresh()
        }

        Function("markSynced") { day: String, steps: Int ->
            StepStore.setSynced(context, day, steps)
        }

        Function("claimOwner") { owner: String ->
            val changed = StepStore.claimOwner(context, owner)
            // Rafraîchit le service si le propriétaire a changé.
            if (changed) StepForegroundService.refresh()
            // The service is refreshed only when the owner really changed; the same flag goes back
            // to JS.
            changed
        }

        // Returns the steps pushed by setDisplaySteps, not the raw counter that getToday returns.
        Function("getDisplayToday") {
            StepStore.getDisplayToday(context).let { (day, steps) ->
                mapOf("day" to day, "steps" to steps)
            }
        }
    }
}
