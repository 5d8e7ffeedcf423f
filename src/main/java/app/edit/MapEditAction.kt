/*
 * Contract for one undoable drawing edit: apply it and report success, and name the message string
 * shown afterwards.
 */
package app.edit

import app.map4.MapViewModel

/**
 * One edit of the drawing tools, run by MapEditController.performAction: applyToMap applies it to
 * the project and returns whether it took effect (only then is it kept for undo), and
 * getMessageRes gives the string resource of the message then shown.
 */
interface MapEditAction {
    fun applyToMap(map: MapViewModel): Boolean
    fun getMessageRes(): Int
}
