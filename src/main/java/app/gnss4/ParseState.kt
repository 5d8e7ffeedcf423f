/*
 * The constants follow a frame's order: preamble, length, message body, then CRC.
 */
package app.gnss4

/** Where RtcmParser is within an RTCM3 frame. */
enum class ParseState {
    Preamble,
    Length,
    Message,
    CRC
}
