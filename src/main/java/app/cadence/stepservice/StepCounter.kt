package app.cadence.stepservice

/**
 * "Pas d'aujourd'hui" — DELTA du compteur monotone depuis la base du jour
 * (local).
 *
 * Un compteur brut qui recule (téléphone redémarré → compteur hardware
 * repart de zéro) réajuste la base pour conserver les pas déjà comptés.
 *
 * Objet pur, sans Android : testable en tests unitaires.
 */
object StepCounter {

    /** État du podomètre pour le jour. */
    data class State(
        /** Jour (yyyy-MM-dd local) auquel [dayStartRaw] se rapporte. */
        val day: String?,
        /** Compteur brut servant de base du jour ; null = rien lu encore. */
        val dayStartRaw: Float?,
        /** Dernier compteur brut lu. */
        val lastRaw: Float?,
        /** Date (ms epoch) du dernier relevé — null = jamais lu (état vierge). */
        val lastAt: Long?,
        /** Pas d'aujourd'hui. */
        val todaySteps: Int,
    )

    /**
     * Fenêtre de continuité : au changement de jour, la base n'est ancrée
     * sur le dernier compteur brut que si ce relevé date de 10 min au plus.
     */
    const val CONTINUITY_WINDOW_MS = 10L * 60_000

    /** Avance l'état avec un relevé [raw] du jour [today], à l'instant [nowMs]. */
    fun advance(state: State, raw: Float, today: String, nowMs: Long): State {
        val last = state.lastRaw
        // A raw value below the last reading means the hardware counter restarted.
        val reset = last != null && raw < last
        val dayStart = when {
            state.day != today -> {
                // Nouveau jour : si le dernier relevé existe, est récent
                // (dans CONTINUITY_WINDOW_MS) et que le compteur n'a pas
                // reculé, la base reprend le dernier compteur brut — les pas
                // faits depuis ce relevé comptent pour le nouveau jour.
                // Sinon (état vierge, relevé trop ancien ou absent, compteur
                // reparti de zéro) la base repart du relevé courant.
                val continuous = state.lastAt?.let { (nowMs - it) in 0..CONTINUITY_WINDOW_MS } ?: false
                // Carrying the base over needs a previous day, so a first reading always anchors
                // on raw. Example: last 10_000, now 10_050 within the window → 50 steps on the new
                // day.
                val report = state.day != null && last != null && !reset && continuous
                if (report) last else raw
            }
            // Pas encore de base pour le jour, ou compteur qui repart en
            // cours de jour (reboot) → la base s'ajuste pour conserver les
            // pas déjà comptés.
            state.dayStartRaw == null || reset ->
                raw - state.todaySteps
            else -> state.dayStartRaw
        }
        // After a reboot mid-day, with todaySteps 500 and raw 20, the base becomes -480 and steps
        // stay 500. toInt drops any fraction, and a negative delta is clamped to 0.
        val steps = (raw - dayStart).toInt().coerceAtLeast(0)
        return State(day = today, dayStartRaw = dayStart, lastRaw = raw,
                     lastAt = nowMs, todaySteps = steps)
    }
}
