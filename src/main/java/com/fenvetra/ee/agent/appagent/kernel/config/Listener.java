package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Listener {
    String name() default "";

    String alias() default "";

    String queue() default "";

    String eventPrefix() default "";

    String defaultValue() default "";

    String description() default "";

    Class<? extends ValueConverter> converter() default ValueConverter.class;
}
