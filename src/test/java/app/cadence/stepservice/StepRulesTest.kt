/*
 * Tests the day rules directly, without the service: StepCounter.advance across first readings,
 * reboots and day changes. It also covers StepStore's day closing, pending queue, sync marks and
 * owner change, and StepsNotificationFace's ticks and captions. Days come from LocalDate.now, and
 * prefs reads StepStore's preferences directly to seed and check keys.
 */
package app.cadence.stepservice

import app.cadence.stepservice.StepCounter.CONTINUITY_WINDOW_MS
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StepRulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val today = LocalDate.now().toString()
  private val yesterday = LocalDate.now().minusDays(1).toString()
  private val prefs = app.getSharedPreferences(StepStore.PREFS_NAME, 0)

  @Test
  fun counterAdvancesOnFirstReadingSameDayRebootAndNewDay() {
    // State is given positionally as day, day-start raw, last raw, time of reading and today's
    // steps; the first reading opens the day at 5000 with 0 steps.
    val first = StepCounter.advance(StepCounter.State(null, null, null, null, 0), 5000f, today, 0L)
    assertEquals(StepCounter.State(today, 5000f, 5000f, 0L, 0), first)
    assertEquals(120, StepCounter.advance(first, 5120f, today, 1L).todaySteps)
    val rebooted = StepCounter.advance(first.copy(todaySteps = 500, lastRaw = 5500f), 20f, today, 2L)
    // The reading 20 is below the last raw 5500, treated as a reboot: the start becomes 20 − 500 =
    // −480, so 20 − (−480) keeps the day's 500 steps.
    assertEquals(-480f, rebooted.dayStartRaw)
    assertEquals(500, rebooted.todaySteps)

    val evening = StepCounter.State(yesterday, 1000f, 10_000f, 0L, 9000)
    // A reading today at 10 050 counts the 50 steps since yesterday's last raw 10 000, but only
    // within CONTINUITY_WINDOW_MS of the last time. One ms later, or after a reboot to 30, the new
    // day starts at 0.
    assertEquals(50, StepCounter.advance(evening, 10_050f, today, CONTINUITY_WINDOW_MS).todaySteps)
    assertEquals(0, StepCounter.advance(evening, 10_050f, today, CONTINUITY_WINDOW_MS + 1).todaySteps)
    assertEquals(0, StepCounter.advance(evening, 30f, today, 1L).todaySteps)
  }

  @Test
  fun storeClosesADayOnceAndQueuesWhatWasNotSynced() {
    // With no saved open day, closing only records today and queues nothing.
    StepStore.closeDayIfNeeded(app)
    assertNull(StepStore.getPendingDay(app))
    assertEquals(today, prefs.getString("open_day", null))

    prefs.edit().putString("open_day", yesterday).putString("display_day", yesterday).putInt("display_steps", 9000)
      .putString("synced_day", yesterday).putInt("synced_steps", 9000).commit()
    StepStore.closeDayIfNeeded(app)
    assertNull(StepStore.getPendingDay(app))

    // Synced 8500 is below the 9000 shown, so closing queues yesterday with 9000.
    prefs.edit().putString("open_day", yesterday).putInt("synced_steps", 8500).commit()
    StepStore.closeDayIfNeeded(app)
    assertEquals(yesterday to 9000, StepStore.getPendingDay(app))
    // Raising keeps the larger count, for the pending day alone: 8000 and the figure for today
    // leave 9000, while 9400 raises it.
    StepStore.raisePending(app, yesterday, 8000)
    StepStore.raisePending(app, today, 9900)
    assertEquals(yesterday to 9000, StepStore.getPendingDay(app))
    StepStore.raisePending(app, yesterday, 9400)
    assertEquals(yesterday to 9400, StepStore.getPendingDay(app))

    // A sync mark below the pending count leaves the day queued, and a mark on yesterday is not
    // counted as today's.
    StepStore.setSynced(app, yesterday, 9300)
    assertEquals(yesterday to 9400, StepStore.getPendingDay(app))
    assertEquals(0, StepStore.getSyncedToday(app))
    StepStore.setSynced(app, yesterday, 9400)
    assertNull(StepStore.getPendingDay(app))
  }

  @Test
  fun storeClearsTheCountsOnlyWhenTheOwnerChanges() {
    StepStore.onSensorReading(app, 1000f)
    StepStore.onSensorReading(app, 1300f)
    StepStore.setDisplaySteps(app, today, 400)
    // The first claim returns false and keeps the counts; a different owner returns true and
    // clears them.
    assertFalse(StepStore.claimOwner(app, "ana"))
    assertEquals(today to 400, StepStore.getDisplayToday(app))

    assertTrue(StepStore.claimOwner(app, "ben"))
    assertEquals(today to 0, StepStore.getDisplayToday(app))
    // After the clear, counting restarts from the last raw 1300, so 1325 gives 25.
    assertEquals(25, StepStore.onSensorReading(app, 1325f))
  }

  @Test
  fun faceLightsTicksAndCaptionsAgainstTheGoal() {
    // Out of 24 ticks: negative steps or a zero goal light none, half the goal lights 12, and 7999
    // rounds down to 23. Counts past the goal stay at 24.
    assertEquals(0, StepsNotificationFace.litTicks(-50, 8000))
    assertEquals(0, StepsNotificationFace.litTicks(5000, 0))
    assertEquals(12, StepsNotificationFace.litTicks(4000, 8000))
    assertEquals(23, StepsNotificationFace.litTicks(7999, 8000))
    assertEquals(24, StepsNotificationFace.litTicks(20_000, 8000))

    // Captions group thousands with a space and switch at the goal to the excess over it; a zero
    // goal shows no goal at all.
    assertEquals("encore 1 pas sur 8 000", StepsNotificationFace.caption(7999, 8000))
    assertEquals("Objectif atteint, 0 pas au-delà", StepsNotificationFace.caption(8000, 8000))
    assertEquals("Objectif atteint, 1 500 pas au-delà", StepsNotificationFace.caption(9500, 8000))
    assertEquals("pas aujourd'hui", StepsNotificationFace.caption(9500, 0))
  }
}
