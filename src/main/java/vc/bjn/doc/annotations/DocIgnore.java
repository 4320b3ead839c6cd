package vc.bjn.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The presence of this annotation on a Field, Method, or Type is an indication to the Documentation Generator that
 * <b>this entity should be ignored by and should not appear in the generated documentation</b>
 *
 * <p>This annotation should be applied sparingly; if applied excessively, some of the more complex interactions in our
 * system cannot be properly diagrammed, resulting in a less valuable resource <i>to developers</i>.
 */
@Target(value = {ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface DocIgnore {

}
