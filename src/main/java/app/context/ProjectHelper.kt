package app.context

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng

import app.feature.LayerTileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.withSign

import np.com.softwel.swmaps.App

import org.json.JSONObject

import app.geo.GeoUtils
import app.files.GeoidManager
import app.gnss.AppUtils
import app.gnss.GeodeticConverter
import app.gnss.GnssFix
import app.geo2.Vec2
import app.map4.ExtAttributeField
import app.map4.MapViewModel
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssInstrumentModel
import app.db.ProjectDatabase
import app.db.AttributeType
import app.db.LayerType
import app.db.GeometryType
import app.db.PointShape
import app.db.AttributeDataType
import app.data.model.AttributeField
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.data.model.FieldDefinition
import app.data.model.Photo
import app.data.model.TrackPoint
import app.attributes.LayerStyleFragment
import app.io.getLongColumn
import app.io.getStringColumn
import app.io.getIntColumn
import app.io.getBooleanColumn
import app.io.getBlobColumn
import app.io.hexStringToBytes
import app.io.deleteFile
import crs.CustomTmCrs
import crs.NepalMutmCrs

/**
 * Shared helpers for project databases, GNSS instruments, permissions, photos and geometry.
 */
abstract class ProjectHelper(val kind: Int) {

    /**
     * Every helper lives in the companion, so callers need no instance; the companion holds no
     * fields and reaches shared state only through App, GeoUtils.currentProject(), Prefs and
     * AppDatabaseHolder.
     */
    companion object {

        //load all external layers from this project database
        fun getExternalLayers(project: ProjectDatabase): ArrayList<ExternalLayer> {
            val list = ArrayList<ExternalLayer>()
            val cursor = project.rawQuery("SELECT * FROM external_layers;")

            // A null cursor leaves the list empty. Without ORDER BY, SQLite does not guarantee any
            // row order, so callers should not rely on one.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val el = readExternalLayer(cursor)
                        list.add(el)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return list
        }

        //load all feature layers from this project database
        fun getFeatureLayers(project: ProjectDatabase): ArrayList<FeatureLayer> {
            val list = ArrayList<FeatureLayer>()
            // rowid is selected explicitly because readFeatureLayer reads a "rowid" column, and
            // SELECT * in SQLite does not return rowid.
            val cursor = project.rawQuery("SELECT rowid,* FROM feature_layers")

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val fl = readFeatureLayer(cursor)
                        list.add(fl)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return list
        }

        //load photos info
        fun getPhotos(project: ProjectDatabase): ArrayList<Photo> {
            val list = ArrayList<Photo>()
            val cursor = project.rawQuery("SELECT rowId,* FROM photos")

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Photos are built inline rather than through a read* helper; the rowid
                        // comes from the explicit column in the SELECT.
                        val rowId = getLongColumn(cursor,"rowid")
                        val uuid = getStringColumn(cursor,"uuid")
                        val remarks = getStringColumn(cursor,"remarks")
                        val photoPath = getStringColumn(cursor,"photo_path")

                        list.add(Photo(rowId,uuid,remarks,photoPath))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return list
        }

        //load project attributes
        fun getProjectAttributes(project: ProjectDatabase): ArrayList<FieldDefinition> {
            val list = ArrayList<FieldDefinition>()
            val cursor = project.rawQuery("SELECT * FROM project_attributes")

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row is converted by readProjectAttribute, which splits the choices
                        // on "||" and defaults an unknown type to Text.
                        val fld = readProjectAttribute(cursor)
                        list.add(fld)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return list
        }

        //delete a project attribute (its definition and value) from this project database
        fun removeAttributeFromProject(attribute: FieldDefinition, project: ProjectDatabase) {
            // Deletes every row whose attr equals the definition's name, so duplicate names are
            // all removed; a name with no match changes nothing.
            project.delete("project_attributes", "attr=?", arrayOf(attribute.name))
        }

        //load the feature layers of this project database that have drawn=1
        fun getDrawnFeatureLayers(project: ProjectDatabase): ArrayList<FeatureLayer> {
            val list = ArrayList<FeatureLayer>()
            // The filter compares drawn with the text '1', so only rows whose stored value matches
            // that are returned.
            val cursor = project.rawQuery("SELECT rowid,* FROM feature_layers WHERE drawn='1'")

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val fl = readFeatureLayer(cursor)
                        list.add(fl)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            return list
        }

        @JvmStatic
        fun getAppContext(): Context {
            return App.appContext
        }

        fun getInstrumentModels(): ArrayList<GnssInstrumentModel> {
            // The presets are built fresh on every call and all use negative ids. Their order
            // matters, because getSelectedInstrument falls back to the first entry, this Generic
            // NMEA model with id -1.
            val nmeaInstrument = GnssInstrumentModel(-1,"Generic","Generic NMEA",false,"","",true, true, true,"log", true)

            // u-blox is built separately because its commands need UBX checksums, which
            // buildUbxCommand computes.
            val ubloxInstrument = createUbloxInstrument()

            val northwindInstrument = GnssInstrumentModel(-3,"Northwind Devices","Northwind Receiver",true,"", "", true, false, false,"ubx", true)

            //sparkfun
            val sparkfu = GnssInstrumentModel(-4,"SparkFun","SparkFun RTK",true,"", "", true, true, true, "ubx", true)

            //topcon
            val topcon = GnssInstrumentModel(-5,"Topcon","Topcon GR3/GR5",false,"em,,/msg/nmea/{GGA,GSA,RMC,GSV,GST}","dm,,nmea/GGA,nmea/GSA,nmea/RMC,nmea/GSV,nmea/GST",false,true, false,"log",true)

            //mosaic
            val mosaicConfig = GeoUtils.buildReceiverSetupCommands("COM1","COM2","USB1","USB2")
            // The Mosaic setup string comes from GeoUtils.buildReceiverSetupCommands with four
            // port names; the generic Septentrio preset below uses the same builder with two.
            val mosaic = GnssInstrumentModel(-6,"Septentrio", "Mosaic", false,mosaicConfig,"",false,false,true,"sbf", true)

            //septentrio generic
            val roverConfig = GeoUtils.buildReceiverSetupCommands("BT01","USB1")
            val rover = GnssInstrumentModel(-7, "Septentrio", "Septentrio Generic", false,roverConfig,"",false,false,true,"sbf", true)

            //Pentax G3100R1/R2
            val penConfig = buildList {
                add("SSSSSSSSSS")
                add("setNMEAOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream7+Stream9+Stream10, none, none, off")
                add("setSBFOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream8+Stream9+Stream10, none, none, off")
                add("setDataInOut, COM3, CMD, NMEA")
                add("sno,stream9,COM3,GGA+GSA+GSV+RMC+GST,sec1")
                add("setDataInOut, COM3, RTCMv3, NMEA")
            }.joinToString("|||")

            val penOff = buildList {
                add("SSSSSSSSSS")
                add("setDatainOut, COM3, CMD, NMEA")
            }.joinToString("|||")

            // Pentax is the only preset here with a non-empty second command string, penOff,
            // besides Topcon.
            val pentax = GnssInstrumentModel(-8,"Pentax", "Pentax G3100 R1/R2",false, penConfig, penOff,false, true, false, "sbf", true)

            val cmnConfig = buildList {
                add("INTERFACEMODE COMPASS COMPASS ON")
                add("UNLOGALL")
                add("LOG GPGGA ONTIME 1")
                add("LOG GPGSA ONTIME 1")
                add("LOG GPGSV ONTIME 1")
                add("LOG GPRMC ONTIME 1")
                add("LOG GPGST ONTIME 1")
                add("INTERFACEMODE AUTO AUTO ON")
            }.joinToString("|||")
            val cmn = GnssInstrumentModel(-10, "ComNav","ComNav",false, cmnConfig,"",false, true,false,"log", true)

            // Returns nine presets with ids -1 to -8 and -10. Callers that look up by id, such as
            // getSelectedInstrument, match against these values.
            return arrayListOf(nmeaInstrument,ubloxInstrument,northwindInstrument,sparkfu,topcon,mosaic,rover,pentax,cmn)
        }

        /**
         * Returns an empty string when the deadline lies more than about five years ahead;
         * otherwise it returns the notice with the date. A deadline already in the past gives
         * negative counts, so the notice still shows.
         */
        fun getEvaluationText() : String {
            val deadline = App.expiresAt
            // Integer division truncates toward zero at each step. For example, 6 years of
            // milliseconds give years = 6 and an empty result, while 400 days give years = 1 and a
            // dated notice.
            val seconds = (deadline - System.currentTimeMillis())/1000L

            val minutes = seconds/60
            val hours = minutes/60
            val days = hours/24
            val years = days/365

            if(years > 5) return ""

            // Locale.US keeps the digits ASCII; SimpleDateFormat uses the device's default time
            // zone, so the printed day can differ by zone.
            val goodDate  = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(deadline)

            return "For Evaluation Only. Expires On $goodDate"
        }

        fun getExternalMediaDirs(): Array<File> {
            return getAppContext().externalMediaDirs
        }

        fun getTableColumns(database: SQLiteDatabase, table: String): ArrayList<String> {
            val cursor = database.rawQuery("PRAGMA table_info('"+table+"')", null)
            val nameList = arrayListOf<String>()
            if(cursor.moveToFirst()) {
                do {
                    val col = getStringColumn(cursor,"name")
                    nameList += col
                } while (cursor.moveToNext())
            }
            cursor.close()
            return nameList
        }

        /**
         * Gets the corresponding [GnssInstrumentModel] instance to the last used instrument for this device
         * Defaults to generic NMEA Instrument.
         */
        fun getSelectedInstrument(): GnssInstrumentModel {
            val prefs = getPreferences()

            // The default 0 matches none of the built-in ids, which are negative. A device with no
            // saved choice therefore goes on to the database lookup with 0 and then to the
            // fallback.
            val lastModelId = prefs.getInt("LAST_INSTRUMENT_MODEL_ID",0)

            val allInstruments = getInstrumentModels()

            val systemInstrument = allInstruments.find { it.id == lastModelId  }

            //the instrument could be a custom one from the database
            val customInstrument = if(systemInstrument == null) {
                // The instrument DAO is only queried when no built-in preset matches the saved id.
                AppDatabaseHolder.database.instrumentModelsDao().queryById(lastModelId)
            } else null

            val foundInstrument = systemInstrument ?: customInstrument

            // If neither source has the id, the result is the first built-in preset, Generic NMEA.
            return foundInstrument ?: allInstruments.first()
        }

        fun getAttributeFields(project: ProjectDatabase, layerId: String) : ArrayList<AttributeField> {
            // A null cursor returns an empty list immediately. Rows come back sorted by seq so the
            // renumbering below keeps their relative order.
            val cursor = project.rawQueryWithArgs("SELECT * FROM attribute_fields WHERE layer_id=? ORDER BY seq ASC",
                arrayOf(layerId)) ?: return arrayListOf()

            val afieldList = arrayListOf<AttributeField>()

            if(cursor.moveToFirst()) {
                do {
                    val af = readAttributeField(cursor)
                    afieldList += af
                } while (cursor.moveToNext())
            }
            cursor.close()

            //make the stored sequence numbers match the list order
            afieldList.forEachIndexed { index, af ->
                if(af.seq != index) {
                    af.seq = index
                    af.save(project)
                }
            }

            return afieldList
        }

        //appends the two UBX checksum bytes, summed from the third byte on
        fun buildUbxCommand(message: String): String {
            // Spaces are stripped before hex parsing, so the input may be spaced or not; the
            // output is always uppercase hex pairs separated by single spaces.
            val base = message.replace(" ","").hexStringToBytes()

            // a and b are the two running sums of the 8-bit Fletcher checksum, kept modulo 256 by
            // toByte. For example, "B5 62 01 02 00 00" gives a = 0x03 and b = 0x0A, and the result
            // is "B5 62 01 02 00 00 03 0A".
            var a: Byte = 0
            var b: Byte = 0
            for (i in 2 until base.size) {
                a = (a + base[i]).toByte()
                b = (b + a).toByte()
            }

            val completeBase = base+byteArrayOf(a,b)

            // %02X formats a negative Byte as its unsigned value, so every byte prints as exactly
            // two hex digits.
            return completeBase.joinToString(" ") { String.format("%02X", it) }
        }

        fun getPreferences(): SharedPreferences {
            // Reads the app's default SharedPreferences; getSelectedInstrument keeps the last
            // instrument id there.
            return PreferenceManager.getDefaultSharedPreferences(getAppContext())
        }

        fun getRequiredPermissions(): Array<String> {
            // Fine location is always required. Storage write is added only below API 30,
            // Bluetooth connect and scan only above API 30, and notifications from API 33.
            val list = arrayListOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)

            if(Build.VERSION.SDK_INT < 30) list += Manifest.permission.WRITE_EXTERNAL_STORAGE
            if(Build.VERSION.SDK_INT >  30) list += Manifest.permission.BLUETOOTH_CONNECT
            if(Build.VERSION.SDK_INT >  30) list += Manifest.permission.BLUETOOTH_SCAN

            //post notifications
            if(Build.VERSION.SDK_INT >= 33) list += Manifest.permission.POST_NOTIFICATIONS


            return list.toTypedArray()
        }

        fun getSnapResult(snapId: String, pos: LatLng, ortho: Double): Pair<Double,Double> {
            // An input height of exactly 0.0 is treated as having no height, so its orthometric
            // value stays 0.0 instead of going through the geoid model.
            val newOrtho = if (ortho == 0.0) {
                0.0
            } else {
                GeoidManager.geoidModel.toOrthometric(pos.latitude, pos.longitude, ortho)
            }

            // When no point with snapId loads from the current project, the pair holds the input
            // height and its converted value.
            val point = GeoUtils.loadPoint(GeoUtils.currentProject(), snapId)
                ?: return Pair(ortho, newOrtho)

            // If the snapped point has no stored orthometric height (0.0), one is derived from its
            // elevation with the geoid at pos, the caller's position, rather than the point's own
            // coordinates.
            var pointOrtho = point.orthoHeight
            if (pointOrtho == 0.0) {
                pointOrtho = GeoidManager.geoidModel.toOrthometric(pos.latitude,
                    pos.longitude,
                    point.elv)
            }

            return Pair(point.elv, pointOrtho)

        }

        fun createUbloxInstrument(): GnssInstrumentModel {

            // The first command is used exactly as written; the five NMEA rate commands get their
            // checksums appended by buildUbxCommand. All are joined with "|||" like the other
            // presets.
            val list = buildList<String> {
                add("B5 62 06 71 28 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 9F 93")
                add(buildUbxCommand("B5 62 06 01 08 00 F0 00 01 01 01 01 01 01")) //nmeaId 0 gga
                add(buildUbxCommand("B5 62 06 01 08 00 F0 02 01 01 01 01 01 01")) //nmeaId 2 gsa
                add(buildUbxCommand("B5 62 06 01 08 00 F0 03 01 01 01 01 01 01")) //nmeID 3 GSV
                add(buildUbxCommand("B5 62 06 01 08 00 F0 04 01 01 01 01 01 01")) //nmeID 4 RMC
                add(buildUbxCommand("B5 62 06 01 08 00 F0 07 01 01 01 01 01 01")) //nmeID 7 GST
            }.joinToString("|||")

            return GnssInstrumentModel(-2,"u-blox","u-blox",false,list, "",true,true,true,"ubx", true)

        }

        fun createLayerStyleFragment(layerId: String, tableName: String, geomType: GeometryType, fields: ArrayList<ExtAttributeField>): LayerStyleFragment {
            val frag = LayerStyleFragment()

            // The fragment receives its inputs only through these argument keys, which the
            // fragment must read with the same names. Geometry travels as its label and fields
            // travel as names only.
            val args = Bundle()
            args.putString("layer_id",layerId)
            args.putString("table",tableName)
            args.putString("geom_type",geomType.label)

            val flds = fields.map { it.name }.toTypedArray()
            args.putStringArray("fields",flds)

            frag.arguments = args

            return frag
        }

        fun normalizeVector(normal: GeodeticConverter, xNormal: Double, yNormal: Double) {
            // Writes the unit vector into the two fields. For example, (3, 4) gives h = 5 and
            // stores 0.6 and 0.8; (0, 0) gives h = 0, and both fields become NaN.
            val h = hypot(xNormal,yNormal)
            normal.semiMajorAxis = xNormal/h
            normal.semiMinorAxis = yNormal/h
        }

        fun hasAllPermissions(): Boolean {
            // Every required permission is checked against the application context; the result is
            // true only when none is missing.
            val requiredPermissions = getRequiredPermissions()

            val notGranted = arrayListOf<String>()
            requiredPermissions.forEach {
                if(ContextCompat.checkSelfPermission(getAppContext(), it) != PackageManager.PERMISSION_GRANTED) {
                    notGranted += it
                }
            }

            return notGranted.isEmpty()
        }

        fun certificatePinHash(certificate: X509Certificate): String {
            require(certificate is X509Certificate) { "Certificate pinning requires X509 certificates" }

            // For an X.509 certificate, publicKey.encoded is the DER SubjectPublicKeyInfo, so the
            // pin covers the key, not the whole certificate.
            val encoded = certificate.publicKey.encoded
            val keyBytes = encoded.copyOfRange(0, encoded.size)

            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(keyBytes, 0, keyBytes.size)
            val hash = digest.digest()

            //base64 encode the hash
            val map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toByteArray()
            // Base64 output needs four characters per three input bytes, rounded up. A 32-byte
            // SHA-256 digest gives (32 + 2) / 3 * 4 = 44 characters: ten full groups cover 30
            // bytes, and the last 2 bytes form one padded group.
            val out = ByteArray((hash.size + 2) / 3 * 4)
            val end = hash.size - hash.size % 3
            var i = 0
            var o = 0
            while (i < end) {
                // toInt sign-extends negative bytes, so each use masks with 0xff or a smaller mask
                // before shifting to keep indices in 0..63.
                val b0 = hash[i].toInt()
                val b1 = hash[i + 1].toInt()
                val b2 = hash[i + 2].toInt()
                i += 3
                out[o] = map[(b0 and 0xff) shr 2]
                out[o + 1] = map[((b0 and 0x03) shl 4) or ((b1 and 0xff) shr 4)]
                out[o + 2] = map[((b1 and 0x0f) shl 2) or ((b2 and 0xff) shr 6)]
                out[o + 3] = map[b2 and 0x3f]
                o += 4
            }
            // A leftover of one byte fills two characters plus "==", and a leftover of two bytes
            // fills three characters plus "=". For a 32-byte digest the leftover is 2, so the
            // string ends in a single "=".
            when (hash.size - end) {
                1 -> {
                    val b0 = hash[i].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[(b0 and 0x03) shl 4]
                    out[o + 2] = '='.code.toByte()
                    out[o + 3] = '='.code.toByte()
                }

                2 -> {
                    val b0 = hash[i].toInt()
                    val b1 = hash[i + 1].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[((b0 and 0x03) shl 4) or ((b1 and 0xff) shr 4)]
                    out[o + 2] = map[(b1 and 0x0f) shl 2]
                    out[o + 3] = '='.code.toByte()
                }
            }

            // The "sha256/" prefix and base64 body form the pin string that is compared against
            // configured pins.
            return "sha256/" + String(out, Charsets.UTF_8)
        }

        // compute polynomial by Horner's method, coefficients start at x[k]
        fun evaluatePolynomial(n: Int, x: DoubleArray, k: Int, t: Double): Double {
            // n is the degree, so n + 1 coefficients x[k]..x[k+n] are read, highest power first.
            // For example, n = 2, x = [1, 2, 3], k = 0, t = 2 gives 1, then 1*2+2 = 4, then 4*2+3
            // = 11. A negative n returns 0.0 and reads nothing.
            var remaining = n
            var index = k
            var result: Double
            if (remaining < 0) {
                result = 0.0 // 0 polynomial - no terms
            } else {
                result = x[index]
                index++
            }
            while (--remaining >= 0) {
                result = result * t + x[index]
                index++
            }
            return result
        }

        fun requestPermissions(activity: Activity): Boolean {
            val required = getRequiredPermissions()

            val notGranted = arrayListOf<String>()
            required.forEach {
                if(ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED) {
                    notGranted += it
                }
            }

            if(notGranted.isNotEmpty()) {
                // When anything is missing, the whole required list is requested, including
                // permissions already granted. The answer arrives later in the activity's result
                // callback under request code 5000.
                ActivityCompat.requestPermissions(activity, required,5000)
                return false //false if request was made
            }

            return true //true if all permissions have been granted
        }

        //resize and compress an image based on user's choice in the settings
        fun compressPhoto(photoFile: File) {
            try {
                var bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)

                // The photo compression preference defaults to on, which caps the width at 1200
                // px; with it off, the cap is 6000 px. Only width is tested, so a tall narrow
                // image is never scaled.
                val maxWidth = if(Prefs.prefs.getBoolean("pref_compress_photos",true)) {
                    1200
                } else {
                    6000
                }

                if(bitmap.width > maxWidth) {
                    // Height keeps the aspect ratio. For example, 4000x3000 with a 1200 cap
                    // becomes 1200x900.
                    val maxHeight = (bitmap.height.toFloat() / bitmap.width * maxWidth).toInt()
                    bitmap = Bitmap.createScaledBitmap(bitmap,maxWidth,maxHeight,true)
                }

                // EXIF is read from the original before the file is deleted, because ExifInterface
                // parses the tags when it is built. If this read fails, the method returns before
                // deleteFile and the original file stays unchanged.
                val imageFile = try {
                    ExifInterface(photoFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return
                }
                val orientation = imageFile.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )

                // Rotation is applied to the pixels because the re-encoded file gets only the GPS
                // tags copied, not the orientation tag. Orientations other than 90, 180 and 270
                // leave the bitmap as decoded.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        val matrix = Matrix()
                        matrix.postRotate(90f)
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )
                    }

                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        val matrix = Matrix()
                        matrix.postRotate(270f)
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }

                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        val matrix = Matrix()
                        matrix.postRotate(180f)
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )
                    }
                }

                // The original is removed before the JPEG is written to the same path; an
                // undecodable file makes bitmap null and throws earlier, into the outer catch, so
                // it never gets this far.
                deleteFile(photoFile)

                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(photoFile)
                    // Re-encodes at JPEG quality 80 whatever the source format was.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                    // The stream is closed before a new ExifInterface opens the same path, so the
                    // tags are read from the complete file. Closing it again in finally does no
                    // harm.
                    out.close()
                    // The re-encoded file keeps the original's GPS location tags.
                    val newExif = ExifInterface(photoFile)
                    for (tag in arrayOf(ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF))
                        imageFile.getAttribute(tag)?.let { newExif.setAttribute(tag, it) }
                    newExif.saveAttributes()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        out?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //create a photo record for a particular location in the gis project
        fun savePhotoRecord(mapViewModel: MapViewModel, loc: GnssFix, file: File, remarks: String): Boolean {
            // newId is both the photos row's uuid and the second argument of the track point,
            // linking the location record to the photo.
            val newId = UUID.randomUUID().toString()
            val photoPathName = file.name

            val trackPoint = TrackPoint(UUID.randomUUID().toString(), newId, 0, loc.latitude, loc.longitude,
                loc.altitude, loc.geoidHeight, loc.timestamp, loc.timestamp, loc.antennaHeight, loc.fixType.code,
                loc.speed, loc.compassBearing, loc.horizontalAccuracy, loc.verticalAccuracy, "",
                loc.toJson())

            // The photo row and its track point are written in one transaction.
            GeoUtils.currentProject().beginTransaction()
            try {
                val project = GeoUtils.currentProject()
                val values = ContentValues()
                values.put("uuid", newId)
                values.put("remarks", remarks)
                values.put("photo_path", photoPathName)
                project.insert("photos", values)


                trackPoint.save(GeoUtils.currentProject())

                GeoUtils.currentProject().setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure, setTransactionSuccessful is skipped and the method returns false
                // before any map refresh, EXIF write or compression. The finally block still ends
                // the transaction.
                return false
            } finally {
                GeoUtils.currentProject().endTransaction()
            }

            (mapViewModel.layerManager.layers as LayerTileProvider).grid.loadPhotos(GeoUtils.currentProject(), null)
            (mapViewModel.layerManager.layers as LayerTileProvider).notifyLayersChanged()

            //save photo exif data location
            writeExifLocation(file, loc)

            // The gallery copy is made after the location is written but before compression, so
            // the copy keeps full resolution and the GPS tags.
            if(Prefs.prefs.getBoolean("pref_copy_media_to_gallery", false)) {
                GeoUtils.saveImageToGallery(file)
            }

            //compress photo
            compressPhoto(file)

            // true means the database write succeeded; later EXIF or compression errors are only
            // printed and do not change the result.
            return true

        }

        //error-free sum: the rounded sum and its rounding error
        fun twoSum(normal: GeodeticConverter, xNormal: Double, yNormal: Double) {
            // x is the rounded sum and y is the exact rounding error, so x + y equals xNormal +
            // yNormal exactly. For example, 1e16 + 1.0 rounds to x = 1e16, and y becomes 1.0.
            val x = xNormal + yNormal
            val xPart = x - yNormal
            // When the rounded sum is zero, the error is stored as that zero, which keeps its
            // sign.
            val y = if (x != 0.0) 0.0 - (xPart - xNormal + (x - xPart - yNormal)) else x
            normal.semiMajorAxis = x
            normal.semiMinorAxis = y
        }

        //the computed angle is discarded
        fun toPolarAngle(x: Double, y: Double) {
            var rx = x
            var ry = y
            var quadrant: Int

            if (abs(rx) > abs(ry)) {
                quadrant = 2
            } else {
                quadrant = 0
                val temp = ry
                ry = rx
                rx = temp
            }

            if (rx < 0.0) {
                rx = -rx
                quadrant++
            }

            Math.toDegrees(atan2(ry, rx))
            if (quadrant != 1) {
                return
            }
            180.0.withSign(ry)
        }

        //difference y - x of two angles in degrees, stored as sum and error
        fun reduceAngles(normal: GeodeticConverter, x: Double, y: Double) {
            // The first twoSum adds the two reduced angles; the second reduces that sum again and
            // folds in the error. The result stays in -180..180 with its rounding error kept in
            // semiMinorAxis.
            twoSum(normal, Math.IEEEremainder(-x, 360.0), Math.IEEEremainder(y, 360.0))
            twoSum(normal, Math.IEEEremainder(normal.semiMajorAxis, 360.0), normal.semiMinorAxis)
            val d = normal.semiMajorAxis
            // Only a result of 0 or ±180 needs its sign set; any other value is already final.
            if (d != 0.0 && abs(d) != 180.0) {
                return
            }
            val e = normal.semiMinorAxis
            // The sign comes from the negated error when it is non-zero, otherwise from y - x. For
            // example, x = 180 and y = 0 give d = -180 and e = 0, so the sign of y - x keeps -180.
            normal.semiMajorAxis = normal.semiMajorAxis.withSign(if (e == 0.0) y - x else -e)
        }

        fun findExternalLayer(project: ProjectDatabase, uuid: String): ExternalLayer? {
            val cursor = project.rawQueryWithArgs(
                "SELECT * FROM external_layers WHERE uuid=?;",
                arrayOf(uuid)
            ) ?: return null

            // Only the first row matching the uuid is read; a missing row or a null cursor both
            // give null.
            val el = if(cursor.moveToFirst()) {
                readExternalLayer(cursor)
            } else null
            cursor.close()
            return el
        }

        fun findFeatureLayer(project: ProjectDatabase, uuid: String): FeatureLayer? {
            val cursor = project.rawQueryWithArgs(
                "SELECT rowid,* FROM feature_layers WHERE uuid=?;",
                arrayOf(uuid)
            ) ?: return null

            // Like findExternalLayer, only the first matching row counts, and rowid is selected so
            // readFeatureLayer can fill it.
            val ly = if(cursor.moveToFirst()) {
               readFeatureLayer(cursor)
            } else {
                null
            }
            cursor.close()

            return ly
        }

        fun getAllInstrumentModels(): ArrayList<GnssInstrumentModel> {
            // The database models come first and the built-in presets follow, in a new list that
            // callers can change freely.
            val list = AppDatabaseHolder.database.instrumentModelsDao().fetchAll()

            val list1 = ArrayList(list)
            list1 += getInstrumentModels()
            return list1
        }

        //sine and cosine of an angle in degrees
        fun computeRotation(n: GeodeticConverter, degs: Double) {
            // Reduces the angle to the nearest multiple of 90 plus an offset det in -45..45, so
            // sin and cos work on a small angle. For example, 120 gives quadrant 1 and det 30,
            // which yields sin = sqrt(0.75) and cos = -0.5.
            val reduced = degs % 360.0
            val quadrant = Math.round(reduced / 90.0).toInt()
            val det = reduced - quadrant * 90
            val p = Math.toRadians(det)
            var srOf2 = sin(p)
            var clOf2 = cos(p)
            // Offsets of exactly ±45 and ±30 get exact or correctly rounded values instead of the
            // results of sin and cos on a converted radian value.
            if (abs(det) == 45.0) {
                clOf2 = sqrt(0.5)
                srOf2 = clOf2.withSign(p)
            } else if (abs(det) == 30.0) {
                clOf2 = sqrt(0.75)
                srOf2 = 0.5.withSign(p)
            }

            val sinValue: Double
            val cosValue: Double
            // Masking with 3 maps negative quadrants onto 0..3. For example, -90 gives quadrant
            // -1, which masks to 3, so sin = -1 and cos = 0.
            when (quadrant and 0x3) {
                0 -> {
                    sinValue = srOf2
                    cosValue = clOf2
                }

                1 -> {
                    sinValue = clOf2
                    cosValue = -srOf2
                }

                2 -> {
                    sinValue = -srOf2
                    cosValue = -clOf2
                }

                else -> {
                    sinValue = -clOf2
                    cosValue = srOf2
                }
            }

            // A zero sine takes the sign of the input. For example, -180 stores sin = -0.0 and cos
            // = -1.0.
            n.semiMajorAxis = if (sinValue == 0.0) sinValue.withSign(degs) else sinValue
            n.semiMinorAxis = cosValue + 0.0 // Add zero to turn -0.0 into 0.0
        }

        fun wrapDegrees(degrees: Double): Double {
            // IEEEremainder returns a value in -180..180, and a boundary result takes the input's
            // sign. For example, 540 gives -180, which becomes 180; 190 gives -170.
            val remainder = Math.IEEEremainder(degrees, 360.0)

            return if(remainder.absoluteValue == 180.0) {
                180.0.withSign(degrees)
            } else {
                remainder
            }
        }

        //values smaller than 1/16 in magnitude are rounded so that tiny differences are lost
        fun clampMinMagnitude(d: Double): Double {
            val z = 0.0625
            val y = abs(d)
            // For example, d = 1e-20 gives z - y = 0.0625 after rounding, then 0.0, returned as
            // +0.0. Values at or above 0.0625 return unchanged.
            return (if (y < z) z - (z - y) else y).withSign(d)
        }


        fun getAttributeFieldsAll(project: ProjectDatabase): ArrayList<AttributeField> {
            // Unlike getAttributeFields, this lists every layer's fields in rowid order and never
            // renumbers or saves them.
            val cursor = project.rawQuery("SELECT * FROM attribute_fields ORDER BY rowid ASC")
                ?: return arrayListOf()

            val afieldList = arrayListOf<AttributeField>()

            if(cursor.moveToFirst()) {
                do {
                    val af = readAttributeField(cursor)
                    afieldList += af
                } while (cursor.moveToNext())
            }
            cursor.close()

            return afieldList
        }

        /**
         * Rebuilds a table under a new schema and keeps whatever columns the old and new schemas
         * share. newTable must be a full CREATE statement for a table named table. The method
         * opens no transaction of its own.
         */
        fun migrateTable(database: SQLiteDatabase, table: String, newTable: String) {
            val tempName = "${table}_old"
            // The rename must come first so the CREATE in newTable can reuse the original name.
            database.execSQL("ALTER TABLE $table RENAME TO $tempName;")

            database.execSQL(newTable)

            //copy data from temp table to new table
            val oldColumns = getTableColumns(database, tempName)
            val newColumns = getTableColumns(database, table)

            // The shared columns keep the old table's order, and that one list names both the
            // INSERT targets and the SELECT sources, so values line up by name.
            val common = oldColumns.filter {
                it in newColumns
            }.toMutableList()

            val columnList = common.joinToString(", ")
            // OR IGNORE skips old rows that break a constraint of the new schema instead of
            // aborting the copy.
            val copyQuery = "INSERT OR IGNORE INTO $table($columnList) SELECT $columnList FROM $tempName"
            Log.e("SQL",copyQuery)
            database.execSQL(copyQuery)

            // The renamed copy is dropped only after the data has been copied.
            database.execSQL("DROP TABLE $tempName")
        }

        fun setNightMode(enabled: Boolean) {
            // On API 31 and later, UiModeManager also stores the app's night mode with the system;
            // AppCompatDelegate is set on every version so AppCompat activities follow.
            val modeManager = getAppContext().getSystemService(Context.UI_MODE_SERVICE)
                    as UiModeManager
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    modeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    modeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        @JvmStatic
        fun checkArgument(message: String, value: Boolean) {
            if (!value) {
                throw IllegalArgumentException(message)
            }
        }

        /**
         * Builds a CustomTmCrs from a flat JSON object. Any JSON error, a wrong type or an empty
         * object (names() returns null) is printed and returns null, so callers must handle null.
         */
        fun parseProjection(json: String): CustomTmCrs? {
            try {
                val jsonObject = JSONObject(json)
                val jsonKeys = jsonObject.names()
                var key: String
                var name = ""
                //central meridian
                var centralMeridian = 0.0
                // Keys missing from the JSON keep these defaults, so
                // {"type":"CUSTOM_TM","centralMeridian":84} gives false easting 500000, scale 1
                // and zero datum shifts.
                var falseEasting = 500000.0
                var falseNorthing = 0.0
                var scaleFactor = 1.0

                //datum paramaters
                var tx = 0.0
                var ty = 0.0
                var tz = 0.0
                var rx = 0.0
                var ry = 0.0
                var rz = 0.0
                var scalePpm = 0.0

                //ellipsoid paramaters
                var a = 6378137.0
                // The defaults are the WGS 84 semi-major axis and its inverse flattening, so a
                // supplied ellipsoidF must also be an inverse flattening.
                var f = 298.257223563

                for (n in 0 until jsonKeys.length()) {
                    key = jsonKeys.getString(n)

                    // A type value other than CUSTOM_TM aborts parsing; JSON without a type key is
                    // accepted.
                    if (key == "type") {
                        val type = jsonObject.getString(key)
                        if (type != "CUSTOM_TM") {
                            throw Exception("Invalid projection type!")
                        }
                    }

                    // Unrecognized keys fall through the when and are ignored.
                    when (key) {
                        //name of projection
                        "name" -> {
                            name = jsonObject.getString(key)
                        }

                        //central meridian
                        "centralMeridian" -> {
                            centralMeridian = jsonObject.getDouble(key)
                        }

                        //false easting
                        "falseEasting" -> {
                            falseEasting = jsonObject.getDouble(key)
                        }

                        "falseNorthing" -> {
                            falseNorthing = jsonObject.getDouble(key)
                        }

                        "scaleFactor" -> {
                            scaleFactor = jsonObject.getDouble(key)
                        }

                        //helmert datum paramters
                        "tx" -> {
                            tx = jsonObject.getDouble(key)
                        }

                        "ty" -> {
                            ty = jsonObject.getDouble(key)
                        }

                        "tz" -> {
                            tz = jsonObject.getDouble(key)
                        }

                        "rx" -> {
                            rx = jsonObject.getDouble(key)
                        }

                        "ry" -> {
                            ry = jsonObject.getDouble(key)
                        }

                        "rz" -> {
                            rz = jsonObject.getDouble(key)
                        }

                        "scalePpm" -> {
                            scalePpm = jsonObject.getDouble(key)
                        }

                        //ellipsoid parameters

                        "ellipsoidA" -> {
                            a = jsonObject.getDouble(key)
                        }

                        "ellipsoidF" -> {
                            f = jsonObject.getDouble(key)
                        }

                    }


                }

                return CustomTmCrs(
                    name,
                    centralMeridian,
                    falseEasting,
                    falseNorthing,
                    scaleFactor,
                    a,
                    f,
                    tx,
                    ty,
                    tz,
                    rx,
                    ry,
                    rz,
                    scalePpm
                )

            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        /**
         * Works like parseProjection but for NEPAL_MUTM: zone defaults to 84, transformName
         * defaults to empty, and there are no projection or ellipsoid keys. A wrong type or bad
         * JSON returns null.
         */
        fun parseNepalProjection(json: String): NepalMutmCrs? {
            try {
                val jsonObject = JSONObject(json)
                val jsonKeys = jsonObject.names()
                var key: String
                var name = ""
                var zone = 84
                var transformName = ""

                //datum paramaters
                var tx = 0.0
                var ty = 0.0
                var tz = 0.0
                var rx = 0.0
                var ry = 0.0
                var rz = 0.0
                var scalePpm = 0.0

                for (n in 0 until jsonKeys.length()) {
                    key = jsonKeys.getString(n)

                    if (key == "type") {
                        val type = jsonObject.getString(key)
                        if (type != "NEPAL_MUTM") {
                            throw Exception("Invalid projection type!")
                        }
                    }

                    when (key) {
                        //name of projection
                        "name" -> {
                            name = jsonObject.getString(key)
                        }

                        //zone
                        "zone" -> {
                            zone = jsonObject.getInt(key)
                        }

                        "transformName" -> {
                            transformName = jsonObject.getString(key)
                        }

                        //helmert datum paramters
                        "tx" -> {
                            tx = jsonObject.getDouble(key)
                        }

                        "ty" -> {
                            ty = jsonObject.getDouble(key)
                        }

                        "tz" -> {
                            tz = jsonObject.getDouble(key)
                        }

                        "rx" -> {
                            rx = jsonObject.getDouble(key)
                        }

                        "ry" -> {
                            ry = jsonObject.getDouble(key)
                        }

                        "rz" -> {
                            rz = jsonObject.getDouble(key)
                        }

                        "scalePpm" -> {
                            scalePpm = jsonObject.getDouble(key)
                        }

                    }


                }

                return NepalMutmCrs(name, zone, transformName, tx, ty, tz, rx, ry, rz, scalePpm)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        fun nearestPointOnPolygon(pt: Vec2, polygon: List<Vec2>): Pair<Double, Vec2?> {
            // An empty polygon gives Double.MAX_VALUE and no point, so any real distance compares
            // smaller.
            if (polygon.isEmpty()) {
                return Pair(Double.MAX_VALUE, null)
            }

            val vertices = polygon.toMutableList()
            // Appending the first vertex closes the ring, so the loop also tests the edge from the
            // last vertex back to the first.
            vertices.add(vertices.first())

            // The search starts at the first vertex; each later edge can only replace it with a
            // strictly closer point.
            var minimumDistance = (vertices.first() - pt).length()
            var pointOnPolygon = vertices.first()

            //measure from start of each vertex
            vertices.forEachIndexed { i, v1 ->
                if (i == 0) return@forEachIndexed
                val v0 = vertices[i - 1]

                val diff = (v1 - v0).normalized()

                val fromv0 = (pt - v0)

                val proj = diff.scaled(fromv0.dot(diff))

                // The point is projected onto the edge line and clamped to the segment ends. For
                // example, the square (0,0),(2,0),(2,2),(0,2) with pt (1,-1) projects onto the
                // first edge at (1,0), distance 1, which beats the first vertex at about 1.414.
                val candidate = if (fromv0.dot(diff) < 0.0) {
                    v0
                } else if (fromv0.dot(diff) > (v1 - v0).length()) {
                    v1
                } else {
                    v0 + proj
                }

                val candidateDistance = (candidate - pt).length()
                if (candidateDistance < minimumDistance) {
                    pointOnPolygon = candidate
                    minimumDistance = candidateDistance
                }

            }

            //adjust if first and last vertices are the same
            if ((pointOnPolygon - vertices.last()).length() < 0.001) {
                // When the chosen point is within 0.001 of the closing vertex, which equals the
                // first vertex, the distance is recomputed from that vertex.
                minimumDistance = vertices.last().let {
                    (it - pt).length()
                }
            }

            return Pair(minimumDistance,pointOnPolygon)
        }

        fun nearestPointOnPolyline(pt: Vec2, polyline: List<Vec2>): Pair<Double, Vec2?> {
            if (polyline.isEmpty()) {
                return Pair(Double.MAX_VALUE,null)
            }

            // Works like the polygon search but without closing the ring, so only the n - 1
            // segments between consecutive points are tested. A single point returns its own
            // distance.
            var minimumDistance = (polyline.first() - pt).length()
            var pointOnLine = polyline.first()

            //measure from start of each vertex
            polyline.forEachIndexed { i, v1 ->
                if (i == 0) return@forEachIndexed
                val v0 = polyline[i - 1]
                val diff = (v1 - v0).normalized()
                val fromv0 = (pt - v0)
                val proj = diff.scaled(fromv0.dot(diff))

                val candidate = if (fromv0.dot(diff) < 0.0) {
                    v0
                } else if (fromv0.dot(diff) > (v1 - v0).length()) {
                    v1
                } else {
                    v0 + proj
                }

                val candidateDistance = (candidate - pt).length()
                if (candidateDistance < minimumDistance) {
                    pointOnLine = candidate
                    minimumDistance = candidateDistance
                }
            }

            //adjust if first and last vertices are the same
            if ((pointOnLine - polyline.last()).length() < 0.001) {
                // When the chosen point is within 0.001 of the last vertex, the distance is
                // measured from that vertex itself.
                minimumDistance = polyline.last().let {
                    (it - pt).length()
                }
            }

            return Pair(minimumDistance, pointOnLine)
        }

        fun hasLayerNamed(project: ProjectDatabase, s: String): Boolean {

            // Names match after trimming and lowercasing in Locale.ROOT, so " Roads" and "roads"
            // count as the same. Every layer is loaded on each call.
            val list = getFeatureLayers(project)
            if(list.isNotEmpty()) {
                list.forEach {
                    if(it.name.lowercase(Locale.ROOT).trim() == s.lowercase(Locale.ROOT).trim()) {
                        return true
                    }
                }
            }
            return false
        }

        //formats a duration in nanoseconds, rounded to s, ms or µs, padded to 6 characters
        fun formatDuration(ns: Long): String {
            // Kotlin Long division truncates toward zero, so adding or subtracting half the unit
            // rounds half away from zero. For example, 1_500_000 gives (1_500_000 + 500_000) /
            // 1_000_000 = 2, so "2 ms"; -1500 gives "-2 µs".
            val str = when {
                ns <= -999_500_000L     -> "${(ns - 500_000_000) / 1_000_000_000} s "
                ns <= -999_500L         -> "${(ns - 500_000) / 1_000_000} ms"
                ns <= 0L                -> "${(ns - 500) / 1_000} \u00b5s"
                // The limits sit at 999_500 rather than 1_000_000, so a value that would round to
                // 1000 µs moves up to "1 ms" instead.
                ns < 999_500L           -> "${(ns + 500) / 1_000} \u00b5s"
                ns < 999_500_000L       -> "${(ns + 500_000) / 1_000_000} ms"
                else                    -> "${(ns + 500_000_000) / 1_000_000_000} s "
            }

            // "s " has a trailing space so every unit is two characters wide, and %6s right-aligns
            // the text to six columns, for example "  2 ms".
            return "%6s".format(str)
        }


        fun readAttributeField(cursor: Cursor) : AttributeField {


            // The field's type is whatever AppUtils.findIconType returns for the stored data_type
            // text, or AttributeType.Text when that is null.
            return AttributeField(getStringColumn(cursor, "uuid"),
                getStringColumn(cursor, "layer_id"),
                getStringColumn(cursor, "field_name"),
                AppUtils.findIconType(getStringColumn(cursor, "data_type")) ?: AttributeType.Text,
                getStringColumn(cursor, "field_choices"),
                getIntColumn(cursor, -1, "seq"))
        }

        fun readExternalLayer(cursor: Cursor) : ExternalLayer {

            // The source type falls back to LayerType.Mbtiles when AppUtils.findIconSize returns
            // null for the stored text.
            return ExternalLayer(getStringColumn(cursor, "uuid"),
                getStringColumn(cursor, "name"),
                AppUtils.findIconSize(getStringColumn(cursor, "source_type")) ?: LayerType.Mbtiles,
                getStringColumn(cursor, "full_path"),
                getIntColumn(cursor, 0, "z_index"),
                getBooleanColumn(cursor, "active"),
                getStringColumn(cursor, "wms_layer_name"),
                getStringColumn(cursor, "gpkg_layers"),
                getBooleanColumn(cursor, "cache"))
        }

        fun readFeatureLayer(cursor: Cursor) : FeatureLayer {


            // The cursor must include a rowid column, which is why every feature-layer query
            // selects rowid. Geometry falls back to Point and the symbol to Circle when the
            // lookups return null.
            return FeatureLayer(
                getLongColumn(cursor, "rowid"),
                getStringColumn(cursor, "uuid"),
                getStringColumn(cursor, "name"),
                getStringColumn(cursor, "group_name"),
                AppUtils.findAnchor(getStringColumn(cursor, "geom_type")) ?: GeometryType.Point,
                AppUtils.findShape(getStringColumn(cursor, "point_symbol")) ?: PointShape.Circle,
                getIntColumn(cursor, 0, "color"),
                getIntColumn(cursor, 0, "fill_color"),
                getIntColumn(cursor, 0, "line_width"),
                getStringColumn(cursor, "label_field_id"),
                getBooleanColumn(cursor, "active"),
                getBooleanColumn(cursor, "drawn"),
                getBlobColumn(cursor, "png_symbol"),
                getIntColumn(cursor, 0, "z_index")
            )
        }

        fun readProjectAttribute(cursor: Cursor) : FieldDefinition {

            val attr = getStringColumn(cursor, "attr")
            val value = getStringColumn(cursor, "value")
            val typeName = getStringColumn(cursor, "data_type")

            // The stored type is matched against dbValue after uppercasing, so "text" and "TEXT"
            // both match; anything unknown becomes Text.
            val dataType = AttributeDataType.entries.find { it.dbValue == typeName.uppercase(Locale.ROOT) } ?: AttributeDataType.Text

            // An empty choices string still splits into a list with one empty entry, never an
            // empty list.
            val choiceList = getStringColumn(cursor, "field_choices").split("||").toMutableList()

            return FieldDefinition(attr,
                value,
                dataType,
                choiceList,
                getBooleanColumn(cursor, "required_field"),
                getIntColumn(cursor, 0, "field_length"))


        }

        fun getColor(i: Int): Int {
            // i is a color resource id, resolved against the application context.
            return ContextCompat.getColor(getAppContext(), i)
        }
        fun writeExifLocation(photoFile: File, loc: GnssFix?) {
            // A null location writes nothing, and any EXIF error is only printed, so the photo is
            // never lost here.
            if (loc != null) {

                try {
                    writeExifGps(photoFile.absolutePath, loc)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun writeExifGps(filePath: String, loc: GnssFix) {
            val latitude = loc.latitude
            val longitude = loc.longitude
            val altitude = loc.altitude

            // The tags are written into the file in place when saveAttributes runs at the end.
            val exifI = ExifInterface(filePath)
            exifI.setAttribute(ExifInterface.TAG_GPS_LATITUDE, UnitFormatter.toExifRational(latitude))
            exifI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, UnitFormatter.toExifRational(longitude))

            // Only strictly positive values get N or E, so a latitude of exactly 0 is tagged S and
            // a longitude of 0 is tagged W.
            if (latitude > 0.0) {
                exifI.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            } else {
                exifI.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
            }

            if (longitude > 0.0) {
                exifI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            } else {
                exifI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
            }

            // setAltitude writes the altitude magnitude together with its above- or
            // below-sea-level reference tag.
            exifI.setAltitude(altitude)
            exifI.saveAttributes()
        }
    }

    /**
     * With kind 1, every instance of the same subclass shares one hash, the hash of its class
     * name, which matches the toString below; other kinds use identity hashing.
     */
    override fun hashCode(): Int = when(kind) {
        1 -> toString().hashCode()
        else -> super.hashCode()
    }

    override fun toString(): String = when(kind) {
        // With kind 1, the text is just the subclass's simple name, without the usual identity
        // hash suffix.
        1 -> this::class.java.kotlin.simpleName!!
        else -> super.toString()
    }

    /**
     * Each subclass supplies this; nothing in this class calls it.
     */
    abstract fun processEntries(entries: List<Any?>, key: String): List<Any?>
}
