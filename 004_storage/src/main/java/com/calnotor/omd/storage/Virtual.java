/*
 * Runtime-retained annotation for fields, methods and other annotations, holding eight string
 * attributes that all default to empty.
 */
package com.calnotor.omd.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD,ElementType.ANNOTATION_TYPE})
public @interface Virtual
{
	String name() default "";
	String type() default ""; 
	String method() default "";
	String from() default ""; 
	String to() default "";
	String key() default ""; 
	String fetch() default ""; 
	String batch() default "";
}
