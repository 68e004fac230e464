package app.cadence.guidance

import android.location.Location
import java.util.concurrent.CopyOnWriteArraySet

/**
 * In-process pub/sub between [GuidanceForegroundService] and its listeners:
 * forwards location fixes, heartbeat ticks and stop reasons, and reports the
 * outcome of a service start.
 */
object GuidanceBus {
  interface Listener {
    fun onLocation(location: Location)
    fun onTick()

    /** Delivered once when a guidance session was terminated by the service itself. */
    fun onStopped(reason: String)
  }

  /**
   * Iteration works on a snapshot, so a listener can add or remove itself during an emit. A
   * listener added twice is stored once, and add returns false.
   */
  private val listeners = CopyOnWriteArraySet<Listener>()

  // Pending start acknowledgement from the foreground service, resolved
  // exactly once.
  private val lock = Any()
  /**
   * Null when no start is awaited.
   */
  private var pendingStart: ((Boolean) -> Unit)? = null

  @Volatile
  var running: Boolean = false
    private set

  fun addListener(listener: Listener): Boolean = listeners.add(listener)

  fun removeListener(listener: Listener): Boolean = listeners.remove(listener)

  fun emitLocation(location: Location) {
    for (listener in listeners) listener.onLocation(location)
  }

  fun emitTick() {
    for (listener in listeners) listener.onTick()
  }

  fun emitStopped(reason: String) {
    for (listener in listeners) listener.onStopped(reason)
  }

  /**
   * Read and clear under the lock so a callback is handed out at most once. Callbacks are invoked
   * outside the lock, so no caller's code runs while it is held.
   */
  private fun takePending(): ((Boolean) -> Unit)? {
    val callback: ((Boolean) -> Unit)?
    synchronized(lock) {
      callback = pendingStart
      pendingStart = null
    }
    return callback
  }

  /**
   * Registers the callback for the next start outcome. A callback that was
   * still waiting is resolved with `false`.
   */
  fun awaitStart(callback: (Boolean) -> Unit) {
    val previous: ((Boolean) -> Unit)?
    synchronized(lock) {
      previous = pendingStart
      pendingStart = callback
    }
    previous?.invoke(false)
  }

  /** Called by the service once its start has succeeded or failed. */
  fun reportStarted(ok: Boolean) {
    // Set before the callback runs, so the callback already sees the new state.
    running = ok
    takePending()?.invoke(ok)
  }

  /**
   * Called by the service when it is destroyed. Resolves a pending start as
   * failed.
   */
  fun reportStopped() {
    running = false
    takePending()?.invoke(false)
  }
}
