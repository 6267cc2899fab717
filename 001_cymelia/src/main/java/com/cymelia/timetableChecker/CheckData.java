package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CheckData {

    Map<Integer, Set<IDTreno>> getTreniGiornata();

    IDatiTipoCodice getTipoCodice();

    Date getDate();

    AreaSimulazione getSimulationArea();

    boolean isLocalitaInAreaSim(Integer idLocalita);

    Set<Integer> getStations();

    Set<String> getExcludedEdges();

    /**
     * Confronta la circolazione di due treni nei rispettivi passaggi di localita'
     * rispetto alla giornata
     */
    int getCircolaStessoGiorno(IDTreno idTreno1, int giornata1, IDTreno idTreno2, int giornata2,
            DatiPercorsoLocalita dpl1, DatiPercorsoLocalita dpl2);

    /**
     * Restituisce i percorsi dei treni suddivisi per giornata e per treno
     *
     * @param treniGiornata
     */
    Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> getSplitTrainPaths(Map<Integer, Set<IDTreno>> treniGiornata);

    List<DatiPercorsoLocalita> getPercorsoInIntervallo(IDTreno idTreno, int giornata);

    /**
     * Restituisce una mappa di mappe formata cosi' : < Ora arrivo , < Stazione
     * , Treni > >
     *
     * @param mappa_percorsi
     */
    Map<Integer, Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>>> getMapPercorsiTreniPerLocalita(Map<Integer, Map<TrainWrapper, List<TrainPathWrapper>>> mappa_percorsi, Set<Integer> localita);

    /**
     * Escludi le stazioni indicate
     *
     * @param stazioniEscluse
     */
    void excludeStations(Set<String> stazioniEscluse);

    /**
     * Esclude i treni indicati
     *
     * @param treniEsclusi i treni da escludere
     */
    void excludeTrains(Set<IDTreno> treniEsclusi);

    boolean controlloValori();

    /**
     * tutti i percorsi datiPercorsoLocalita dei treni indicati
     *
     * @param idTreni
     */
    Map<IDTreno, List<DatiPercorsoLocalita>> getTrainPaths(Set<IDTreno> idTreni);

    /**
     * Nome esteso ( con categoria ) del treno
     *
     * @param idTreno
     */
    public String getFullTrainNumber(IDTreno idTreno);
}
