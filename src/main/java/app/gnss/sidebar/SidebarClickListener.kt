/*
 * Handles clicks on the NTRIP sidebar, choosing behaviour by the action number given at
 * construction. 0 closes the sidebar through the fragment's listener, 1 opens an
 * NtripConnectionDialog that reports back to the fragment, and any other value toggles the
 * secondary connection held in GnssManager. That toggle either starts an NtripClient from the
 * credentials selected in the fragment's adapter, or, when a secondary connection exists, restarts
 * it with false, drops it and posts NotConnected.
 */
package app.gnss.sidebar

import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.gnss.GnssManager
import app.gnss2.ConnectionState
import app.ntrip.NtripClient
import dialogs.NtripConnectionDialog
import np.com.softwel.swmaps.R

class SidebarClickListener(val callback: NtripSidebarFragment, val action: Int) :
    View.OnClickListener {

        override fun onClick(p0: View?) {
            when (action) {
                0 -> {
                    if (callback.listener != null) {
                        callback.listener!!.closeSidebarFragment(true)
                    }
                }

                1 -> {
                    val dialog = NtripConnectionDialog()
                    dialog.arguments = Bundle()
                    dialog.listener = callback
                    dialog.show(callback.parentFragmentManager, "")
                }

                else -> {
                    val isSecondaryConnected = GnssManager.isSecondaryConnected()
                    if (!isSecondaryConnected) {
                        // With no saved credentials, the create dialog is shown instead of
                        // connecting.
                        if (callback.adapter.items.size == 0) {
                            callback.showCreateNtripDialog()
                            return
                        }

                        val itemId = callback.adapter.selectedId
                        val credentials = callback.adapter.items.find { it.id == itemId }
                        // Credentials exist but none matches the selected id, so the user is asked
                        // to pick one.
                        if (credentials == null) {
                            Toast.makeText(
                                callback.requireContext(),
                                R.string.please_select_ntrip_credentials,
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // A client is started only while the primary receiver is connected;
                        // otherwise a toast is shown and the secondary state is left unchanged.
                        if (GnssManager.connectionState.value == ConnectionState.Connected) {
                            GnssManager.secondaryConnectionState.postValue(ConnectionState.Connecting)
                            val instance = NtripClient(credentials)

                            // Checked again after construction: if a secondary connection exists
                            // by now, the new client is dropped without being opened.
                            if (GnssManager.isSecondaryConnected())
                                return

                            GnssManager.secondaryConnection = instance
                            instance.listener = GnssManager.secondaryCallback
                            // reset the client state before starting it
                            instance.stopped = false
                            instance.running = true
                            // Zeroing the buffer's times and count before open starts its
                            // statistics afresh for this connection.
                            val stats = instance.buffer
                            stats.firstTime = 0L
                            stats.count = 0
                            stats.lastTime = 0L
                            instance.open()
                        } else {
                            Toast.makeText(
                                callback.requireContext(),
                                R.string.gnss_receiver_not_connected,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    } else {
                        GnssManager.secondaryConnection?.restart(false)
                        GnssManager.secondaryConnection = null
                        GnssManager.secondaryConnectionState.postValue(ConnectionState.NotConnected)
                    }
                }
            }
        }

    }
