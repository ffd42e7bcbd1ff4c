package com.tordarel.server.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the level at which {@link WebServiceLogAdvice} logs calls of the annotated method. Methods
 * without it are logged at the advice's default level.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Logged {

	LogLevel value() default LogLevel.INFO;

}
