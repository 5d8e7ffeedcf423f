package app.gnss

import android.util.Log
import app.io.filterHexDigits
import app.io.hexStringToBytes
import kotlinx.coroutines.delay

class CommandSender {
    // 1. Function to handle sending connect commands in the background
    suspend fun sendConnectCommands(){
        try {

            delay(1000)

            val commands = GnssManager.instrumentModel.value?.connectCommands?: ""

            // Connect commands are separated by "|||" and close commands by line breaks. With no
            // model or an empty list, split still returns one empty entry, and that entry is sent
            // too.
            val commandList = commands.split("|||").map { it.trim() }

            for (cmd in commandList) {
                Log.e("Connect", "Writing Command: $cmd")
                // Check if instrument needs Hex or Text
                if (GnssManager.instrumentModel.value?.usesBinaryCommands == true) {
                    val bytes = cmd.filterHexDigits().hexStringToBytes()
                    GnssManager.connection?.write(bytes)
                } else {
                    GnssManager.connection?.sendLine(cmd)
                }
                delay(100)
            }
        } catch (E: Exception) {
            E.printStackTrace()
        }
    }

    // 2. Function to handle sending close commands in the background
    suspend fun sendCloseCommands(){
        try {
            val commands = GnssManager.instrumentModel.value?.closeCommands ?: ""
            val commandList = commands.split("\n").map { it.trim() }

            for (cmd in commandList) {
                Log.e("Connect", "Writing Command: $cmd")

                // Check if instrument needs Hex or Text
                if (GnssManager.instrumentModel.value?.usesBinaryCommands == true) {
                    val bytes = cmd.filterHexDigits().hexStringToBytes()
                    GnssManager.connection?.write(bytes)
                } else {
                    GnssManager.connection?.sendLine(cmd)
                }
                delay(100)
            }
        } catch (E: Exception) {
            E.printStackTrace()
        } finally {
            // This runs after the close commands, whether or not every write succeeded.
            GnssManager.disconnect()
        }
    }
}
