/*
 * Unchecked exception taking a message, with an optional underlying cause.
 */
package geometry;

public final class GeometryException extends RuntimeException {
	public GeometryException(String s) {
		super(s);
	}

	public GeometryException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
