/*
 * Shares one Deferred for the start-up work between all callers of init. The first call starts the
 * work on Dispatchers.Default, and later calls reuse it. Progress is broadcast to every registered
 * callback, and each callback gets the result from its own coroutine that awaits the Deferred.
 */
package init

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Runs the app's start-up work once, off the main thread, for the splash screen (App.initializer).
 * A callback gets progress updates as (percent, null) and the outcome once as (null, result); a
 * callback given after the work ended gets the outcome at once. Callbacks run on a background
 * thread, so a screen posts to its own thread before touching views.
 */
class AppInitializer(
    private val scope: CoroutineScope,
    private val work: suspend (progress: (Int) -> Unit) -> InitResult
) {
    fun interface Callback {
        fun onProgress(progress: Int?, result: InitResult?)
    }

    private val callbacks = CopyOnWriteArraySet<Callback>()
    private var running: Deferred<InitResult>? = null

    fun init(callback: Callback) {
        callbacks.add(callback)
        // The lock makes checking and setting running one step, so concurrent calls cannot start
        // the work twice. running is never cleared, so a finished result is handed to later
        // callers.
        val job = synchronized(this) {
            running ?: scope.async(Dispatchers.Default) {
                try {
                    work { percent -> callbacks.forEach { it.onProgress(percent, null) } }
                } catch (e: Exception) {
                    InitResult.error(ERROR_INTERNAL, 0, e.message ?: e.toString())
                }
            }.also { running = it }
        }
        scope.launch(Dispatchers.Default) {
            val result = job.await()
            callbacks.remove(callback)
            callback.onProgress(null, result)
        }
    }

    companion object {
        /** A pack the app needs could not be installed; the message says why. */
        const val ERROR_PACK = 1

        /** The start-up work ended with an exception; the message is its message. */
        const val ERROR_INTERNAL = 2
    }
}
