/*
 * Annotation kept at runtime that names a serializer class; with defaults to Serializer itself.
 */
package app.serial2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UsesSerializer {
    public Class with() default Serializer.class;
}
