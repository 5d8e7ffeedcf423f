/*
 * Checked exception that carries a message only, with no cause.
 */
package app.ntrip;

public final class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
