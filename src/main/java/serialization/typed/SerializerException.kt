/*
 * Defines an open IllegalArgumentException subtype for serializer errors, optionally carrying a
 * cause.
 */
package serialization.typed

open class SerializerException : IllegalArgumentException {
    constructor(message: String) : super(message)
    constructor(message: String, code: Int) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
