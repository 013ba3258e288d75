package com.quabevik.aqua.homepackxml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The item classes a container accepts as children, matched by their Tag value when unmarshalling.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Children {
    /**
     * The first class whose Tag value equals the element name wins; untagged classes never match.
     */
    Class<? extends XItem>[] value();
}
