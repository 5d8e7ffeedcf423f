/*
 * Checks the outcome of a lock attempt on an OwnedMutex: a result equal to the
 * alreadyLockedByOwner marker throws IllegalStateException naming the owner, and any other result
 * returns the mutex.
 */
package app.sync2

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

class LockProcessResultFunction(arity: Int, ownerClass: Class<*>, name: String, signature: String, flags: Int) :
  FunctionReferenceImpl(arity, ownerClass, name, signature, flags), Function3<Any?, Any?, Any?, Any?> {

  override operator fun invoke(impl: Any?, owner: Any?, result: Any?): Any? {
    val mutex = impl as OwnedMutex
    // Any other value, including null, falls through and the mutex is returned unchanged.
    if (result == alreadyLockedByOwner)
      throw IllegalStateException("This mutex is already locked by the specified owner: $owner")
    return mutex
  }

  companion object {
    @JvmField
    val INSTANCE: LockProcessResultFunction = LockProcessResultFunction(3, OwnedMutex::class.java, "onLockProcessResult",
      "onLockProcessResult(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 0)
  }
}
