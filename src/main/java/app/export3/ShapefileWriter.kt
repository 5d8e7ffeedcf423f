/*
 * Encodes lists of coordinates as a shapefile set: geometry records in the .shp file, one
 * fixed-size index entry per record in the .shx file, and a WGS 84 geographic WKT definition in
 * the .prj file. writePoints and writePolylines each write the projection first. They then build
 * record bytes and index bytes in memory, counting every offset and length in 16-bit words. Only
 * after that do they call writeHeader for both files, passing the word count and the overall
 * extent. The shapeType and force2D fields, read through shapeType(), choose the geometry code
 * that goes into both headers and every record.
 */
package app.export3

import app.codec.ByteWriter
import app.geo2.ExtentTracker
import app.geo2.LatLngAlt
import app.geo2.LatLngHt
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The primary constructor leaves shapeType at 0 and force2D false, so shapeType() reports 13, a
 * polyline with z values.
 */
class ShapefileWriter(val shpFile:File, val shxFile:File, val prjFile:File) {

    var shapeType:Int=0
    var force2D:Boolean=false

    /**
     * Delegates first and then sets the mode; both fields stay mutable, and each later write reads
     * them again through shapeType().
     */
    constructor(shpFile:File, shxFile:File,prjFile: File, force2D:Boolean, shapeType:Int) : this(shpFile,shxFile,prjFile) {
        this.shapeType=shapeType
        this.force2D=force2D
    }

    // shapefile geometry codes: 0 = polyline, 1 = point, otherwise polygon
    fun shapeType() : Int {
        // The 3D code is the 2D code plus 10 unless force2D is set; for example shapeType 1 with
        // force2D false gives 11, a point with z and m, while shapeType 2 gives 5 or 15.
        return if(shapeType==0){
            if(force2D) 3 else 13
        } else if(shapeType==1){
            if(force2D) 1 else 11
        } else {
            if (force2D) 5 else 15
        }
    }

    /**
     * Writes each inner list as one single-part record, so n lines yield n records numbered from
     * 1. Each record's box comes from that line's points alone, while the header box covers all
     * lines.
     */
    fun writePolylines(lines:List<List<LatLngAlt>>){
        writeProjection()

        val fileHeader = ArrayList<Byte>()
        val indexFileHeader = ArrayList<Byte>()

        val contentBytes = ArrayList<Byte>()
        val indexBytes = ArrayList<Byte>()

        val drawBounds = boundsOfLines(lines)

        var recordNumber = 1
        for(entity in lines){

            // Read before this record's 8-byte header is appended, so it is the word offset where
            // the record starts in .shp; e.g. after a first 2D record of three points (8 + 96
            // bytes = 52 words) the second starts at 102.
            val indexOffset = (contentBytes.size/2)+50;
            val recordBytes = ArrayList<Byte>()

            ByteWriter.writeIntBytes(recordBytes,shapeType(),ByteOrder.LITTLE_ENDIAN)


            val bounds = boundsOfPoints(entity)
            ByteWriter.writeDoubleBytes(recordBytes,bounds.minLng)
            ByteWriter.writeDoubleBytes(recordBytes,bounds.minLat)
            ByteWriter.writeDoubleBytes(recordBytes,bounds.maxLng)
            ByteWriter.writeDoubleBytes(recordBytes,bounds.maxLat)

            // A part count of 1, then the point count, then a parts array holding the single start
            // index 0, so all points form one part.
            ByteWriter.writeIntBytes(recordBytes,1,ByteOrder.LITTLE_ENDIAN)

            ByteWriter.writeIntBytes(recordBytes,entity.size,ByteOrder.LITTLE_ENDIAN)

            ByteWriter.writeIntBytes(recordBytes,0,ByteOrder.LITTLE_ENDIAN)

            // Each point is stored x then y, that is longitude before latitude.
            for(point in entity) {
                ByteWriter.writeDoubleBytes(recordBytes, point.lng)
                ByteWriter.writeDoubleBytes(recordBytes, point.lat)
            }

            // Only when force2D is false does each record also get an altitude range and one altitude
            // per point, then a zero range and one zero per point. That adds 80 bytes for three
            // points.
            if(!force2D) {
                // The z range comes from this line's own extent; the zero pair and per-point zeros
                // that follow fill the measure range and measures.
                ByteWriter.writeDoubleBytes(recordBytes, bounds.minAlt)
                ByteWriter.writeDoubleBytes(recordBytes, bounds.maxAlt)

                for(point in entity) {
                    val innerArray = ByteArray(8)
                    ByteBuffer.wrap(innerArray).order(ByteOrder.LITTLE_ENDIAN).putDouble(point.alt)

                    for(b in innerArray){
                        recordBytes.add(b)
                    }
                }


                ByteWriter.writeDoubleBytes( recordBytes, 0.0)
                ByteWriter.writeDoubleBytes( recordBytes, 0.0)

                for(point in entity) {

                    val innerArray = ByteArray(8)
                    ByteBuffer.wrap(innerArray).order(ByteOrder.LITTLE_ENDIAN).putDouble(0.0)

                    for(b in innerArray){
                        recordBytes.add(b)
                    }
                }
            }

            // The record header is big-endian: the record number, then the content length in
            // words, not counting these 8 bytes; e.g. a three-point record with z is 96 + 80 = 176
            // bytes, written as 88.
            ByteWriter.writeIntBytes(contentBytes,recordNumber,ByteOrder.BIG_ENDIAN)
            ByteWriter.writeIntBytes(contentBytes,recordBytes.size / 2,ByteOrder.BIG_ENDIAN)
            contentBytes.addAll(recordBytes)

            // Each index entry is 8 bytes, the record's start offset and the same content length,
            // so entry k describes record k.
            ByteWriter.writeIntBytes(indexBytes,indexOffset,ByteOrder.BIG_ENDIAN)
            ByteWriter.writeIntBytes(indexBytes,recordBytes.size / 2,ByteOrder.BIG_ENDIAN)
            recordNumber++
        }


        // Headers are built after the loop because they need the total word count; for an empty
        // list the bodies stay empty and each file length is just the 50-word header.
        writeHeader(fileHeader,contentBytes.size / 2,drawBounds)
        writeHeader(indexFileHeader,indexBytes.size / 2,drawBounds)

        val shpOut = FileOutputStream(shpFile)
        writeBytes(shpOut,fileHeader)
        writeBytes(shpOut,contentBytes)
        shpOut.close()


        val shxOut = FileOutputStream(shxFile)
        writeBytes(shxOut,indexFileHeader)
        writeBytes(shxOut,indexBytes)
        shxOut.close()
    }

    /**
     * Writes one point record per element; unlike polyline records, every record here has a fixed
     * size, so offsets follow from the record number alone.
     */
    fun writePoints(points: List<LatLngAlt>){

        writeProjection()
        val fileHeader = ArrayList<Byte>()
        val indexFileHeader = ArrayList<Byte>()

        val contentBytes = ArrayList<Byte>()
        val indexBytes = ArrayList<Byte>()

        val drawBounds = boundsOfPoints(points)

        var recordNumber = 1
        for(point in points) {
            ByteWriter.writeIntBytes(contentBytes,recordNumber,ByteOrder.BIG_ENDIAN)
            if(!force2D) {
                // 18 words is 36 bytes: the 4-byte type plus x, y, z and a zero measure as four
                // doubles; the 2D branch's 10 words covers the type plus x and y.
                ByteWriter.writeIntBytes(contentBytes, 18, ByteOrder.BIG_ENDIAN)
                ByteWriter.writeIntBytes(contentBytes, shapeType(), ByteOrder.LITTLE_ENDIAN)

                ByteWriter.writeDoubleBytes(contentBytes, point.lng)
                ByteWriter.writeDoubleBytes(contentBytes, point.lat)
                ByteWriter.writeDoubleBytes(contentBytes, point.alt)
                ByteWriter.writeDoubleBytes(contentBytes, 0.0)
            } else {
                ByteWriter.writeIntBytes(contentBytes, 10, ByteOrder.BIG_ENDIAN)
                ByteWriter.writeIntBytes(contentBytes, shapeType(), ByteOrder.LITTLE_ENDIAN)

                ByteWriter.writeDoubleBytes(contentBytes, point.lng)
                ByteWriter.writeDoubleBytes(contentBytes, point.lat)
            }

            // offsets are in 16-bit words, counted after the 50-word file header
            if(!force2D) {
                // Each record takes its content plus the 4-word record header, 22 or 14 words, so
                // the third 3D point starts at 2 * 22 + 50 = 94.
                ByteWriter.writeIntBytes(indexBytes, (recordNumber - 1) * 22 + 50, ByteOrder.BIG_ENDIAN)
                ByteWriter.writeIntBytes(indexBytes, 18, ByteOrder.BIG_ENDIAN)
            } else {
                ByteWriter.writeIntBytes(indexBytes, (recordNumber - 1) * 14 + 50, ByteOrder.BIG_ENDIAN)
                ByteWriter.writeIntBytes(indexBytes, 10, ByteOrder.BIG_ENDIAN)
            }
            recordNumber++
        }

        writeHeader(fileHeader,contentBytes.size / 2,drawBounds)
        writeHeader(indexFileHeader,indexBytes.size / 2,drawBounds)

        val shpOut = FileOutputStream(shpFile)
        writeBytes(shpOut,fileHeader)
        writeBytes(shpOut,contentBytes)
        shpOut.close()


        val shxOut = FileOutputStream(shxFile)
        writeBytes(shxOut,indexFileHeader)
        writeBytes(shxOut,indexBytes)
        shxOut.close()

    }

    /**
     * Overwrites the .prj file with a fixed latitude/longitude definition in degrees that does not
     * depend on the data being written.
     */
    fun writeProjection() {
        val fos = FileOutputStream(prjFile)
        val wktString = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"

        fos.write(wktString.toByteArray())
        fos.close()
    }

    /**
     * recordLength is the body size in words; the header is 7 big-endian ints, 2 little-endian
     * ints and 8 doubles, which is 100 bytes at 8 bytes per double, the 50 words that every offset
     * adds.
     */
    fun writeHeader(header:ArrayList<Byte>, recordLength : Int, bounds: ExtentTracker) {
        // If any extent field is infinite, all six are set to zero in the caller's tracker, which
        // this mutates, so the header box stays finite; a single infinite field also zeroes the
        // finite ones.
        if(bounds.minLng == Double.POSITIVE_INFINITY
        || bounds.minLat == Double.POSITIVE_INFINITY
        || bounds.minAlt == Double.POSITIVE_INFINITY
        || bounds.maxLng == Double.NEGATIVE_INFINITY
        || bounds.maxLat == Double.NEGATIVE_INFINITY
        || bounds.maxAlt == Double.NEGATIVE_INFINITY){
            bounds.minLng = 0.0
            bounds.maxLng = 0.0
            bounds.minLat = 0.0
            bounds.maxLat = 0.0
            bounds.minAlt = 0.0
            bounds.maxAlt = 0.0
        }


        // 9994 is the shapefile file code and the five zero ints are unused slots; the length that
        // follows counts the header's 50 words plus the body.
        ByteWriter.writeIntBytes(header,9994,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,0,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,0,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,0,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,0,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,0,ByteOrder.BIG_ENDIAN)
        ByteWriter.writeIntBytes(header,50 + recordLength,ByteOrder.BIG_ENDIAN)

        // The version 1000 and the shape type are little-endian, unlike the fields before them.
        ByteWriter.writeIntBytes(header,1000,ByteOrder.LITTLE_ENDIAN)
        ByteWriter.writeIntBytes(header,shapeType(),ByteOrder.LITTLE_ENDIAN)

        ByteWriter.writeDoubleBytes(header,bounds.minLng)
        ByteWriter.writeDoubleBytes(header,bounds.minLat)
        ByteWriter.writeDoubleBytes(header,bounds.maxLng)
        ByteWriter.writeDoubleBytes(header,bounds.maxLat)
        ByteWriter.writeDoubleBytes(header,bounds.minAlt)
        ByteWriter.writeDoubleBytes(header,bounds.maxAlt)
        // The measure range is always written as zero.
        ByteWriter.writeDoubleBytes(header,0.0)
        ByteWriter.writeDoubleBytes(header,0.0)

    }

    companion object {

        /**
         * Merges every point of every line into one extent; an empty list, or lines with no
         * points, leaves the tracker as constructed.
         */
        fun boundsOfLines(lines:List<List<LatLngAlt>>) : ExtentTracker {
            val bounds = ExtentTracker()
            for(line in lines) {
                for(pt in line){
                    // Arguments go in the order latitude, longitude, altitude.
                    bounds.include(LatLngHt(pt.lat, pt.lng, pt.alt))
                }
            }
            return bounds
        }

        fun boundsOfPoints(points:List<LatLngAlt>) : ExtentTracker {
            val bounds = ExtentTracker()
            for(pt in points){
                bounds.include(LatLngHt(pt.lat, pt.lng, pt.alt))
            }
            return bounds
        }

        /**
         * Copies the boxed byte list into a primitive array so the stream gets a single write
         * call; the stream is neither flushed nor closed here.
         */
        fun writeBytes( stream:FileOutputStream, input:ArrayList<Byte>){
            val array = ByteArray(input.size)

            var ix = 0
            for(n in input){
                array[ix] = n.toByte()
                ix++
            }

            stream.write(array)
        }
    }
}
