package com.quabevik.aqua.homepackxml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an item class to its element name, or a field to the element holding its text; version is
 * the homepack version that introduced it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Tag {
    // A name is matched only within one container, so "icon" serves both XAnimatedIcon and an
    // XApplication field.
    String value();

    int version();
}
