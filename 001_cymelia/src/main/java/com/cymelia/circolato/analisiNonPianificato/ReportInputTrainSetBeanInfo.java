/*
 * Gives Java bean introspection the properties of ReportInputTrainSet: getPropertyDescriptors
 * turns each row of COLONNE into one descriptor, in row order.
 */
package com.cymelia.circolato.analisiNonPianificato;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The columns of the train sets table (ReportInputTrainSetTableModel builds its columns from these
 * bean properties): header and position of each property shown.
 */
public class ReportInputTrainSetBeanInfo extends SimpleBeanInfo {

    /**
     * Each row is a property name, then its header; a row's position becomes its "index" value, so
     * reordering rows reorders those values.
     */
    private static final String[][] COLONNE = {
        {"itemName", "Name"},
        {"startDate", "Start date"},
        {"endDate", "End date"},
        {"fromStation", "From"},
        {"toStation", "To"},
        {"referenceTrain", "Reference train"},
        {"duration", "Time band"},
        {"categories", "Categories"},
    };

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            final PropertyDescriptor[] descrittori = new PropertyDescriptor[COLONNE.length];
            for (int i = 0; i < COLONNE.length; i++) {
                // The PropertyDescriptor constructor looks for a getter and a setter named after
                // the property and throws IntrospectionException if either is missing.
                descrittori[i] = new PropertyDescriptor(COLONNE[i][0], ReportInputTrainSet.class);
                descrittori[i].setDisplayName(COLONNE[i][1]);
                descrittori[i].setValue("index", i);
            }
            return descrittori;
        } catch (IntrospectionException e) {
            // Wrapped unchecked because the overridden method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
