package com.cymelia.circolato.qualita;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common part of the statistics: the enabled flag, and the display name as column group header.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseAnalisiRitardiStatistic implements AnalisiRitardiStatistic {

    /**
     * A new statistic, or one read from XML without this field, starts enabled.
     */
    private boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String columnGroupHeader() {
        // A subclass overrides this for a header other than its display name.
        return getDisplayName();
    }
}
