/*
 * RUNTIME retention is needed because CCEventBus finds these methods by reflection at register
 * time; threadMode chooses the delivery thread and defaults to POSTING.
 */
package com.bokecc.sdk.mobile.live.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter method of a registered object as a receiver of the events its parameter
 * type accepts.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    ThreadMode threadMode() default ThreadMode.POSTING;
}
