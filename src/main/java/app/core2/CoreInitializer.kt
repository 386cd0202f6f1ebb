/*
 * Runs one of several background jobs chosen by kind. Kinds 0 through 2 act on a PersistentStore:
 * they start collection, relay store updates after the store's init task finishes, or produce the
 * store's current state. Any other kind loads the native core from the Context's files directory.
 * That path records its outcome in CoreManager's state, pendingMessage and initialized fields. It
 * then reports an InitResult on the main dispatcher.
 */
package app.core2

import android.content.Context
import android.util.Log
import app.core.CoreManager
import app.core.InitResult
import app.core.InitState
import com.telderio.core.android.Android
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Background tasks sharing one class: kinds 0-2 work on a PersistentStore,
// any other kind initializes the native core for a Context.
class CoreInitializer(private val target: Any, private val kind: Int) :
    suspend (Any?) -> Any? {

    override suspend fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                (target as PersistentStore).onCollectStart()
                return Unit
            }
            1 -> {
                val store = target as PersistentStore
                // Suspends until the store's init task completes, so onUpdateNotified is never
                // called before initialization has finished.
                store.initTask.completion.join()
                // Only the newest pending update matters, older ones are dropped.
                store.coordinator.updates.conflate().collect { store.onUpdateNotified() }
                return Unit
            }
            2 -> {
                val store = target as PersistentStore
                val cache = store.cache
                // A closed cache returns its state unchanged and skips initialize entirely.
                if (cache.currentState is StateClosed) {
                    return cache.currentState
                }
                try {
                    store.initialize()
                } catch (e: Throwable) {
                    return StateReadFailed(e, -1)
                }
                return store.readState(false)
            }
            else -> {
                try {
                    val dataDir = (target as Context).filesDir.absolutePath
                    Log.i("CoreManager", "Initializing core with dataDir: $dataDir (background thread)")

                    Android.setEventListener(CoreManager.INSTANCE)
                    val result: String = Android.init(dataDir)
                    val resultJson = JSONObject(result)

                    // Failure requires a "code" key whose value is not 0. A result without "code"
                    // counts as success. For example, {"code":3,"message":"x"} fails with "x",
                    // while {} succeeds. A non-numeric code reads as -1 and therefore fails.
                    if (resultJson.optInt("code", -1) != 0 && resultJson.has("code")) {
                        // Uses "message" first, then "error", then the literal "Unknown error".
                        val message = resultJson.optString("message", resultJson.optString("error", "Unknown error"))
                        CoreManager.state = InitState.FAILED
                        CoreManager.pendingMessage = message
                        Log.e("CoreManager", "Core initialization failed: $message")
                        // The listener is notified on the main dispatcher, after state and
                        // pendingMessage are already set.
                        withContext(Dispatchers.Main) { CoreManager.notifyInitComplete(InitResult(message, false)) }
                        return Unit
                    }

                    // initialized is set only on this success path.
                    CoreManager.initialized = true
                    CoreManager.state = InitState.INITIALIZED
                    Log.i("CoreManager", "Core initialized successfully")
                    withContext(Dispatchers.Main) { CoreManager.notifyInitComplete(InitResult()) }
                    return Unit
                } catch (e: Exception) {
                    Log.e("CoreManager", "Core initialization exception", e)
                    CoreManager.state = InitState.FAILED
                    CoreManager.pendingMessage = e.message ?: "Unknown exception"
                    withContext(Dispatchers.Main) { CoreManager.notifyInitComplete(InitResult(CoreManager.pendingMessage, false)) }
                    return Unit
                }
            }
        }
    }
}
