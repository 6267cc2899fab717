package com.cymelia.fondamentali.tabelle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a column of a DisplayableObjectTableModel: its header and its position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DisplayAs {

    String value();

    /**
     * Column position. RUNTIME retention lets it be read by reflection.
     */
    int index();
}
