/*
 * Loads a whole project database into memory and reshapes it into per-layer, per-track and
 * per-photo structures that concrete exporters turn into files. A subclass calls readProject
 * first. It opens the database, fills the raw lists and the maps keyed by uuid, and records the
 * media directory. It then joins features, fields, values and points into the MapLayer, MapTrack
 * and MapPhoto lists. filterLayers and collectMediaFiles read that shared state and apply the
 * layer and media choices in settings, while sanitizeAttributeName turns free-form field names
 * into identifier-like labels.
 */
package app.export

import android.util.Log
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.FieldDefinition
import app.data.model.Photo
import app.data.model.Track
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.gnss.AppUtils
import app.io.getLongColumn
import app.io.getStringColumn
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import jxl.write.biff.JxlWriteException
import np.com.softwel.swmaps.libs.dbflib.CorruptedTableException
import np.com.softwel.swmaps.libs.dbflib.DataMismatchException
import np.com.softwel.swmaps.libs.dbflib.InvalidFieldLengthException
import np.com.softwel.swmaps.libs.dbflib.InvalidFieldTypeException
import np.com.softwel.swmaps.libs.dbflib.ValueTooLargeException

/**
 * Subclasses implement export(). Every other member works on state that readProject fills, so
 * before it runs the lists and maps are empty and projectFile is null.
 */
abstract class BaseExporter(val settings: DataExportSettings) {

    /**
     * Month/day/year with 24-hour time, milliseconds and zone name, fixed to Locale.US so the text
     * does not change with the device language.
     */
    val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z",Locale.US)

    /**
     * Media directory of the project, set by readProject; media paths stored in the database are
     * resolved relative to it.
     */
    var projectFile : File? = null
    var layers = arrayListOf<FeatureLayer>()
    /**
     * Keyed by the layer uuid taken from each feature's layer_id column.
     */
    var featuresByLayer = hashMapOf<String, ArrayList<Feature>>()
    var attributeValuesByFeature = hashMapOf<String,ArrayList<AttributeValue>>()
    var attributeFields = arrayListOf<AttributeField>()
    var pointsByFeature = hashMapOf<String, ArrayList<TrackPoint>>()
    var photos = arrayListOf<Photo>()
    var tracks = arrayListOf<Track>()
    var labels = arrayListOf<FieldDefinition>()
    val attributeValuesByItem = hashMapOf<String,String>()

    /**
     * Export views built by readProject from the raw data above; readProject clears them first so
     * a second call does not duplicate entries.
     */
    val mapLayers = arrayListOf<MapLayer>()
    val mapTracks = arrayListOf<MapTrack>()
    val mapPhotos = arrayListOf<MapPhoto>()

    fun formatDate(millis: Long) : String {
        return dateFormat.format(millis)
    }

    /**
     * Returns only files that exist, so missing media is dropped silently; the same file appears
     * twice if two values point at it.
     */
    fun collectMediaFiles() : ArrayList<File> {

        Log.e("EXPORT","Getting Media Files")

        val mediaFiles = arrayListOf<File>()

        // With media export off nothing is collected, not even photo-point images.
        if( !settings.exportMediaFiles ) return mediaFiles

        if( settings.exportPhotoPoints ) {
            // Regular photos
            for( p in photos ) {
                val file = File(projectFile,p.photoPath)
                if( file.exists() ) mediaFiles.add(file)
            }
        }

        // Photo Fields
        // Collect the features of the layers being exported
        val allFeatures = arrayListOf<Feature>()
        for (layer in this.layers) {
            // Layers are chosen by numeric id, but their features are looked up by uuid, matching
            // how readProject keyed featuresByLayer.
            if( settings.exportAllLayers || settings.layersToExport.contains(layer.id) ) {
                val features = featuresByLayer[layer.uuid]
                if (features != null) {
                    allFeatures.addAll(features)
                }
            }
        }

        val fieldValuesMap = arrayListOf<AttributeValue>()
        for (feature in allFeatures) {
            val values = attributeValuesByFeature[feature.uuid] ?: continue
            // Values were trimmed when read, so a value made only of spaces counts as blank and is
            // skipped.
            for( v in values ) if( v.dataType.isMedia() && v.value.isNotBlank() ) fieldValuesMap.add(v)
        }
        for( at in fieldValuesMap ) {
            // Media field values hold paths relative to the project media directory.
            val file = File(projectFile,at.value)
            if( file.exists() ) mediaFiles.add(file)
        }

        Log.e("EXPORT","${mediaFiles.size} media files found!")
        return mediaFiles
    }

    /**
     * Selects by layer.id in the same way as collectMediaFiles and returns a new list, leaving
     * mapLayers untouched; only layers that readProject kept can appear.
     */
    fun filterLayers() : ArrayList<MapLayer> {
        return arrayListOf(
            *mapLayers.filter { feature -> settings.exportAllLayers || settings.layersToExport.contains(feature.layer.id) }.toTypedArray()
        )
    }

    /**
     * Replaces all raw collections, rebuilds the three map lists and returns the database file.
     */
    fun readProject() : File {
        Log.e("EXPORT","Reading Project")
        mapLayers.clear()
        mapTracks.clear()
        mapPhotos.clear()
        val projectName = settings.projectName
        val db = ProjectDatabase(projectName,true)

        // Read layers
        Log.e("EXPORT","Reading Layers")
        layers = ProjectHelper.getFeatureLayers(db)

        // Read features grouped by layer id
        Log.e("EXPORT","Reading Features")
        val featuresByLayerTemp = hashMapOf<String, ArrayList<Feature>>()
        // rowid is selected explicitly because it becomes the Feature id; a null cursor leaves the
        // map empty.
        val c = db.rawQuery("SELECT rowid,* FROM features")
        c?.apply {
            if (moveToFirst()) {
                do {
                    val id = getLongColumn("rowid")
                    val uuid = getStringColumn("uuid")
                    val layerUuid = getStringColumn("layer_id")
                    val name = getStringColumn("name")
                    val remarks = getStringColumn("remarks")

                    val feature = Feature(id,uuid,layerUuid,name,remarks)
                    // Each layer uuid gets its list the first time it is seen, so features keep
                    // the query's row order within a layer.
                    if( !featuresByLayerTemp.containsKey(layerUuid) ) featuresByLayerTemp[layerUuid] = arrayListOf()
                    featuresByLayerTemp[layerUuid]!!.add(feature)
                } while (moveToNext())
            }
            close()
        }
        featuresByLayer = featuresByLayerTemp

        // Attribute Fields
        Log.e("EXPORT","Reading Fields")
        attributeFields = ProjectHelper.getAttributeFieldsAll(db)

        // Attribute Values grouped by feature uuid
        Log.e("EXPORT","Reading Attribute Values")
        val attributeValuesByFeatureTemp = hashMapOf<String,ArrayList<AttributeValue>>()
        val c2 = db.rawQuery("SELECT * FROM attribute_values")
        c2?.apply {
            if (moveToFirst()) {
                do {
                    val featureUuid = getStringColumn("item_id")
                    val fieldUuid = getStringColumn("field_id")
                    val dataTypeStr = getStringColumn("data_type")
                    // An unrecognised data type string falls back to Text instead of failing the
                    // row.
                    val dataType = AppUtils.findIconType(dataTypeStr) ?: AttributeType.Text
                    val valStr = getStringColumn("value").trim()

                    val value = AttributeValue(featureUuid,fieldUuid,dataType,valStr)
                    if( !attributeValuesByFeatureTemp.containsKey(featureUuid) ) {
                        attributeValuesByFeatureTemp[featureUuid] = arrayListOf()
                    }
                    attributeValuesByFeatureTemp[featureUuid]!!.add(value)




                } while (moveToNext())
            }
            close()
        }
        attributeValuesByFeature = attributeValuesByFeatureTemp

        // Points grouped by the uuid of the feature, track or photo they belong to
        Log.e("EXPORT","Reading Points")
        pointsByFeature = GeoUtils.groupPointsByLayer(db)

        Log.e("EXPORT","Reading Photos")
        photos = ProjectHelper.getPhotos(db)

        Log.e("EXPORT","Reading Tracks")
        tracks = GeoUtils.loadTracks(db)

        labels = ProjectHelper.getProjectAttributes(db)

        // Recorded here so collectMediaFiles can resolve media paths after readProject returns.
        projectFile = db.getMediaDir()
        db.close()

        // Build Data Features
        Log.e("EXPORT","Building Data Features")
        for( l in layers ) {

            val fields1 = arrayListOf<AttributeField>()
            val mapFeature = arrayListOf<MapFeature>()
            val dataFeature = MapLayer(l,fields1,mapFeature)

            val lF = arrayListOf<AttributeField>()
            // A field belongs to a layer when its layerId equals the layer's uuid, not its numeric
            // id.
            for( f in attributeFields ) if( f.layerId == l.uuid ) lF.add(f)
            dataFeature.attributeFields = arrayListOf(*lF.toTypedArray())

            // A layer with no features is skipped before mapLayers.add, so it never reaches the
            // exporters even though its fields were gathered.
            val featuresList = featuresByLayer[l.uuid] ?: continue
            for( f in featuresList ) {
                // A feature with no stored points has no geometry and is left out; a feature
                // without values still exports, with an empty list.
                val pointsFeature = pointsByFeature[f.uuid] ?: continue
                val valuesFeature = attributeValuesByFeature[f.uuid] ?: arrayListOf()

                val mapFeatureInner = MapFeature(dataFeature,f,pointsFeature,valuesFeature)
                dataFeature.features.add(mapFeatureInner)
            }
            mapLayers.add(dataFeature)
        }

        // Build Data Tracks
        Log.e("EXPORT","Building Data Tracks")
        for( t in tracks ) {
            // Tracks without points are dropped.
            val pointsTrack = pointsByFeature[t.uuid] ?: continue
            val dataFeature = MapTrack(t,pointsTrack)
            mapTracks.add(dataFeature)
        }

        // Data Photos
        Log.e("EXPORT","Building Data Photos")
        for( p in photos ) {
            val pointsPhoto = pointsByFeature[p.uuid] ?: continue
            // A photo's location is its first stored point; photos with no point are dropped.
            val point = pointsPhoto.firstOrNull() ?: continue

            val dataFeature = MapPhoto(p,point)
            mapPhotos.add(dataFeature)
        }

        db.close()

        // Returns the database file located by the same ProjectDatabase object.
        return db.getDatabaseFile()
    }

    @Throws(
        IOException::class,
        JxlWriteException::class,
        CorruptedTableException::class,
        DataMismatchException::class,
        InvalidFieldLengthException::class,
        InvalidFieldTypeException::class,
        ValueTooLargeException::class
    )
    abstract fun export() : File?

    companion object {

        // Exposed as a static method to Java callers.
        @JvmStatic
        fun sanitizeAttributeName(attrName: String): String {

            // Trim surrounding whitespace
            val attrNameT = attrName.trim()
            // Whitespace-only names map to the fixed label __blank__.
            if (attrNameT.isBlank()) return "__blank__"

            // Replace non-alphanumeric characters with spaces
            val regexNAN = Regex("[^A-Za-z0-9]")
            // Every character outside ASCII letters and digits, including accented letters and
            // underscores, becomes a space. Example: " 1st Name (m) " becomes "1st Name  m" here,
            // "1st Name m" after collapsing, "1st_Name_m" with underscores, and "_1st_Name_m"
            // after the digit check.
            val clean1 = attrNameT.replace(regexNAN, " ").trim()

            // Collapse runs of whitespace into a single space
            val regexSP = Regex("\\s+")
            val clean2 = clean1.replace(regexSP, " ")

            // Replace whitespace with underscores
            val regexSP2 = Regex("\\s")
            val clean3 = clean2.replace(regexSP2, "_")
            // Names made only of symbols, such as "#%", are empty by this point and also get
            // __blank__.
            if (clean3.isBlank()) return "__blank__"

            // If first character is numeric add underscore beginning
            if (clean3[0].isDigit()) return "_$clean3"

            // Return sanitized label
            return clean3

        }
    }
}
