package app.cadence.stepservice

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lecture des pas via Health Connect.
 *
 * Health Connect agrège les pas de toutes les sources enregistrées.
 * [readToday] agrège les StepsRecord de la journée (fuseau local) et
 * renvoie le total. La lecture est bornée par un timeout qui renvoie
 * [Result.Unavailable] sans bloquer.
 */
object HealthReader {

    sealed class Result {
        /** [steps] = total des pas de [day] (champ `day` = ISO YYYY-MM-DD). */
        data class Steps(val day: String, val steps: Int) : Result()
        /** [reason] ∈ {sdk, permission, security, error, timeout}. */
        data class Unavailable(val reason: String) : Result()
    }

    /** Borne une lecture Health Connect à 15 s. */
    private const val READ_TIMEOUT_MS = 15_000L

    /** Tag logcat. */
    private const val TAG = "CadenceSteps"

    /** Pas d'AUJOURD'HUI (heure/minuit locale). */
    suspend fun readToday(context: Context): Result =
        readDay(context, LocalDate.now(ZoneId.systemDefault()))

    /**
     * Pas d'un JOUR donné [day] (fuseau local), lus sur Health Connect.
     * Chaque jour est un total indépendant : la lecture passe par une plage
     * [day 00:00, day+1 00:00).
     * Borne 15 s identique à [readToday].
     */
    suspend fun readDay(context: Context, day: LocalDate): Result =
        withTimeoutOrNull(READ_TIMEOUT_MS) { read(context, day) }
            ?: Result.Unavailable("timeout")

    private suspend fun read(context: Context, day: LocalDate): Result = try {
        // Health Connect absent ou indisponible sur l'appareil.
        if (HealthConnectClient.getSdkStatus(context) !=
            HealthConnectClient.SDK_AVAILABLE
        ) {
            // getOrCreate throws when the SDK is unavailable, so the status is checked before
            // creating the client.
            Result.Unavailable("sdk")
        } else {
            val client = HealthConnectClient.getOrCreate(context)
            // Checking the grant first means a missing permission gives "permission" rather than
            // an exception from aggregate.
            if (!client.permissionController.getGrantedPermissions()
                    .contains(HealthPermission.getReadPermission(StepsRecord::class))
            ) {
                Result.Unavailable("permission")
            } else {
                val zone = ZoneId.systemDefault()
                // The end bound is the next local midnight, so a day with a clock change covers 23
                // or 25 hours.
                val agg = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(
                            day.atStartOfDay(zone).toInstant(),
                            day.plusDays(1).atStartOfDay(zone).toInstant(),
                        ),
                    ),
                )
                // With no records in the range the metric is absent, and the result is 0 steps
                // rather than Unavailable.
                val total = agg[StepsRecord.COUNT_TOTAL] ?: 0L
                // The Long total is clamped into Int range, so 3_000_000_000 becomes 2_147_483_647
                // and a negative value becomes 0.
                val steps = total.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                Result.Steps(day = day.toString(), steps = steps)
            }
        }
    } catch (e: SecurityException) {
        // Permission refusée entre la vérification et l'appel.
        Log.w(TAG, "Health Connect : lecture refusée (${e.message})")
        // This catch sits above the generic Exception catch so that a revoked permission is not
        // reported as "error".
        Result.Unavailable("security")
    } catch (e: Exception) {
        // Toute autre erreur de lecture : jamais de crash.
        Log.w(TAG, "Health Connect : lecture impossible (${e.javaClass.simpleName} : ${e.message})")
        Result.Unavailable("error")
    }
}
