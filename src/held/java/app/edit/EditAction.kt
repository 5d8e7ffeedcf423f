package app.edit

import app.map4.MapViewModel

/**
 * One edit of the drawing tools, run by MapEditController.performAction: canRunOn applies it to
 * the project and returns whether it took effect (only then is it kept for undo), and describe
 * gives the string resource of the message then shown.
 */
interface EditAction {
    fun canRunOn(map: MapViewModel): Boolean
    fun describe(): Int
}
