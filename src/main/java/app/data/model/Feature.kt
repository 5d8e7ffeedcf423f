/*
 * Wraps one row of the features table and manages the ordered points that reference it through
 * fid. Point removal runs in a transaction and renumbers seq so the sequence has no gap. Equality
 * and hashing use all five fields, so both stay consistent.
 */
package app.data.model

import android.content.ContentValues
import app.db.ProjectDatabase

/** feature in a FeatureLayer table */
class Feature(val rowId: Long, val uuid: String, val layerId: String, val name: String,
              var remarks: String) {

    /**
     * Removes the given point and shifts later points down by one: with seqs 0,1,2,3 and the point
     * at 1, seqs 2 and 3 become 1 and 2. Returns false without changes if the point belongs to
     * another feature, and false if any step throws, with endTransaction still run in finally.
     */
    fun moveToPoint(project: ProjectDatabase, point: TrackPoint): Boolean {
        if (point.fid != uuid) return false
        project.beginTransaction()
        try {
            //deletePoint, then close the gap in the sequence
            project.delete("points", "uuid=?", arrayOf(point.uuid))
            project.execute("UPDATE points SET seq=seq-1 WHERE fid=? AND seq > ?",
                arrayOf<Any>(this.uuid, point.seq)
            )
            project.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            project.endTransaction()
        }
        return true //worked
    }

    fun getMaxSeq(project: ProjectDatabase): Int {
        // Gives -1 when the feature has no points, so the maximum plus one yields 0.
        return project.queryInt("SELECT MAX(seq) FROM points WHERE fid='$uuid'", defaultValue = -1)
    }

    fun getPointCount(project: ProjectDatabase): Int {
        return project.queryInt("SELECT COUNT(*) FROM points WHERE fid='$uuid'", defaultValue = 0)
    }

    /**
     * Writes rather than returns: the row id is included only when asked for and known (not -1),
     * letting insertReplace target that exact row.
     */
    fun toContentValues(project: ProjectDatabase, useRowId: Boolean) {
        val f = ContentValues()
        if (useRowId && rowId != -1L) f.put("rowid", rowId)
        f.put("uuid", uuid)
        f.put("layer_id", layerId)
        f.put("name", name)
        f.put("remarks", remarks)
        project.insertReplace("features", f)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Feature) return false

        if (rowId != other.rowId) return false
        if (uuid != other.uuid) return false
        if (layerId != other.layerId) return false
        if (name != other.name) return false
        if (remarks != other.remarks) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + layerId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + remarks.hashCode()
        return result
    }

    override fun toString(): String {
        // A blank name falls back to the row id, so a new feature shows as "-1".
        return this.name.ifBlank { rowId.toString() }
    }
}
