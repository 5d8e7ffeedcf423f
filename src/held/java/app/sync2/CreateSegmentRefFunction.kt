/*
 * Function object that creates a SemaphoreSegment from an id and a previous segment, passing zero
 * as the third constructor argument.
 */
package app.sync2

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

class CreateSegmentRefFunction(arity: Int, ownerClass: Class<*>, name: String, signature: String, flags: Int) :
  FunctionReferenceImpl(arity, ownerClass, name, signature, flags), Function2<Any?, Any?, Any?> {

  /**
   * A null prev is allowed; an id that isn't a Number, or a prev of another type, throws
   * ClassCastException.
   */
  override operator fun invoke(id: Any?, prev: Any?): Any? = SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)

  companion object {
    @JvmField
    val INSTANCE: CreateSegmentRefFunction = CreateSegmentRefFunction(2, SemaphoreFunctions::class.java, "createSegment",
      "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1)
  }
}
