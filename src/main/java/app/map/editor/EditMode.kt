/*
 * Five modes, with NONE meaning no tool is active.
 */
package app.map.editor

/** Active point-editing tool of the map editor. */
enum class EditMode {
    NONE,
    ADD_POINT,
    INSERT_POINT,
    DELETE_POINT,
    MOVE_POINT,
}
