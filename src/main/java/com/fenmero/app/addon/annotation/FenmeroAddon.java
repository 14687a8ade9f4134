package com.fenmero.app.addon.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class annotation to indicates the annotated object is an Fenmero Addon.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FenmeroAddon {

}
