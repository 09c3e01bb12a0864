package com.fenvetra.ee.controller.api.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtoFile {
    String value() default "";

    String name() default "";

    String file() default "";

    String fileName() default "";

    String protoFile() default "";

    String baseProtoFile() default "";

    String messageName() default "";

    boolean enabled() default true;

    boolean hashable() default false;
}
