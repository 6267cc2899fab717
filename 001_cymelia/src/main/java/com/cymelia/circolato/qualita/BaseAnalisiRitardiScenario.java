package com.cymelia.circolato.qualita;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common part of the scenarios of the delay analysis: name and enabled flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseAnalisiRitardiScenario implements AnalisiRitardiScenario {

    private String name;
    /**
     * A new scenario, or one read from XML without this field, starts enabled.
     */
    private boolean enabled = true;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
