/*
 * Implements Callback with no fields or methods beyond an empty constructor.
 */
package net.eltaria;

import http.Callback;

public final class NullCallback implements Callback {
    public NullCallback() {
    }
}
