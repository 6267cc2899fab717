/*
 * Holds one bulk-edit integer cell, which is either "leave unchanged" or a new value, possibly
 * empty, parsed from user text. It also keeps the range of values already present across the
 * edited items. While the cell is unchanged, toString shows that range in brackets.
 */
package com.cymelia.base.orario.bulkedit;

class BulkEditIntValue
{

    /**
     * True means no edit applies; it starts true and is set back to true only by an input of x.
     */
    private boolean dontChange;
    private Integer value;

    private final ExistingIntegerTrainDataRange existingData;

    BulkEditIntValue()
    {
        dontChange = true;
        value = null;
        existingData = new ExistingIntegerTrainDataRange();
    }

    void setStringValue(String str) throws IllegalArgumentException
    {
        // Input is trimmed and lower-cased, so " X " also means unchanged.
        String trimStr = str.trim().toLowerCase();
        if (trimStr.equals("x"))
        {
            dontChange = true;
            value = null;
        }
        else
        {
            try
            {
                // Blank input is an edit to an empty (null) value, which is distinct from x.
                if (trimStr.isEmpty())
                    value = null;
                else
                    value = Integer.parseInt(trimStr);
                dontChange = false;
            }
            catch (Exception e)
            {
                // On a parse failure the previous value and state stay as they were, and the raw
                // text is reported in the exception.
                throw new IllegalArgumentException("Invalid value " + str);
            }
        }
    }

    boolean isUnchanged()
    {
        return dontChange;
    }

    Integer getValue()
    {
        return value;
    }

    /**
     * @param isAnyExistingValueNull whether any existing value is null
     */
    public void setIsAnyExistingValueNull(boolean isAnyExistingValueNull)
    {
        this.existingData.setIsAnyExistingValueNull(isAnyExistingValueNull);
    }

    /**
     * @param minExistingValue the minimum existing value
     * @param maxExistingValue the maximum existing value
     */
    public void setExistingValuesRange(Integer minExistingValue, Integer maxExistingValue)
    {
        this.existingData.setMinExistingValue(minExistingValue);
        this.existingData.setMaxExistingValue(maxExistingValue);
    }

    public void setExistingData(ExistingIntegerTrainDataRange existingDataRange)
    {
        this.setIsAnyExistingValueNull(existingDataRange.isAnyExistingValueNull());
        this.setExistingValuesRange(existingDataRange.getMinExistingValue(), existingDataRange.getMaxExistingValue());

    }

    @Override
    public String toString()
    {
        if (dontChange)
        {
            // With no nulls and no recorded minimum there is no range to show, so the cell shows
            // x.
            if (!existingData.isAnyExistingValueNull() && existingData.getMinExistingValue() == null)
                return "x";
            String retStr = existingData.isAnyExistingValueNull() ? "#" : "";
            if (existingData.getMinExistingValue() != null)
            {
                if (!retStr.isEmpty())
                    retStr += "/";
                // E.g. nulls present with values from 5 to 9 give (#/5/9), only 5s give (5), and
                // only nulls give (#).
                if (existingData.getMinExistingValue().intValue() == existingData.getMaxExistingValue().intValue())
                    retStr += existingData.getMinExistingValue().toString();
                else
                    retStr += existingData.getMinExistingValue().toString() + "/" + existingData.getMaxExistingValue().toString();
            }
            return "(" + retStr + ")";
        }
        else
        {

            // An edit to empty shows as a blank cell.
            if (value == null)
                return "";
            return value.toString();
        }
    }

}
