package app.prefs

/** App-wide switches read by the GNSS connection code. */
object AppFlags {
    /** The phone vibrates for a second when a receiver or correction stream disconnects. */
    var vibrateOnDisconnect = true
}
