/*
 * Saves a track's name, color and remarks into tracks, with remarks stored in the description
 * column.
 */
package app.data.model

import android.content.ContentValues
import app.db.ProjectDatabase

class Track(val uuid: String, var color: Int, val name: String, var remarks: String) {

    /**
     * Removes the track row itself as well as every point whose fid is this track's uuid.
     */
    fun deletePoints(project: ProjectDatabase) {
        val clauseArgs = arrayOf(uuid)
        val tr = arrayOf(uuid)
        project.delete("tracks","uuid=?",tr)
        project.delete("points", "fid=?", clauseArgs)
    }

    fun save(project: ProjectDatabase) {
        val o = ContentValues()
        o.put("uuid", uuid)
        o.put("name", name)
        o.put("color", color)
        o.put("description", remarks)
        project.insertReplace("tracks", o)
    }
} //end class
