/*
 * One process-wide AtomicInteger gives each export worker a distinct notification id, even when
 * workers run at the same time.
 */
package app.codec

import java.util.concurrent.atomic.AtomicInteger

/**
 * Source of notification ids for ExportWorker: each incrementAndGet gives an id no other export
 * notification uses. It starts above the fixed ids (8, 9, 42-44) that other notifications use.
 */
object ExportNotificationIds {
    val notificationCounter = AtomicInteger(100)
}
