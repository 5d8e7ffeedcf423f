package app.notify

import android.os.Binder

/** Binder handed to clients binding to the GNSS connection service. */
class ServiceBinder : Binder()
