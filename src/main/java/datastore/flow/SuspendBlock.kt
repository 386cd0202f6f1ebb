/*
 * Runs several small coroutine bodies through one two-argument suspend lambda class, with `kind`
 * choosing the body and `label` recording where a suspended body resumes. `create` makes a fresh
 * instance that carries over the captured value and, for some kinds, stores the lambda argument in
 * `firstArg0`. `invoke` then starts that instance with a Unit result. The bodies collect a flow
 * into a sink, run startup tasks, apply an update to a data store, apply a block to a `Data`
 * value, drain a message channel while a pending counter stays above zero, and collect or emit
 * into flows. The `callSuspend` helpers call suspend function references with this object passed
 * explicitly as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")
@file:OptIn(InternalCoroutinesApi::class)

package datastore.flow

import datastore.Data
import datastore.DataStoreImpl
import datastore.ErrorState
import datastore.FinalState
import datastore.Holder
import datastore.InitContext
import datastore.StaleState
import datastore.Uninitialized
import datastore.UpdateBlock
import datastore.UpdateMessage
import flow.Sink
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import messaging.MessageChannel
import startup.StartupTasks

// Two-argument suspend lambda whose body is selected by [kind]. [firstArg0] holds the lambda
// argument (or a value kept across a suspension), [firstArg1] the captured value.
class SuspendBlock : SuspendLambda, Function2<Any?, Any?, Any?> {
  /**
   * Resume point: 0 means not started. Each body sets the label before a call that may suspend, so
   * re-entering `invokeSuspend` with that call's result jumps to the matching branch. An
   * unexpected label throws IllegalStateException.
   */
  @JvmField
  var label: Int = 0

  /**
   * Values 0 to 7 pick distinct bodies. `create` maps any larger value to 8, which `invokeSuspend`
   * runs in its else branch, the emit body.
   */
  @JvmField
  val kind: Int

  /**
   * Var because kinds 1, 4, 6, 7 and 8 receive the lambda argument here after construction. Kind 5
   * also uses it to keep the consume block across a receive suspension and clears it afterwards.
   */
  @JvmField
  var firstArg0: Any? = null

  /**
   * The captured value, passed unchanged into every copy `create` makes.
   */
  @JvmField
  val firstArg1: Any?

  constructor(block: Function2<Any?, Any?, Any?>, data: Data, completion: Continuation<Any?>?) : super(2, completion) {
    // Kind 3 applies `block`, held in `firstArg0`, to the value of `data`.
    kind = 3
    firstArg0 = block
    firstArg1 = data
  }

  /**
   * Used for kinds 0 and 2, whose bodies ignore the lambda argument and keep both slots as
   * captured.
   */
  constructor(firstArg0: Any?, firstArg1: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
    this.kind = kind
    this.firstArg0 = firstArg0
    this.firstArg1 = firstArg1
  }

  /**
   * Leaves `firstArg0` null, so the caller either fills it with the lambda argument or, for kind
   * 5, the loop fills it later.
   */
  constructor(firstArg1: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
    this.kind = kind
    this.firstArg1 = firstArg1
  }

  /**
   * Each call gets a new instance starting at label 0, so runs never share resume state. `value`
   * is the first lambda argument, and kinds 0, 2, 3 and 5 discard it.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val continuation = completion as Continuation<Any?>
    return when (kind) {
      0 -> SuspendBlock(this.firstArg0, this.firstArg1, continuation, 0)
      1 -> {
        val block = SuspendBlock(this.firstArg1, continuation, 1)
        block.firstArg0 = value
        block
      }
      2 -> SuspendBlock(this.firstArg0, this.firstArg1, continuation, 2)
      // The typed constructor sets kind to 3 itself, so the casts only restore the static types.
      3 -> SuspendBlock(this.firstArg0 as Function2<Any?, Any?, Any?>, this.firstArg1 as Data, continuation)
      4 -> {
        val block = SuspendBlock(this.firstArg1, continuation, 4)
        block.firstArg0 = value
        block
      }
      5 -> SuspendBlock(this.firstArg1, continuation, 5)
      6 -> {
        val block = SuspendBlock(this.firstArg1, continuation, 6)
        block.firstArg0 = value
        block
      }
      7 -> {
        val block = SuspendBlock(this.firstArg1, continuation, 7)
        block.firstArg0 = value
        block
      }
      else -> {
        // Any kind above 7 ends up as 8 here.
        val block = SuspendBlock(this.firstArg1, continuation, 8)
        block.firstArg0 = value
        block
      }
    }
  }

  /**
   * `p2` is the caller's continuation. The return value is the body's result or
   * COROUTINE_SUSPENDED.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    return (create(p1, (p2 as Continuation<*>)) as SuspendBlock).invokeSuspend(Result.success(Unit))
  }

  /**
   * On the first call `result` is Unit. On a resume it holds the suspended call's value or
   * failure, and `getOrThrow` rethrows a failure inside the body.
   */
  public final override fun invokeSuspend(result: Result<Any?>): Any? {
    val captured = firstArg1
    when (kind) {
      0 -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val flow = firstArg0 as Flow<Any?>
            // Every value the flow emits goes to the collector wrapping the captured Sink.
            val collector = CollectorBlock(0, captured as Sink)
            label = 1
            if (callSuspend(Flow<Any?>::collect, flow, collector, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }

      1 -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val context = firstArg0 as InitContext
            val list = captured as List<*>
            label = 1
            // Runs the captured task list with the InitContext passed as the lambda argument.
            if (StartupTasks.runAll(list, context, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }

      2 -> {
        val message = captured as UpdateMessage
        val store = firstArg0 as DataStoreImpl
        when (label) {
          0 -> {
            result.getOrThrow()
            // A Data state runs the update under the coordinator lock at once. An ErrorState or
            // StaleState that is the same object as `message.lastState` first reloads the store
            // and then locks.
            val state = store.cache.currentState
            if (state is Data) {
              label = 1
              // The lock's result is returned directly, whether a value or COROUTINE_SUSPENDED. A
              // resume at label 1 returns the resumed value unchanged.
              return store.coordinator.lock(
                UpdateBlock(store, message.callerContext, message.transform as Function2<Any?, Any?, Any?>, null),
                this
              )
            }
            // FinalState rethrows its stored error, and Uninitialized raises
            // IllegalStateException, so neither state reaches the lock.
            if (state !is ErrorState && state !is StaleState) {
              if (state is FinalState) {
                throw state.error
              }
              if (state is Uninitialized) {
                throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
              }
              throw NoWhenBranchMatchedException()
            }
            // An ErrorState other than the instance recorded in the message has its error rethrown
            // instead of triggering a reload.
            if (state !== message.lastState) {
              throw (state as ErrorState).error
            }
            label = 2
            if (DataStoreImpl.reload(store, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> return result.getOrThrow()
          2 -> result.getOrThrow()
          3 -> return result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Reached after the reload finishes, either directly or through a resume at label 2. Label
        // 3 then returns the lock's eventual result.
        label = 3
        return store.coordinator.lock(
          UpdateBlock(store, message.callerContext, message.transform as Function2<Any?, Any?, Any?>, null),
          this
        )
      }

      3 -> {
        return when (label) {
          0 -> {
            result.getOrThrow()
            val block = firstArg0 as Function2<Any?, Any?, Any?>
            val value = (captured as Data).value
            label = 1
            // Returns whatever the block returns, including COROUTINE_SUSPENDED.
            block.invoke(value, this)
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
      }

      4 -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val message = firstArg0 as UpdateMessage
            val store = captured as DataStoreImpl
            label = 1
            // The message comes in as the lambda argument and the store is the captured value.
            if (DataStoreImpl.handleUpdate(store, message, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }

      5 -> {
        // `fourth` holds the pending-message counter and `third` the channel. `second` is the
        // consume block, and `first` is the scope checked for cancellation before each receive.
        val actor = captured as MessageChannel
        when (label) {
          0 -> {
            result.getOrThrow()
            // Starting with a counter of zero or less fails with IllegalStateException.
            check(((actor.fourth as Holder).value as AtomicInteger).get() > 0)
          }
          1 -> {
            // The received message arrives as the resume result, and the consume block was parked
            // in `firstArg0` because locals do not survive suspension.
            val consume = firstArg0 as SuspendBlock
            val message = result.getOrThrow()
            firstArg0 = null
            label = 2
            if (consume.invoke(message, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
            // The counter drops only after consume has finished with a message. With a count of 2,
            // the first message brings it to 1 and the loop continues; the second brings it to 0
            // and the body returns Unit.
            if (((actor.fourth as Holder).value as AtomicInteger).decrementAndGet() == 0) {
              return Unit
            }
          }
          // Resumed after consume suspended, so this branch decrements the counter just as the
          // loop does.
          2 -> {
            result.getOrThrow()
            if (((actor.fourth as Holder).value as AtomicInteger).decrementAndGet() == 0) {
              return Unit
            }
          }
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Receive and consume messages until the pending count drops to zero.
        while (true) {
          (actor.first as CoroutineScope).ensureActive()
          val consume = actor.second as SuspendBlock
          val channel = actor.third as Channel<Any?>
          // Saved here so the label 1 branch can reach the consume block after `receive` resumes.
          firstArg0 = consume
          label = 1
          // Suspends until the channel has a message.
          val message = callSuspend(Channel<Any?>::receive, channel, this)
          if (message === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
          firstArg0 = null
          label = 2
          if (consume.invoke(message, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
          if (((actor.fourth as Holder).value as AtomicInteger).decrementAndGet() == 0) {
            return Unit
          }
        }
      }

      6 -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val scope = firstArg0 as ProducerScope<Any?>
            val channelFlow = captured as ChannelFlow<Any?>
            label = 1
            // Runs the ChannelFlow's `collectToFun` with the ProducerScope passed as the lambda
            // argument.
            if (callSuspend(channelFlow.collectToFun, scope, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }

      7 -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val collector = firstArg0 as FlowCollector<Any?>
            val operator = captured as ChannelFlowOperator<Any?, Any?>
            label = 1
            // The protected field is read by reflection: `operator.flow` compiles to an accessor that kotlinx lacks.
            val upstream = ChannelFlowOperator::class.java.getDeclaredField("flow").apply { isAccessible = true }.get(operator)
            // Collects the operator's upstream directly into the collector passed as the lambda
            // argument.
            if (callSuspend(Flow<Any?>::collect, upstream as Flow<Any?>, collector, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }

      else -> {
        when (label) {
          0 -> {
            result.getOrThrow()
            val value = firstArg0
            val collector = captured as FlowCollector<Any?>
            label = 1
            // Emits the lambda argument into the captured collector.
            if (callSuspend(FlowCollector<Any?>::emit, collector, value, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          }
          1 -> result.getOrThrow()
          else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
      }
    }
  }

}

// Calls a suspend function with an explicit continuation; returns COROUTINE_SUSPENDED if it suspends.
private fun <T, P> callSuspend(function: suspend (T, P) -> Any?, receiver: T, param: P, continuation: Continuation<*>): Any? =
  (function as Function3<T, P, Continuation<*>, Any?>).invoke(receiver, param, continuation)

/**
 * The one-parameter form, used for `receive` and `collectToFun`. Like the form above, it passes
 * the continuation as the last argument.
 */
private fun <T> callSuspend(function: suspend (T) -> Any?, receiver: T, continuation: Continuation<*>): Any? =
  (function as Function2<T, Continuation<*>, Any?>).invoke(receiver, continuation)
