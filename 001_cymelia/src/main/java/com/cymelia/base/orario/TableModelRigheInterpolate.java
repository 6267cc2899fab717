package com.cymelia.base.orario;

/**
 * Modello di tabella le cui righe possono avere orari interpolati, mostrati in grigio corsivo.
 */
public interface TableModelRigheInterpolate {

    /**
     * True when the times of this row are interpolated.
     */
    boolean isRigaValoreInterpolato(int row);
}
