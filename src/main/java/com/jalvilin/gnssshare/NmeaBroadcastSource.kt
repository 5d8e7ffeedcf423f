/*
 * Immutable pair of a provider name and broadcast identifier; equality compares both.
 */
package com.jalvilin.gnssshare

data class NmeaBroadcastSource(
    val providerName: String,
    val broadcastId: String
)
