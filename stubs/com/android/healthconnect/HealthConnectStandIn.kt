// Stand-in for Health Connect, the device's health data service (see README). Robolectric
// publishes none; a run that wants a phone with Health Connect registers
// [HealthConnectStandIn.service] as the "healthconnect" system service. It holds the step records
// that a caller inserts, as other apps would write them, and answers the one call that the client
// makes: the aggregate of steps.
package com.android.healthconnect

import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import android.os.Binder
import java.lang.reflect.Proxy
import java.time.Instant

class HealthConnectStandIn {
  private val steps = ArrayList<Pair<Instant, Long>>()
  private val binder = Binder()

  /** Another app writes a record of [count] steps taken from [start] to [end]. */
  fun insertSteps(start: Instant, end: Instant, count: Long) {
    require(start < end) { "a record ends after it starts" }
    steps += start to count
  }

  /** The service to register as "healthconnect": it answers asBinder and aggregateRecords. */
  val service = Proxy.newProxyInstance(
    IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java)
  ) { _, method, args ->
    when (method.name) {
      "asBinder" -> binder
      "aggregateRecords" ->
        aggregate(args[1] as AggregateDataRequestParcel, args[2] as IAggregateRecordsResponseCallback)
      else -> throw UnsupportedOperationException("Health Connect stand-in: ${method.name}")
    }
  } as IHealthConnectService

  /**
   * The steps total sums the records that start within [startTime, endTime); as on a device, a
   * range without records has no total.
   */
  private fun aggregate(
    request: AggregateDataRequestParcel,
    callback: IAggregateRecordsResponseCallback,
  ) {
    val counts = steps.filter { (start) ->
      start.toEpochMilli() in request.startTime until request.endTime
    }
    val stepsId = StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier
    val results = request.aggregateIds.filter { it == stepsId && counts.isNotEmpty() }
      .associateWith {
        AggregateResult(counts.sumOf { (_, count) -> count }).setDataOrigins(emptyList())
      }
    callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(results))))
  }
}
