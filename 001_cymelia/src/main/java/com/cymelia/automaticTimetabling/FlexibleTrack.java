package com.cymelia.automaticTimetabling;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dati di una riga della tabella di stazioni cui è concesso di avere un binario flessibile
 */
@Data
@EqualsAndHashCode
class FlexibleTrack implements Serializable {

    private static final long serialVersionUID = -792401196295407262L;

    /**
     * A null id marks a row without a station; the table model shows empty delta and flag for it.
     */
    private Integer idLocalita = null;
    private int delta = 0;
    private boolean flexibleTrack = false;

}
