package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiStationLoadFactor;

import java.util.List;

/**
 * Station load factors are identified by a single unique name, with no tipo codice involved.
 * Invalid arguments raise IllegalArgumentException instead of returning null.
 */
public interface IStationLoadFactor {

    /**
     * Consente di creare un nuovo elemento nell'elenco di SLF. La denominazione
     * (nome univoco) è un valore richiesto.
     *
     * @param nome
     * @return il nuovo elemento nella lista degli SLF.
     * @throws IllegalArgumentException
     */
    public IDatiStationLoadFactor nuovoStationLoadFactor(String nome) throws IllegalArgumentException;

    /**
     * Consente di rimuovere un elemento esistente dall'elenco Station Load
     * Factor.
     *
     * @param stationLoadFactor
     * @throws IllegalArgumentException
     */
    public void eliminaStationLoadFactor(IDatiStationLoadFactor stationLoadFactor) throws IllegalArgumentException;

    /**
     * Fornisce l'elenco degli elementi attualmente in lista.
     *
     * @return la lista degli elementi attualmente in lista.
     */
    public List<IDatiStationLoadFactor> getListaStationLoadFactor();

    /**
     * Modifica un elemento in lista con il valore passato, dopo i necessari
     * controlli di presenza in lista e non esistenza di un elemento già con la
     * descrizione che si vuole aggiungere.
     *
     * @param stationLoadFactor
     * @param descrizione
     * @throws IllegalArgumentException
     */
    public void setDescrizione(IDatiStationLoadFactor stationLoadFactor, String descrizione) throws IllegalArgumentException;

    /**
     * Cerca uno StationLoadFactor con l'ID indicato. Null se non presente.
     *
     * @param id
     * @return
     */
    public IDatiStationLoadFactor getStationLoadFactorDaId(int id);

    /**
     * Controlla se una data descrizione (nome univoco) è disponibile.
     *
     * @param descrizione
     * @return true: se la descrizione è disponibile, ovvero non esiste nella
     * lista degli SLF; false: se la descrizione NON è disponibile, ovvero
     * esiste nella lista degli SLF.
     */
    public boolean isDescrizioneDisponibile(String descrizione);

    /**
     * Restituisce un elemento dall'elenco Station Load Factor in base al nome.
     *
     * @param nome dell'elemento StationLoadFactor presente in elenco
     * @return lo StationLoadFactor richiesto.
     */
    public IDatiStationLoadFactor getStationLoadFactorDaNome(String nome);
}
