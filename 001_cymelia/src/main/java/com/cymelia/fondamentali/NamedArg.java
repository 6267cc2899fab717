/*
 * A parameter annotation kept at run time, carrying a required name and an optional defaultValue
 * that is empty unless given.
 */
package com.cymelia.fondamentali;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface NamedArg {
    
    public String value();
    
    public String defaultValue() default "";
}
