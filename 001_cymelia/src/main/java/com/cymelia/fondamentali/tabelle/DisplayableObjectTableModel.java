/*
 * Turns the readable bean properties of a given class into table columns through JavaBeans
 * introspection, one column per getter. A column's header and position come from a DisplayAs
 * annotation on the getter when there is one, otherwise from the descriptor's display name and its
 * "index" attribute. The constructor fills a sorted map from column index to column info once.
 * Every later column query looks up that map, and a cell value is the result of calling the stored
 * getter on the row object.
 */
package com.cymelia.fondamentali.tabelle;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DisplayableObjectTableModel<T> extends ObjectTableModel<T> {

    private final NavigableMap<Integer, ColumnInfo> columnInfoMap = new TreeMap<>();

    public DisplayableObjectTableModel(Class<T> tClass, List<T> objectRows) {
        super(objectRows);
        try {
            // Stopping introspection at Object leaves getClass out of the columns; an interface
            // does not extend Object, so no stop class is given for it.
            BeanInfo beanInfo = Introspector.getBeanInfo(tClass, tClass.isInterface() ? null : Object.class);
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                ColumnInfo columnInfo = ColumnInfo.forPropertyDescriptor(pd);
                // A second property with the same index replaces the first in the map, so one of
                // the two columns is lost.
                columnInfoMap.put(columnInfo.index, columnInfo);
            }

            // Rejects gaps between the smallest and largest index: indexes 0, 1 and 3 fail at 2. A
            // class with no properties makes firstKey throw NoSuchElementException, which this
            // catch does not cover.
            for (int index = columnInfoMap.firstKey(); index <= columnInfoMap.lastKey(); index++) {
                if (!columnInfoMap.containsKey(index)) {
                    throw new IllegalArgumentException("Class columns not configured properly, missing column #" + index);
                }
            }
        } catch (IntrospectionException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getValueAt(T t, int columnIndex) {
        try {
            return columnInfoMap.get(columnIndex).readMethod.invoke(t);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getColumnCount() {
        return columnInfoMap.size();
    }

    @Override
    public String getColumnName(int column) {
        ColumnInfo columnInfo = columnInfoMap.get(column);
        return columnInfo.displayName;
    }    @Override
    public String getFieldName(int column) {
        ColumnInfo columnInfo = columnInfoMap.get(column);
        return columnInfo.propertyName;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        ColumnInfo columnInfo = columnInfoMap.get(columnIndex);
        return columnInfo.readMethod.getReturnType();
    }

    private static class ColumnInfo {
        private Method readMethod;
        private int index;
        private String displayName;
        private String propertyName;
        public static ColumnInfo forPropertyDescriptor(PropertyDescriptor pd) {
            Method readMethod = pd.getReadMethod();
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.readMethod = readMethod;
            columnInfo.propertyName = pd.getName();
            DisplayAs displayAs = readMethod.getAnnotation(DisplayAs.class);
            if (displayAs != null) {
                columnInfo.displayName = displayAs.value();
                columnInfo.index = displayAs.index();
            } else {
                columnInfo.displayName = pd.getDisplayName();
                // Without the annotation, the descriptor must carry an Integer "index" value; a
                // missing one unboxes null and throws NullPointerException.
                columnInfo.index = (Integer) pd.getValue("index");
            }
            return columnInfo;
        }
    }
}
