/*
 * Marks a method so BaseKeyGenerator builds its cache key from the options enabled here; runtime
 * retention is needed because the generator reads it by reflection from the invoked Method.
 */
package info.evrenia.plugin.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TokenGeneratorHelper {
	
	/**
	 * Each true switch adds one labelled key segment; string options take comma-separated names or
	 * a date pattern, and the empty default turns them off.
	 */
	boolean withClassName() default false;
	boolean withMethodName() default false;
	boolean withSessionId() default false;
	boolean withRemoteUser() default false;
	boolean withPrincipal() default false;
	String withDateFormat() default "";
	boolean withParams() default true;
	
	String withHeaderKeys() default "";
	String withAttributesKeys() default "";
	boolean withAllRequestParameter() default true;
	String withRequestParameterKeys() default "";
	
}
