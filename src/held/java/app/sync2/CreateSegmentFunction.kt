/*
 * Wraps segment creation as a two-argument function object whose invoke casts the id to Long and
 * the previous segment to SemaphoreSegment, then builds a new segment with a final argument of
 * zero.
 */
package app.sync2

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

class CreateSegmentFunction(arity: Int, ownerClass: Class<*>, name: String, signature: String, flags: Int) :
  FunctionReferenceImpl(arity, ownerClass, name, signature, flags), Function2<Any?, Any?, Any?> {

  override operator fun invoke(id: Any?, prev: Any?): Any? = SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)

  companion object {
    // Shared instance exposed as a static field; arity 2 matches invoke's two parameters.
    @JvmField
    val INSTANCE: CreateSegmentFunction = CreateSegmentFunction(2, SemaphoreFunctions::class.java, "createSegment",
      "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1)
  }
}
