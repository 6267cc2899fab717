/*
 * Loads infrastructure data from a DBConnector into the maps held by a shared
 * InterfacciaOrarioImpl and writes changes back. Localities, arcs, platforms, tracks, station
 * matrices, lines, depots and corridors are all handled, and loading also reloads schedule data.
 * Saving is split into two calls, and both work from the sets of modified ids kept on
 * InterfacciaOrarioImpl. salvaAggiunteInfrastruttura writes entries still present in the maps,
 * separating new from existing ones with isNuovo. salvaEliminazioniInfrastruttura treats ids that
 * are still tracked but are no longer in the maps as deleted, and then clears the tracking sets,
 * so additions must be saved first. Read transactions are reference-counted, so nested
 * begin/commit pairs share one connector transaction.
 */
package com.cymelia.motoreOrario.persistenzaInfrastruttura;

import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.motoreOrario.DBConnector;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PersistenzaInfrastrutturaDB implements PersistenzaInfrastruttura {
    /**
     * Shared holder whose maps, flags and modified-id sets are read, replaced and cleared by every
     * method here.
     */
    private InterfacciaOrarioImpl interfacciaOrario;
    private DBConnector con;
    /**
     * Nesting depth of open read transactions: only the first begin and the last commit reach the
     * connector.
     */
    private int transazioneLetturaOrarioIniziate = 0;
    /**
     * Version returned by the connector when the outermost read transaction was opened; it stays
     * -1 until the first begin.
     */
    private int numeroVersione = -1;
    
    public PersistenzaInfrastrutturaDB(InterfacciaOrarioImpl interfacciaOrario, DBConnector con) {
        this.interfacciaOrario = interfacciaOrario;
        this.con = con;
    }

    @Override
    public void caricaDatiInfrastruttura() {
        // The loading flag is cleared again after the try/catch, so it is reset even when an
        // SQLException is caught, because the catch does not rethrow.
        interfacciaOrario.inCaricamento = true;
        // Empties the action manager's queue before any data is reloaded.
        interfacciaOrario.azioniManager.svuotaCoda();
        // The returned version is also stored in numeroVersione, which is passed back at commit.
        iniziaTransazioneLetturaOrario();
        try {
            // mapLocalita and mapArchi are cleared and refilled in place, so other holders of
            // these map objects see the new content; the maps assigned below are replaced with new
            // objects instead.
            interfacciaOrario.mapLocalita.clear();
            interfacciaOrario.mapLocalita.putAll(con.mapLocalita(interfacciaOrario.tipiCodice, interfacciaOrario.tipiDiLocalita.getTipiDiLocalitaOrdinati(), interfacciaOrario.stationLoadFactor.getListaStationLoadFactor()));
            interfacciaOrario.mapArchi.clear();
            interfacciaOrario.mapArchi.putAll(con.mapArchi(interfacciaOrario.tipiCodice, interfacciaOrario.tipiDiArco.getTipiDiArcoOrdinati()));
            // Platforms are read before tracks because leggiBinariStazione receives
            // mapMarciapiedi.
            interfacciaOrario.mapMarciapiedi = con.leggiMarciapiedi();
            interfacciaOrario.mapDatiBinari = con.leggiBinariStazione(interfacciaOrario.tipiCodice, interfacciaOrario.mapMarciapiedi);

            // Arc-locality data is read after mapArchi is filled, since it receives the arc map;
            // the verified state is then reset for the new data.
            interfacciaOrario.mapDatiArcoLocalita = con.leggiDatiArcoLocalita(interfacciaOrario.mapArchi);
            interfacciaOrario.getInfrastruttura().resetDatiArcoLocalitaVerificati();

            interfacciaOrario.mapDatiItinerariDrittaStazione = con.leggiDatiItinerariDrittaStazione();
            interfacciaOrario.mapDatiItinerariDrittaBivio = con.leggiDatiItinerariDrittaBivio();
            interfacciaOrario.mapMatriciStazione = con.leggiMatriciStazione(interfacciaOrario,interfacciaOrario);
            interfacciaOrario.linee = con.leggiLinee(interfacciaOrario.tipiCodice, interfacciaOrario);
            interfacciaOrario.mapProgressiveLinea = con.leggiProgressiveLinea();
            interfacciaOrario.mapDepositi = con.leggiDepositi();
            interfacciaOrario.mapCorridoi = con.leggiCorridoi();
            // A fresh load leaves no pending station-matrix modifications.
            interfacciaOrario.matriciStazioneModificate = false;
            // Schedule data is loaded before the commit, so it is read inside the transaction
            // opened above.
            interfacciaOrario.persistenzaOrario.caricaDatiOrario();
            commitLetturaOrario(numeroVersione);
        } catch (SQLException ex) {
            ex.printStackTrace();
            // After a failure, maps assigned before the exception keep their new or partial
            // content; execution continues to the consistency check and cache invalidation.
            rollbackLettura();
        }
        // Runs after the try/catch, so it also runs after a rolled-back load.
        interfacciaOrario.infrastruttura.controllaConsistenzaDatiArcoLocalita();
        interfacciaOrario.cache.invalidaCacheArchi();
        interfacciaOrario.inCaricamento = false;
    }
    
    @Override
    public void salvaAggiunteInfrastruttura() throws SQLException {
        /***********************************************************************
         * Operazioni di salvataggio se lo scenario non e' editabile
         ***********************************************************************/
        if (!interfacciaOrario.isEditabile()) {
            //considera solo le localita' modificate
            for (int idLoc : interfacciaOrario.localitaModificate) {
                // In a locked scenario, every modified locality must still exist and not be new.
                // Otherwise UnsupportedOperationException is thrown, leaving localitaModificate
                // uncleared, and localities handled before the throw have already been passed to
                // modificaLocalita.
                if (interfacciaOrario.mapLocalita.containsKey(idLoc)) {
                    DatiLocalita dl = interfacciaOrario.mapLocalita.get(idLoc);
                    if (dl.isNuovo()) {
                        throw new UnsupportedOperationException("Cannot create new stations when scenario is locked");
                    } else {
                        //solo la data viene modificata
                        dl.dataUltimaModifica = new Date(System.currentTimeMillis());
                        // Only the refreshed last-modification date differs from the stored
                        // locality.
                        con.modificaLocalita(interfacciaOrario.tipiCodice, dl);
                    }
                } else {
                    throw new UnsupportedOperationException("Cannot delete stations when scenario is locked");
                }
            }
            // Cleared here only in the locked branch; the editable branch leaves it for
            // salvaEliminazioniInfrastruttura, which needs it to find deleted localities.
            interfacciaOrario.localitaModificate.clear();
            /*******************************************************************
             * Operazioni di salvataggio se lo scenario e' editabile
             ******************************************************************/
        } else {
            //raccoglie le informazioni sulle localita' modificate
            Set<DatiLocalita> localitaDaAggiungere = new HashSet<DatiLocalita>();
            // Ids missing from mapLocalita are skipped here; they are deletions, handled by
            // salvaEliminazioniInfrastruttura.
            Set<DatiLocalita> localitaDaModificare = new HashSet<DatiLocalita>();
            for (int idLoc : interfacciaOrario.localitaModificate) {
                if (interfacciaOrario.mapLocalita.containsKey(idLoc)) {
                    DatiLocalita dl = interfacciaOrario.mapLocalita.get(idLoc);
                    if (dl.isNuovo()) {
                        localitaDaAggiungere.add(dl);
                    } else {
                        localitaDaModificare.add(dl);
                    }
                }
            }
            //inizializza la data di modifica per le localita' nuove e cambiate
            for (DatiLocalita dl : localitaDaAggiungere) {
                // New and changed localities get the save time as their last-modification date
                // before being written.
                dl.dataUltimaModifica = new Date(System.currentTimeMillis());
            }
            for (DatiLocalita dl : localitaDaModificare) {
                dl.dataUltimaModifica = new Date(System.currentTimeMillis());
            }

            //salvataggio localita' modificate
            con.aggiungiLocalita(interfacciaOrario.tipiCodice, localitaDaAggiungere);
            con.modificaLocalita(interfacciaOrario.tipiCodice, localitaDaModificare);
            //salvataggio linee
            con.aggiungiLinee(interfacciaOrario.tipiCodice, interfacciaOrario.linee.getListaNuovi(), interfacciaOrario.mapProgressiveLinea);
            con.modificaLinee(interfacciaOrario.tipiCodice, interfacciaOrario.linee.getListaModificati(), interfacciaOrario.mapProgressiveLinea);
            //salvataggio archi modificati
            Set<DatiArco> archiDaAggiungere = new HashSet<DatiArco>();
            Set<DatiArco> archiDaModificare = new HashSet<DatiArco>();
            // Same split as for localities: ids absent from mapArchi are deleted arcs and are left
            // to the deletion step.
            for (int idArco : interfacciaOrario.archiModificati) {
                if (interfacciaOrario.mapArchi.containsKey(idArco)) {
                    DatiArco da = interfacciaOrario.mapArchi.get(idArco);
                    if (da.isNuovo()) {
                        archiDaAggiungere.add(da);
                    } else {
                        archiDaModificare.add(da);
                    }
                }
            }
            con.aggiungiArchi(interfacciaOrario.tipiCodice, archiDaAggiungere);
            con.modificaArchi(interfacciaOrario.tipiCodice, archiDaModificare);
            //salvataggio dati arco-localita'
            Map<Integer, Collection<DatiArcoLocalita>> datiArcoLocalitaDaSalvare = new HashMap<Integer, Collection<DatiArcoLocalita>>();
            // A locality that still exists is passed with its arc-locality list, which is null if
            // it has none; a deleted locality's entry is dropped from the in-memory map and not
            // passed.
            for (int idLoc : interfacciaOrario.localitaModificate) {
                LinkedList<DatiArcoLocalita> ldal = interfacciaOrario.mapDatiArcoLocalita.get(idLoc);
                DatiLocalita dl = interfacciaOrario.mapLocalita.get(idLoc);
                if(dl != null) {
                    datiArcoLocalitaDaSalvare.put(idLoc, ldal);
                }
                else {
                    interfacciaOrario.mapDatiArcoLocalita.remove(idLoc);
                }
            }
            con.salvaDatiArcoLocalita(datiArcoLocalitaDaSalvare);
            //salvataggio marciapiedi
            for (Map<Integer, DatiMarciapiede> mdm : interfacciaOrario.mapMarciapiedi.values()) {
                for (int idM : interfacciaOrario.marciapiediModificati) {
                    if (mdm.containsKey(idM)) {
                        DatiMarciapiede dm = mdm.get(idM);
                        if (dm.isNuovo()) {
                            con.aggiungiMarciapiede(dm);
                        } else {
                            con.modificaMarciapiede(dm);
                        }
                    }
                }
            }
            //considera solo le localita' modificate
            for (int idLoc : interfacciaOrario.localitaModificate) {
                // Only tracks of modified localities are examined, and within them only those
                // whose id is in binariModificati.
                Map<Integer, DatiBinario> mdb = interfacciaOrario.mapDatiBinari.get(idLoc);
                // *** Preparazione dei dati da salvare
                if (mdb != null) {
                    // *** Raccolta dei nuovi binari o binari modificati
                    Set<DatiBinario> binariDaAggiungere = new HashSet<DatiBinario>();
                    Set<DatiBinario> binariDaModificare = new HashSet<DatiBinario>();
                    Iterator<Map.Entry<Integer, DatiBinario>> iedb = mdb.entrySet().iterator();
                    // considera solo i binari modificati
                    while (iedb.hasNext()) {
                        Map.Entry<Integer, DatiBinario> edb = iedb.next();
                        int idBinario = edb.getKey();
                        if (interfacciaOrario.binariModificati.contains(idBinario)) {
                            DatiBinario db = edb.getValue();
                            if (db.isNuovo()) {
                                binariDaAggiungere.add(db);
                            } else {
                                binariDaModificare.add(db);
                            }
                        }
                    }
                    // inserimenti
                    con.aggiungiBinariStazione(interfacciaOrario.tipiCodice, binariDaAggiungere);
                    // modifiche
                    con.modificaBinariStazione(interfacciaOrario.tipiCodice, binariDaModificare);
                }
            }
            // Matrices are selected by their own isModificato flag and keyed by idLocalita.
            Map<Integer, MatriciStazioneImpl> matriciStazioneDaSalvare = new HashMap<>();
            for (MatriciStazioneImpl ms : interfacciaOrario.mapMatriciStazione.values()) {
                if (ms.isModificato()) {
                    matriciStazioneDaSalvare.put(ms.idLocalita, ms);
                }
            }
            // le localita' senza matrici vengono salvate con valore null
            for (int idLoc : interfacciaOrario.localitaModificate) {
                // get returns null both for a missing key and for a stored null, and either way
                // the locality is passed with a null value.
                if (interfacciaOrario.mapMatriciStazione.get(idLoc) == null) {
                    matriciStazioneDaSalvare.put(idLoc, null);
                }
            }
            con.salvaMatriciStazione(matriciStazioneDaSalvare);
            // The matrices are marked saved only after salvaMatriciStazione has completed.
            for (MatriciStazioneImpl ms : matriciStazioneDaSalvare.values()) {
                // Skips the null entries added for localities without matrices.
                if (ms != null) {
                    ms.salvato();
                }
            }
            // salvataggio degli itinerari di dritta di stazione e di bivio
            Map<Integer, Set<DatiItinerarioDrittaStazione>> itinerariStazioneDaSalvare = new HashMap<Integer, Set<DatiItinerarioDrittaStazione>>();
            Map<Integer, Set<DatiItinerarioDrittaBivio>> itinerariBivioDaSalvare = new HashMap<Integer, Set<DatiItinerarioDrittaBivio>>();
            // Every modified locality gets an entry in both maps, deleted ones included, with a
            // null value when it has no itineraries.
            for (int idLoc : interfacciaOrario.localitaModificate) {
                itinerariStazioneDaSalvare.put(idLoc, interfacciaOrario.mapDatiItinerariDrittaStazione.get(idLoc));
                itinerariBivioDaSalvare.put(idLoc, interfacciaOrario.mapDatiItinerariDrittaBivio.get(idLoc));
            }
            con.salvaDatiItinerariDrittaStazione(itinerariStazioneDaSalvare);
            con.salvaDatiItinerariDrittaBivio(itinerariBivioDaSalvare);
            // salvataggio delle associazioni fra localita' e depositi
            for (int idLoc : interfacciaOrario.localitaModificate) {
                // Depots are saved only for modified localities that have a non-null set.
                Set<Integer> depositi = interfacciaOrario.mapDepositi.get(idLoc);
                if (depositi != null) {
                    con.salvaDepositi(idLoc, depositi);
                }
            }
            // aggiunta e modifica dei corridoi
            HashSet<DatiCorridoio> corridoiDaAggiungere = new HashSet<>();
            HashSet<DatiCorridoio> corridoiDaModificare = new HashSet<>();
            // Corridors are split in the same way, using corridoiModificati; ids absent from
            // mapCorridoi are left to the deletion step.
            for (int idCorr : interfacciaOrario.corridoiModificati) {
                if (interfacciaOrario.mapCorridoi.containsKey(idCorr)) {
                    DatiCorridoio dc = interfacciaOrario.mapCorridoi.get(idCorr);
                    if (dc.isNuovo()) {
                        corridoiDaAggiungere.add(dc);
                    } else {
                        corridoiDaModificare.add(dc);
                    }
                }
            }
            con.aggiungiCorridoi(corridoiDaAggiungere);
            con.modificaCorridoi(corridoiDaModificare);
        }
        /**********************************************************************
         * PER ENTRAMBI I RAMI
         **********************************************************************/
        con.aggiornaDataInfrastruttura();
    }

    @Override
    public void salvaEliminazioniInfrastruttura() throws SQLException {
        //salvataggio corridoi eliminati
        for (int idCorr : interfacciaOrario.corridoiModificati) {
            // A corridor id that is still tracked but missing from mapCorridoi is treated as
            // deleted.
            if (!interfacciaOrario.mapCorridoi.containsKey(idCorr)) {
                con.eliminaCorridoio(idCorr);
            }
        }
        // eliminazione dei binari eliminati: restano solo quelli non piu' presenti nelle localita' modificate
        for (int idLoc : interfacciaOrario.localitaModificate) {
            // binariModificati is pruned of every track still present in a modified locality, so
            // only deleted ids remain. For example, with {5, 7} tracked and the locality still
            // holding {5, 6}, 5 is removed and 7 is deleted. This pruning mutates the shared set,
            // so additions must already be saved.
            Map<Integer, DatiBinario> mdb = interfacciaOrario.mapDatiBinari.get(idLoc);
            if (mdb != null) {
                for (int idB : mdb.keySet()) {
                    interfacciaOrario.binariModificati.remove(idB);
                }
            }
        }
        // Each id left after pruning is deleted.
        for (int idB : interfacciaOrario.binariModificati) {
            con.eliminaBinarioStazione(idB);
        }
        //salvataggio marciapiedi eliminati
        for (int idLoc : interfacciaOrario.localitaModificate) {
            // Platforms are pruned the same way as tracks, so only deleted platform ids remain in
            // marciapiediModificati.
            Map<Integer, DatiMarciapiede> mdm = interfacciaOrario.mapMarciapiedi.get(idLoc);
            if (mdm != null) {
                for (int idM : mdm.keySet()) {
                    interfacciaOrario.marciapiediModificati.remove(idM);
                }
            }
        }
        for (int idM : interfacciaOrario.marciapiediModificati) {
            con.eliminaMarciapiede(idM);
        }
        //salvataggio archi eliminati
        for (int idArco : interfacciaOrario.archiModificati) {
            // A tracked arc id that is missing from mapArchi is deleted.
            if (!interfacciaOrario.mapArchi.containsKey(idArco)) {
                con.eliminaArco(idArco);
            }
        }
        //salvataggio linee eliminate
        for (int idLinea : interfacciaOrario.linee.getListaDaEliminare()) {
            // Lines come from linee's own deletion list rather than from a modified-id set.
            con.eliminaLinea(idLinea);
        }
        //salvataggio localita' eliminate
        for (int idLoc : interfacciaOrario.localitaModificate) {
            // Localities are deleted after tracks, platforms, arcs and lines.
            if (!interfacciaOrario.mapLocalita.containsKey(idLoc)) {
                con.eliminaLocalita(idLoc);
            }
        }
        // All tracking state is reset, and linee ends its save through salvataggioTerminato.
        interfacciaOrario.binariModificati.clear();
        interfacciaOrario.marciapiediModificati.clear();
        interfacciaOrario.archiModificati.clear();
        interfacciaOrario.linee.salvataggioTerminato();

        interfacciaOrario.localitaModificate.clear();
        interfacciaOrario.corridoiModificati.clear();
        interfacciaOrario.matriciStazioneModificate = false;
        // A full save calls aggiornaDataInfrastruttura twice, once at the end of each save step.
        con.aggiornaDataInfrastruttura();
    }

    /**
     * Inizia una nuova transazione di lettura sulla connessione solo se non ce
     * n'e' gia' una attiva.
     *
     * @return il numero di versione della transazione di lettura
     */
    public int iniziaTransazioneLetturaOrario() {
        // Example: the counter going 0→1 opens a connector transaction and stores its version; a
        // nested call going 1→2 returns the stored version without opening another.
        transazioneLetturaOrarioIniziate++;
        if (transazioneLetturaOrarioIniziate <= 1) {
            numeroVersione = con.iniziaTransazioneLetturaOrario();
        }
        return numeroVersione;
    }

    public void commitLetturaOrario(int numeroVersione) {
        // il commit effettivo avviene solo alla chiusura dell'ultima transazione aperta
        transazioneLetturaOrarioIniziate = transazioneLetturaOrarioIniziate > 0 ? transazioneLetturaOrarioIniziate - 1 : 0;
        if (transazioneLetturaOrarioIniziate <= 0) {
            con.commitLetturaOrario(numeroVersione);
        }
    }

    public void rollbackLettura() {
        // Discards all nesting levels at once: the counter is forced to zero, so the next begin
        // opens a fresh transaction, while numeroVersione keeps its old value until then.
        con.rollbackLettura();
        transazioneLetturaOrarioIniziate = 0;
    }
}
