/*
 * Turns one channel call into a coroutine body. create copies the captured plugin, call and reply
 * into a fresh instance. invoke builds one and runs its body at once, and that body never
 * suspends.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package handlers

import android.os.Handler
import android.os.Looper
import app.plugin.channel.PlatformChannelPlugin
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import messaging.CallResult
import messaging.ChannelCall

// Suspend lambda launched on the kind-27 plugin's IO scope: runs one native call and answers on
// the main thread, where channel replies belong.
class NativeCallTask(
  private val plugin: PlatformChannelPlugin,
  private val call: ChannelCall,
  private val result: CallResult,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
    NativeCallTask(plugin, call, result, completion as Continuation<Any?>)

  override fun invoke(p1: Any?, p2: Any?): Any? =
    (create(p1, p2 as Continuation<*>) as NativeCallTask).invokeSuspend(Result.success(Unit))

  override fun invokeSuspend(result: Result<Any?>): Any? {
    result.getOrThrow()
    // The parameter named result shadows the CallResult field, so the reply is read through this.
    val reply = this.result
    val answer = try {
      val json = PlatformChannelPlugin.dispatchNativeCall(plugin, call)
      Runnable { reply.success(json) }
    } catch (e: NotImplementedError) {
      // NotImplementedError is an Error, not an Exception, so the Exception catch below would
      // never see it.
      Runnable { reply.notImplemented() }
    } catch (e: Exception) {
      Runnable { reply.error("error", e.message, null) }
    }
    Handler(Looper.getMainLooper()).post(answer)
    return Unit
  }
}
