package app.cadence.stepservice

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArraySet

/**
 * État du podomètre, persisté dans les préférences partagées.
 *
 * Trois comptes peuvent exister pour un même jour :
 * - celui du capteur, géré ici (onSensorReading) ;
 * - celui d'affichage (setDisplaySteps) ;
 * - celui de Health Connect (setHealthSteps).
 * L'affichage retient le plus grand des trois.
 */
object StepStore {
  const val PREFS_NAME = "cadence_steps"

  private const val DEFAULT_GOAL = 8000

  /** Drapeau de premier plan de l'app, posé de l'extérieur. */
  @Volatile
  var appInForeground: Boolean = false

  fun interface Listener {
    fun onStepsChanged(day: String, steps: Int)
  }

  // Un ensemble : un même écouteur n'y figure jamais deux fois.
  private val listeners = CopyOnWriteArraySet<Listener>()

  /**
   * Returns false if the listener was already registered.
   */
  fun addListener(listener: Listener) = listeners.add(listener)

  fun removeListener(listener: Listener) = listeners.remove(listener)

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /** Objectif quotidien, 8000 pas par défaut. */
  fun getGoal(context: Context): Int = prefs(context).getInt(KEY_GOAL, DEFAULT_GOAL)

  fun setGoal(context: Context, goal: Int) {
    // A negative goal is stored as 0.
    prefs(context).edit().putInt(KEY_GOAL, goal.coerceAtLeast(0)).apply()
  }

  /** Jour civil local au format ISO (AAAA-MM-JJ). */
  fun todayKey(): String = LocalDate.now().toString()

  /**
   * A stored count applies only while its day key equals the requested day; otherwise it reads as
   * 0, so a count left over from another day never shows up.
   */
  private fun valueFor(p: SharedPreferences, dayKey: String, valueKey: String, day: String): Int =
    if (p.getString(dayKey, null) == day) p.getInt(valueKey, 0) else 0

  /**
   * Example: sensor 4200, display 3900, Health Connect 5100 gives 5100. Each source is checked
   * against the day on its own.
   */
  private fun bestFor(p: SharedPreferences, day: String): Int = maxOf(
    valueFor(p, KEY_DAY, KEY_TODAY_STEPS, day),
    valueFor(p, KEY_DISPLAY_DAY, KEY_DISPLAY_STEPS, day),
    valueFor(p, KEY_HEALTH_DAY, KEY_HEALTH_STEPS, day)
  )

  /** Compte capteur du jour, 0 s'il se rapporte à un autre jour. */
  fun getToday(context: Context): Pair<String, Int> {
    val day = todayKey()
    return Pair(day, valueFor(prefs(context), KEY_DAY, KEY_TODAY_STEPS, day))
  }

  /** Compte d'affichage d'un jour, jamais négatif. */
  fun setDisplaySteps(context: Context, day: String, steps: Int) {
    // The previous day is closed first. Its best total is then taken before this write moves the
    // display slot to a new day and its old value stops counting.
    closeDayIfNeeded(context)
    prefs(context).edit()
      .putString(KEY_DISPLAY_DAY, day)
      .putInt(KEY_DISPLAY_STEPS, steps.coerceAtLeast(0))
      .apply()
  }

  /** Compte Health Connect d'un jour, avec l'heure de lecture. */
  fun setHealthSteps(context: Context, day: String, steps: Int) {
    // The previous day is closed first, for the same reason as in setDisplaySteps.
    closeDayIfNeeded(context)
    prefs(context).edit()
      .putString(KEY_HEALTH_DAY, day)
      .putInt(KEY_HEALTH_STEPS, steps.coerceAtLeast(0))
      .putLong(KEY_HEALTH_READ_AT, System.currentTimeMillis())
      .apply()
  }

  /** Plus grand des trois comptes du jour. */
  fun getDisplayToday(context: Context): Pair<String, Int> {
    val day = todayKey()
    return Pair(day, bestFor(prefs(context), day))
  }

  /**
   * Si le jour ouvert n'est plus aujourd'hui, clôture le précédent :
   * son total final devient le travail en attente de synchronisation.
   */
  @Synchronized
  fun closeDayIfNeeded(context: Context) {
    val p = prefs(context)
    val today = todayKey()

    val open = p.getString(KEY_OPEN_DAY, null)
    // This is the common path. The day has already been opened, so nothing is written.
    if (open == today) return

    // The open day always moves to today, even when nothing goes pending.
    val editor = p.edit().putString(KEY_OPEN_DAY, today)
    // A null open day means this is the first run, and there is no earlier day to close.
    if (open != null) {
      val finalSteps = bestFor(p, open)
      // The synced count is kept only for the day it was sent. Example: final 9000 and 8500 synced
      // give pending 9000. Equal counts queue nothing.
      val synced = valueFor(p, KEY_SYNCED_DAY, KEY_SYNCED_STEPS, open)
      if (finalSteps > synced) {
        // There is a single pending slot. A newly closed day replaces any day still waiting there.
        editor.putString(KEY_PENDING_DAY, open).putInt(KEY_PENDING_STEPS, finalSteps)
      }
    }
    editor.apply()
  }

  fun getPendingDay(context: Context): Pair<String, Int>? {
    val p = prefs(context)
    val day = p.getString(KEY_PENDING_DAY, null) ?: return null
    return Pair(day, p.getInt(KEY_PENDING_STEPS, 0))
  }

  /** Relève le compte en attente si le jour correspond et que le nouveau compte est plus grand. */
  @Synchronized
  fun raisePending(context: Context, day: String, steps: Int) {
    val p = prefs(context)
    // The pending count only ever rises. A lower or equal count, or a count for another day,
    // leaves it unchanged.
    if (p.getString(KEY_PENDING_DAY, null) != day) return
    if (steps <= p.getInt(KEY_PENDING_STEPS, 0)) return
    p.edit().putInt(KEY_PENDING_STEPS, steps).apply()
  }

  /**
   * Enregistre ce qui vient de partir.
   * Le compte synchronisé n'est conservé que pour aujourd'hui ; la ligne en
   * attente n'est effacée que si l'envoi la couvre entièrement.
   */
  @Synchronized
  fun setSynced(context: Context, day: String, steps: Int) {
    val p = prefs(context)
    val editor = p.edit()
    // The synced count is stored only for today. closeDayIfNeeded compares against it when this
    // day closes.
    if (day == todayKey()) {
      editor.putString(KEY_SYNCED_DAY, day).putInt(KEY_SYNCED_STEPS, steps.coerceAtLeast(0))
    }
    // A partial send leaves the pending day for retry. Example: 9000 pending and 8800 sent keeps
    // it. Sending 9000 or more clears it.
    if (day == p.getString(KEY_PENDING_DAY, null) &&
      steps >= p.getInt(KEY_PENDING_STEPS, 0)
    ) {
      editor.remove(KEY_PENDING_DAY).remove(KEY_PENDING_STEPS)
    }
    editor.apply()
  }

  /** Total synchronisé aujourd'hui, 0 s'il date d'un autre jour. */
  fun getSyncedToday(context: Context): Int =
    valueFor(prefs(context), KEY_SYNCED_DAY, KEY_SYNCED_STEPS, todayKey())

  /**
   * Enregistre le propriétaire des comptes.
   *
   * Lors d'un changement de propriétaire (pas au premier appel), efface les
   * comptes d'affichage, Health Connect, synchronisés et en attente, remet le
   * compte capteur du jour à zéro en repartant de la dernière lecture brute,
   * puis prévient les écouteurs. Renvoie vrai dans ce seul cas.
   */
  @Synchronized
  fun claimOwner(context: Context, owner: String): Boolean {
    val p = prefs(context)
    val previous = p.getString(KEY_OWNER, null)
    // Claiming the same owner again writes nothing and returns false.
    if (previous == owner) return false

    val editor = p.edit().putString(KEY_OWNER, owner)
    // Le premier appel n'a rien à effacer.
    if (previous != null) {
      editor.remove(KEY_DISPLAY_DAY).remove(KEY_DISPLAY_STEPS)
        .remove(KEY_HEALTH_DAY).remove(KEY_HEALTH_STEPS).remove(KEY_HEALTH_READ_AT)
        .remove(KEY_SYNCED_DAY).remove(KEY_SYNCED_STEPS)
        .remove(KEY_PENDING_DAY).remove(KEY_PENDING_STEPS)
        .putInt(KEY_TODAY_STEPS, 0)
      // Le compte du jour repart de la dernière valeur brute du capteur.
      if (p.contains(KEY_LAST_RAW)) {
        // The sensor day now starts at the last raw reading, so the next reading counts up from
        // zero. The sensor day key is left as it was.
        editor.putFloat(KEY_DAY_START_RAW, p.getFloat(KEY_LAST_RAW, 0f))
      }
    }
    editor.apply()

    if (previous == null) return false

    val day = p.getString(KEY_DAY, null) ?: todayKey()
    // Listeners run on the calling thread while this object's lock is held.
    for (listener in listeners) listener.onStepsChanged(day, 0)
    return true
  }

  /** Le service est-il marqué en fonctionnement ? */
  fun isRunning(context: Context): Boolean = prefs(context).getBoolean(KEY_RUNNING, false)

  fun setRunning(context: Context, running: Boolean) {
    prefs(context).edit().putBoolean(KEY_RUNNING, running).apply()
  }

  /**
   * Traite une lecture brute du capteur, persiste le nouvel état, prévient
   * les écouteurs et renvoie le compte du jour.
   */
  @Synchronized
  fun onSensorReading(context: Context, raw: Float): Int {
    // Both methods lock the same object, so this nested call re-enters the lock.
    closeDayIfNeeded(context)
    val p = prefs(context)
    val today = todayKey()

    val state =
      StepCounter.advance(
        StepCounter.State(
          day = p.getString(KEY_DAY, null),
          dayStartRaw = if (p.contains(KEY_DAY_START_RAW)) p.getFloat(KEY_DAY_START_RAW, 0f) else null,
          lastRaw = if (p.contains(KEY_LAST_RAW)) p.getFloat(KEY_LAST_RAW, 0f) else null,
          lastAt = if (p.contains(KEY_LAST_AT)) p.getLong(KEY_LAST_AT, 0) else null,
          todaySteps = p.getInt(KEY_TODAY_STEPS, 0)
        ),
        raw,
        today,
        System.currentTimeMillis()
      )

    p.edit()
      .putString(KEY_DAY, state.day)
      .putFloat(KEY_DAY_START_RAW, state.dayStartRaw ?: raw)
      .putFloat(KEY_LAST_RAW, raw)
      .putLong(KEY_LAST_AT, state.lastAt ?: 0L)
      .putInt(KEY_TODAY_STEPS, state.todaySteps)
      .apply()

    val day = state.day ?: todayKey()
    for (listener in listeners) listener.onStepsChanged(day, state.todaySteps)
    return state.todaySteps
  }

  private const val KEY_GOAL = "goal"
  private const val KEY_OWNER = "owner"
  private const val KEY_DAY = "day"
  private const val KEY_DAY_START_RAW = "day_start_raw"
  private const val KEY_LAST_RAW = "last_raw"
  private const val KEY_LAST_AT = "last_at"
  private const val KEY_TODAY_STEPS = "today_steps"
  private const val KEY_OPEN_DAY = "open_day"
  private const val KEY_PENDING_DAY = "pending_day"
  private const val KEY_PENDING_STEPS = "pending_steps"
  private const val KEY_SYNCED_DAY = "synced_day"
  private const val KEY_SYNCED_STEPS = "synced_steps"
  private const val KEY_DISPLAY_DAY = "display_day"
  private const val KEY_DISPLAY_STEPS = "display_steps"
  private const val KEY_HEALTH_DAY = "health_day"
  private const val KEY_HEALTH_STEPS = "health_steps"
  private const val KEY_HEALTH_READ_AT = "health_read_at"
  private const val KEY_RUNNING = "service_running"
}
