/*
 * Registers a select clause's lock attempt on an OwnedMutex. If the owner already holds the lock,
 * the select resumes with the alreadyLockedByOwner marker; otherwise a wrapping waiter takes a
 * free permit or joins the queue.
 */
package app.sync2

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

class LockRegistrationFunction(arity: Int, ownerClass: Class<*>, name: String, signature: String, flags: Int) :
  FunctionReferenceImpl(arity, ownerClass, name, signature, flags), Function3<Any?, Any?, Any?, Any?> {

  override operator fun invoke(impl: Any?, waitingWrapper: Any?, owner: Any?): Any? {
    val mutex = impl as OwnedMutex
    val select = waitingWrapper as MutexWaiterWrapper
    // A null owner skips this check, so it never produces the marker.
    if (owner != null && mutex.holdsLock(owner)) {
      select.resumeOwned(alreadyLockedByOwner)
      return Unit
    }

    val waiter = MutexWaiterWrapper(mutex, select, owner)
    do {
      // Take a permit, retrying while the count is above the limit
      var permitsBefore: Int
      do {
        // Returns the count before decrementing; a count above mutex.permits repeats the
        // decrement, e.g. permits 1 and count 2: the first pass reads 2, the second reads 1 and
        // stops.
        permitsBefore = permitsUpdater.getAndDecrement(mutex)
      } while (permitsBefore > mutex.permits)
      // A positive prior count means a permit was taken; zero or less sends the waiter to
      // addToQueue.
      if (permitsBefore > 0) {
        waiter.resumeOwned(Unit)
        break
      }
    } while (!mutex.addToQueue(waiter))
    return Unit
  }

  companion object {
    @JvmField
    val INSTANCE: LockRegistrationFunction = LockRegistrationFunction(3, OwnedMutex::class.java, "onLockRegFunction",
      "onLockRegFunction(Lkotlinx/coroutines/selects/SelectInstance;Ljava/lang/Object;)V", 0)
  }
}
