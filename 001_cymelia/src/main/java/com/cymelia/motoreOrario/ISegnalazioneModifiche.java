package com.cymelia.motoreOrario;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashSet;
import java.util.Set;

/**
 * Callback for changes to data, infrastructure, timetable and saves.
 */
public interface ISegnalazioneModifiche {

    void datiComuniModificati(boolean cambioVersione);

    void infrastrutturaModificata();

    void notificaSalvataggio();

    void matriciStazioneModificata( int idStazione);
    
    /**
     * Sets separate modified, deleted and newly created trains, plus trains being edited remotely.
     */
    void orarioModificato( Set<Integer> idTreniModificati,
             Set<Integer> idTreniEliminati, HashSet<Integer> idTreniNuovi,
             Set<IDTreno> inRemotoInModifica,
             Set<Integer> idCorridoiModificati,
             Set<Integer> idGestoriModificati);

    /**
     * @param idGestore    the id of the operator to check
     * @return  true if the operator is in use.
     */
    boolean isGestoreInUso(final int idGestore);
    
}
