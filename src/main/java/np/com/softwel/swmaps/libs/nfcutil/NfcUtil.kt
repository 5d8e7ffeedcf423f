/*
 * Reads and writes NFC tags through Android's NDEF APIs. enableNFCInForeground sends tag
 * discoveries to a given activity, and the intent that activity receives is then passed to
 * getNfcMessages or retrieveNFCMessage to read the first NDEF message. The same intent can go to
 * createBluetoothDeviceMessage, which writes a two-record message describing a Bluetooth device.
 * Reading goes through getNDefMessages, which supplies a placeholder message when the intent
 * carries none, and writing goes through writeMessageToTag, which reports success as a Boolean
 * instead of throwing.
 */
package np.com.softwel.swmaps.libs.nfcutil

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import android.os.Parcelable
import android.util.Log

import app.io.hexStringToBytes

import java.io.IOException

object NfcUtil {
    /**
     * Always returns at least one message, so callers can index element 0. Without the
     * EXTRA_NDEF_MESSAGES extra it returns one message holding a single TNF_UNKNOWN record whose
     * type, id and payload are empty.
     */
    private fun getNDefMessages(intent: Intent): Array<NdefMessage> {
        val rawMessages =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
            else
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        if(rawMessages != null) {
            val messages = ArrayList<NdefMessage>(rawMessages.size)
            rawMessages.forEach {
                messages.add(it as NdefMessage)
            }
            return messages.toTypedArray()
        }
        // Unknown tag type
        val empty = byteArrayOf()
        val record = NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty)
        return arrayOf(NdefMessage(arrayOf(record)))
    }

    private fun writeMessageToTag(nfcMessage: NdefMessage, tag: Tag): Boolean {
        return try {
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                // Refuses a message whose serialized size exceeds the tag's capacity before any
                // write is tried.
                if (ndef.maxSize < nfcMessage.toByteArray().size) {
                    //Message to large to write to NFC tag
                    return false
                }
                if (ndef.isWritable) {
                    ndef.writeNdefMessage(nfcMessage)
                    ndef.close()
                    true
                }
                else false
            } else {
                // A tag that has no NDEF data but can be formatted is formatted with the message
                // as its first content.
                val format = NdefFormatable.get(tag)
                if (format != null) {
                    try {
                        format.connect()
                        format.format(nfcMessage)
                        format.close()
                        true
                    }
                    catch (e: IOException) { false }
                }
                else false
            }
        }
        catch (e: Exception) {
            // Any other failure, such as losing the tag during the write, is logged and returned
            // as false.
            e.printStackTrace()
            false
        }
    }

    fun buildBluetoothDevicePayload(deviceAddress: String, deviceName: String): ByteArray {
        // Removes the colons and reverses the byte order. If hexStringToBytes yields one byte per
        // hex pair, 00:11:22:33:44:55 goes in as 55 44 33 22 11 00.
        val addressBytes = deviceAddress.replace(":", "").hexStringToBytes().reversed()
        val payload = mutableListOf<Byte>()
        payload.add(0x08.toByte())
        payload.add(0x00.toByte())
        addressBytes.forEach{ payload.add(it) }
        // The name field's length covers the type byte plus the name characters, so the name GPS
        // gives 4.
        payload.add(((deviceName.length + 1).toByte()))
        payload.add(0x09.toByte())                  // 0x09 (Complete Local Name)
        deviceName.toByteArray(Charsets.US_ASCII).forEach{ payload.add(it) }
        // Set payload length
        payload[0] = payload.size.toByte()
        return payload.toByteArray()
    }

    fun createBluetoothDeviceMessage(deviceAddress: String, deviceName: String, intent: Intent?): Boolean {
        val deviceInfoRecord =
            NdefRecord.createMime("application/vnd.bluetooth.ep.oob", buildBluetoothDevicePayload(deviceAddress, deviceName))
        val empty = byteArrayOf()
        // This record's payload is the device name. retrieveNFCMessage returns the last record, so
        // reading a tag written here yields that name.
        val idRecord = NdefRecord(
            NdefRecord.TNF_EXTERNAL_TYPE,
            "gnssmaker.example:gnss".toByteArray(Charsets.UTF_8),
            empty,
            deviceName.toByteArray(Charsets.UTF_8)
        )
        val nfcMessage = NdefMessage(arrayOf(deviceInfoRecord, idRecord))
        // A null intent, or one without EXTRA_TAG, writes nothing and returns false.
        if(intent != null) {
            val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            else
                intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag == null) {
                Log.w("NFC", "Unable to obtain NFC tag from intent!")
                return false
            }
            return writeMessageToTag(nfcMessage, tag)
        }
        return false
    }

    fun disableNFCInForeground(nfcAdapter: NfcAdapter, activity: Activity) {
        nfcAdapter.disableForegroundDispatch(activity)
    }

    /** Enable the NFC reader to work in the foreground within a given activity.  */
    @Throws(IntentFilter.MalformedMimeTypeException::class)
    fun <T> enableNFCInForeground(nfcAdapter: NfcAdapter, activity: Activity, classType: Class<T>) {
        val intent = Intent(
            activity,
            classType
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE lets the system add the discovered tag's extras to this intent. SINGLE_TOP
        // delivers it to the existing activity instance instead of starting a new one.
        val pendingIntent = PendingIntent.getActivity(
            activity,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val intentFilters = arrayOf(IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply { addDataType("*/*") })
        // Each inner array lists technologies that must all be present, and the outer arrays are
        // alternatives, so tags offering either Ndef or NdefFormatable match.
        val techList = arrayOf(arrayOf(Ndef::class.java.name), arrayOf(NdefFormatable::class.java.name))
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techList)
    }

    fun getNfcMessages(intent: Intent?): ArrayList<ByteArray> {
        val messages: ArrayList<ByteArray> = ArrayList()
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action){
            val ndefMessages = getNDefMessages(intent)
            // Only the first message's records are read; the placeholder from getNDefMessages adds
            // one empty payload.
            ndefMessages[0].records?.forEach {
                messages.add(it.payload)
            }
        }
        return messages
    }
    fun retrieveNFCMessage(intent: Intent?): String {
        val defaultText = "Touch NFC tag to read data"
        val messages = ArrayList<String>()
        if (intent != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action)
                return defaultText
            val ndefMessages = getNDefMessages(intent)
            ndefMessages[0].records?.forEach { record ->
                val payload = record?.payload
                payload?.let {
                    messages.add(String(it, Charsets.UTF_8))
                }
            }
        }
        // Returns the last payload decoded as UTF-8. A null intent, a different action or an empty
        // record list gives the default text instead.
        return if (messages.isNotEmpty()) messages.last()
        else defaultText
    }
}
