package com.cymelia.strutture;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * classe che si prende cura dei dati dell'arco. Un arco definisce una "connessione" tra due localita' per via
 * ferroviaria
 */
public class DatiArco implements IDatiArco, Serializable {

    /**
     * id numerico dell'arco
     */
    public int idArco;

    /**
     * identificativo universale dell'arco
     */
    public String uuid;

    /**
     * ID della localita' tra la quale partiamo
     */
    public int idLocalitaProvenienza;

    /**
     * ID della localita' alla quale andiamo
     */
    public int idLocalitaDestinazione;

    /**
     * tipo dell'arco
     *
     * @see IDatiTipoDiArco
     */
    private IDatiTipoDiArco tipo;

    /**
     * Descrizioni dei nomi dell'arco. La chiave e' il tipo di nome
     */
    @Deprecated
    public Map<Integer, String> mappaDescrizioni;

    /**
     * lunghezza dell'arco
     */
    public int lunghezza;

    /**
     * indica se l'arco e' una tratta di stazione
     */
    public boolean trattaDiStazione;

    /**
     * id del gestore della linea/arco
     *
     * @see IDatiGestore
     */
    public int idGestore;

    /**
     * id della linea a cui appartiene l'arco
     */
    public Integer idLinea;

    /**
     * progressiva sulla linea
     */
    public Integer progressivo;

    /**
     * Uso dell'arco, serve per sapere in che modo e' utilizzabile lo stesso
     */
    public UsoArco usoArco;
    /**
     * Set by the constructor; only setNonNuovo changes it afterwards, and only to false.
     */
    private boolean nuovo;

    /**
     * costruttore di default, richiede di specificare se il dato è un nuovo dato o no
     */
    public DatiArco(boolean nuovo) {
        mappaDescrizioni = new HashMap<Integer, String>();
        // Every new arc gets a fresh random identifier; the copy constructor keeps the source's
        // one instead.
        uuid = UUID.randomUUID().toString();
        this.nuovo = nuovo;
    }

    /**
     * costruttore per la copia
     * 
     * @param da
     */
    public DatiArco(DatiArco da) {
        idArco = da.idArco;
        uuid = da.uuid;
        idLocalitaProvenienza = da.idLocalitaProvenienza;
        idLocalitaDestinazione = da.idLocalitaDestinazione;
        tipo = da.tipo;
        // The descriptions map is copied, so changing names on the copy leaves the source
        // untouched; tipo and usoArco are shared references.
        mappaDescrizioni = new HashMap<Integer, String>(da.mappaDescrizioni);
        lunghezza = da.lunghezza;
        trattaDiStazione = da.trattaDiStazione;
        idGestore = da.idGestore;
        idLinea = da.idLinea;
        progressivo = da.progressivo;
        usoArco = da.usoArco;
        nuovo = da.nuovo;
    }


    /**
     * @see IDatiArco#getID()
     */
    @Override
    public int getID() {
        return idArco;
    }

    /**
     * @see IDatiArco#getUUID()
     */
    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * restituisce l'id della località di partenza dell'arco
     *
     * @return identificativo della localita' di partenza
     */
    public int getIDLocalitaProvenienza() {
        return idLocalitaProvenienza;
    }

    /**
     * restituisce l'id della località di arrivo dell'arco
     *
     * @return identificativo della localita' di destinazione
     */
    public int getIDLocalitaDestinazione() {
        return idLocalitaDestinazione;
    }


    /**
     * restituisce il tipo attuale dell'arco
     *
     * @see IDatiTipoDiArco
     */
    @Override
    public IDatiTipoDiArco getTipo() {
        return tipo;
    }

    /**
     * setta il tipo attuale dell'arco
     *
     * @see IDatiTipoDiArco
     */
    @Override
    public void setTipo(IDatiTipoDiArco tipo) {
        this.tipo = tipo;
    }

    public UsoArco invertiUsoArco() {
        // Throws NullPointerException when usoArco is null, because switch on a null enum does.
        switch (usoArco) {
            // Swaps the leading letter and keeps the second: DN becomes IN, DC becomes IC, and
            // back again.
            case DN:
                return UsoArco.IN;

            case IN:
                return UsoArco.DN;

            case DC:
                return UsoArco.IC;

            case IC:
                return UsoArco.DC;

            // Any other UsoArco value has no inverse here and yields null.
            default:
                return null;
        }

    }

    /**
     * @param o l'arco
     * @return true se l'arco in oggetto è inverso rispetto all'arco corrente e sulla stessa linea
     */
    public boolean isArcoInversoStessaLinea(DatiArco o) {
        // Only the end points are compared; lunghezza, tipo and idGestore play no part.
        if (o.idLocalitaDestinazione != idLocalitaProvenienza) {
            return false;
        }
        if (o.idLocalitaProvenienza != idLocalitaDestinazione) {
            return false;
        }

        /* un arco da A a B e uno da B ad A potrebbero appartenere a linee diverse: controllo anche la linea */
        return idLinea != null && o.idLinea != null && idLinea.equals(o.idLinea);
    }

    /**
     * @param o arco da controllare
     * @return true sell'arco o è inverso all'arco<br> false altrimenti
     */
    public boolean isArcoInverso(DatiArco o) {
        if (o.idLocalitaDestinazione != idLocalitaProvenienza) {
            return false;
        }
        if (o.idLocalitaProvenienza != idLocalitaDestinazione) {
            return false;
        }


        // Unlike isArcoInversoStessaLinea, the line is not checked, so an arc from B to A on
        // another line still counts as inverse.
        return true;
    }


    /**
     * @see IDatiArco#isNuovo()
     */
    @Override
    public boolean isNuovo() {
        return nuovo;
    }

    /**
     * segna il dato come già esistente prima di una modifica
     */
    public void setNonNuovo() {
        nuovo = false;
    }

    /**
     * restituisce il nome di un arco secondo il tipo richiesto
     *
     * @param tipoCodice tipo del nome che si vorrebbe conoscere
     * @return nome dell'arco
     */
    @Override
    public String getDescrizione(IDatiTipoCodice tipoCodice) {
        // Returns null when no description of that type is set.
        return mappaDescrizioni.get(tipoCodice.getID());
    }

    /**
     * controlla se il nome del valore indicato è stato generato automaticamente
     *
     * @param dtc tipo di dato di cui si vuole conoscere l'informazione
     * @return true se è un nome autogenerato<br> false altrimenti
     */
    @Override
    public boolean isNomeAutogenerato(IDatiTipoCodice dtc) {
        return mappaDescrizioni.containsKey(dtc.getID()) && !mappaDescrizioni.get(dtc.getID()).isEmpty()
                && mappaDescrizioni.get(dtc.getID()).startsWith("~");
    }

    /**
     * restituisce la descrizione di default
     *
     * @return descrizione di default
     */
    @Override
    public String getDescrizioneDefault() {
        // The first value in HashMap iteration order, which is not tied to any particular type;
        // throws NoSuchElementException when the map is empty.
        return mappaDescrizioni.values().iterator()
                .next();
    }

    /**
     * setta una nuova descrizione per l'arco
     *
     * @param dtc         tipo di descrizione
     * @param descrizione nome per la descrizione richiesta
     * @return true se l'operazione è andata a buon fine<br> false altrimenti<br>
     */
    @Override
    public boolean setDescrizione(IDatiTipoCodice dtc, String descrizione) {

        // Always replaces any previous description of the same type and always reports success.
        mappaDescrizioni.put(dtc.getID(), descrizione);

        return true;
    }

    @Override
    public Integer getIDLinea() {

        return idLinea;
    }

    @Override
    public Integer getProgressivaLinea() {
        return progressivo;
    }

    @Override
    public UsoArco getUsoArco() {

        return usoArco;
    }

}
