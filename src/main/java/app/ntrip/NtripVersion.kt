/*
 * Maps the stored integer to a protocol version. Only 1 and 2 are defined.
 */
package app.ntrip

/**
 * NTRIP protocol version. code is the value NtripClientCredentials.ntripVersion stores (1 or 2).
 * V1 requests over HTTP/1.0, V2 over HTTP/1.1.
 */
enum class NtripVersion(val code: Int) {
    V1(1),
    V2(2),
}
