/*
 * Loads the timetable from the database into the shared public state of an InterfacciaOrarioImpl
 * and writes edited parts back as a new timetable version. A full load first resets the
 * dirty-tracking sets. It then reads every map inside a read transaction opened through the
 * infrastructure persistence object, repairs stored placement data that no longer fits, and
 * invalidates the caches. A save validates the pending edits and picks the dirty sets that belong
 * to the calling thread. It then writes either timetable and infrastructure together or
 * infrastructure alone; on success it stamps version numbers and empties the dirty sets. The
 * history loaders read one train or family as it was at a given version.
 */
package com.cymelia.motoreOrario.persistenzaOrario;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.DBConnector;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.NumeriTrenoHelperImpl;
import com.cymelia.motoreOrario.persistenzaInfrastruttura.PersistenzaInfrastrutturaDB;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.versioni.StoricoFamiglia;
import com.cymelia.motoreOrario.versioni.StoricoTreno;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;

public class PersistenzaOrarioDB implements PersistenzaOrario {

    //<editor-fold defaultstate="collapsed" desc="attributi">
    private InterfacciaOrarioImpl interfacciaOrario;
    /**
     * Database access object; every timetable read and write in this class goes through it,
     * including opening, committing and rolling back write transactions.
     */
    private DBConnector con;
    /**
     * Opens and closes the read transactions used by the loaders, and writes infrastructure
     * additions and deletions as part of a timetable save.
     */
    private PersistenzaInfrastrutturaDB persistenzaInfrastrutturaDB;
    //</editor-fold>

    public PersistenzaOrarioDB(InterfacciaOrarioImpl interfacciaOrario, DBConnector con, PersistenzaInfrastrutturaDB persistenzaInfrastrutturaDB) {
        // Only the references are stored, so this object reads and mutates the same
        // InterfacciaOrarioImpl state the caller holds.
        this.interfacciaOrario = interfacciaOrario;
        this.con = con;
        this.persistenzaInfrastrutturaDB = persistenzaInfrastrutturaDB;
    }

    /**
     * Replaces the whole in-memory timetable with the stored one. The order of reads matters
     * because later reads take earlier results as arguments: rolling stock before trains, families
     * before family trains, single trains before their routes and periodicities, and all trains
     * before the connections and maneuvers that refer to them. Cache invalidation and the reset of
     * inCaricamento happen on both the success and the SQL-failure path, so after a failed read
     * the caches are rebuilt from whatever maps were already assigned.
     */
    @Override
    public void caricaDatiOrario() {
        // Marks the interface as loading until the last line of this method.
        interfacciaOrario.inCaricamento = true;
        // Empties the pending action queue before the maps that queued actions might refer to are
        // replaced.
        interfacciaOrario.azioniManager.svuotaCoda();
        // A negative version number skips every read below; the existing maps stay as they are,
        // but the transaction is still closed through commitLetturaOrario with that same negative
        // number.
        int numeroVersione = persistenzaInfrastrutturaDB.iniziaTransazioneLetturaOrario();
        // Pending deletions and modification markers describe the in-memory data that is about to
        // be discarded, so they are cleared before reading, including the per-thread sets and
        // remote-edit markers.
        interfacciaOrario.treniDaEliminare.clear();
        interfacciaOrario.famiglieDaEliminare.clear();
        interfacciaOrario.treniModificati.clear();
        interfacciaOrario.percorsiTreniModificati.clear();
        interfacciaOrario.famiglieModificate.clear();
        interfacciaOrario.percorsiFamiglieModificate.clear();
        interfacciaOrario.periodicitaModificate.clear();
        interfacciaOrario.collezioniModificate.clear();
        interfacciaOrario.corrispondenzeModificate.clear();
        interfacciaOrario.treniModificatiAltroThread.clear();
        interfacciaOrario.percorsiTreniModificatiAltroThread.clear();
        interfacciaOrario.famiglieModificateAltroThread.clear();
        interfacciaOrario.percorsiFamiglieModificateAltroThread.clear();
        interfacciaOrario.treniInModificaRemota.clear();
        interfacciaOrario.famiglieInModificaRemota.clear();
        interfacciaOrario.permessiStazioneModificati.clear();

        if (numeroVersione >= 0) {
            try {
                //lettura
                interfacciaOrario.setRotabili = con.leggiRotabili(interfacciaOrario.getDatiComuni().getPartiComposizione());
                interfacciaOrario.mapCollezioni = con.leggiCollezioni();
                interfacciaOrario.mapGruppiCollezioni = con.leggiGruppiCollezioni();
                interfacciaOrario.listaDatiTDSMinimi = con.leggiTDSMinimo(interfacciaOrario.getDatiComuni().getCategorieTreni(), interfacciaOrario.getDatiComuni().getStationLoadFactor());
                interfacciaOrario.mapVersioni = con.leggiVersioniOrario();

                // Single trains are kept in their own map because the route and periodicity
                // readers below must see only single trains, not family trains.
                HashMap<IDTreno, DatiTrenoSingolo> mapTreniSingoli = con.leggiDatiTreniSingoli(interfacciaOrario.getDatiComuni().getComposizioni(), interfacciaOrario.getRotabili(), interfacciaOrario.getDatiComuni().getRanghi());
                // A copy, so that adding family trains below does not also add them to
                // mapTreniSingoli.
                interfacciaOrario.mapTreni = new HashMap<>(mapTreniSingoli);

                // Families must be in place before their trains are read, since
                // leggiDatiTreniFamiglia takes mapFamiglie as input.
                interfacciaOrario.mapFamiglie = con.leggiDatiFamiglie(interfacciaOrario);
                HashMap<IDTreno, DatiTrenoFamiglia> mapTreniFamiglia = con.leggiDatiTreniFamiglia(interfacciaOrario.mapFamiglie, interfacciaOrario.getDatiComuni().getComposizioni(), interfacciaOrario.getRotabili(), interfacciaOrario.getDatiComuni().getRanghi());
                interfacciaOrario.mapTreni.putAll(mapTreniFamiglia);

                HashMap<IDTreno, LinkedList< DatiPercorsoLocalita>> percorsoTreni = con.leggiPercorsoTreni(mapTreniSingoli);
                // Attaches each route to its train object; every key returned by
                // leggiPercorsoTreni is expected to be a key of mapTreniSingoli, since a missing
                // one would make dts null.
                for (Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> eIDTP : percorsoTreni.entrySet()) {
                    DatiTrenoSingolo dts = mapTreniSingoli.get(eIDTP.getKey());
                    dts.setPercorso(eIDTP.getValue());
                }

                // Family routes are stored on the interface and then normalised one by one;
                // fixLetturaPercorsoFamiglia can mark families as route-modified, so they get
                // rewritten on the next save.
                interfacciaOrario.percorsoFamiglie = con.leggiPercorsoFamiglie(interfacciaOrario.mapFamiglie.keySet());
                for (Entry<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> eIDTP : interfacciaOrario.percorsoFamiglie.entrySet()) {
                    fixLetturaPercorsoFamiglia(eIDTP.getValue());
                }

                // Starts empty because fixLetturaPiazzamentiDiversi fills this map entry by entry
                // from the raw rows in m.
                interfacciaOrario.piazzamentiDiversi = new HashMap<>();
                HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> m = con.leggiPiazzamentiDiversi(mapTreniFamiglia);
                // Runs after the family routes above have been loaded and normalised, because it
                // resolves each stored pass index to a location through the family route.
                fixLetturaPiazzamentiDiversi(m, mapTreniFamiglia);

                interfacciaOrario.mapFestivitaNazionali = con.leggiFestivitaNazionali();
                interfacciaOrario.mapPeriodicitaServizi = con.leggiPeriodicitaServizi(this.interfacciaOrario);
                interfacciaOrario.mapPeriodicitaTreni = con.leggiPeriodicitaTreni(mapTreniSingoli);
                interfacciaOrario.mapPeriodicitaFamiglie = con.leggiPeriodicitaFamiglie(interfacciaOrario.mapFamiglie.keySet());
                // Connections are read against the combined map of single and family trains, and
                // maneuvers are then read for the connection ids and train ids just loaded.
                interfacciaOrario.mapGiriTreni = con.leggiTreniCorrispondenti(interfacciaOrario.mapTreni);
                interfacciaOrario.mapManovre = con.leggiManovre(interfacciaOrario.mapGiriTreni.keySet(), interfacciaOrario.mapTreni.keySet());
                interfacciaOrario.mapPerditempiStazione = con.leggiPerditempiStazione();

                interfacciaOrario.mapOreDiPunta = con.leggiOreDiPunta(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate());
                // Pending peak-hour changes start empty; a save sends these two maps as the set of
                // additions and removals.
                interfacciaOrario.mapOreDiPuntaRimosse = new HashMap<>();
                interfacciaOrario.mapOreDiPuntaAggiunte = new HashMap<>();

                interfacciaOrario.mapPermessiStazione = con.leggiPermessiStazione();

                // The read transaction is committed only after every map above was read.
                persistenzaInfrastrutturaDB.commitLetturaOrario(numeroVersione);
            } catch (SQLException ex) {
                persistenzaInfrastrutturaDB.rollbackLettura();
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        } else {
            persistenzaInfrastrutturaDB.commitLetturaOrario(numeroVersione);
        }
        // Rebuilds the derived caches from the maps just read; this runs whether the reads
        // succeeded, failed or were skipped.
        interfacciaOrario.cache.invalidaCachePercorsiEPeriodicita(null, null);
        // Day offsets of connected passes are recomputed from the freshly attached routes before
        // the number cache is rebuilt.
        fixOffsetGiriTreni(interfacciaOrario.mapGiriTreni);
        // Rebuilding the train-number cache throws NumeroTrenoDuplicatoException when two trains
        // share a number; that case ends the JVM with exit status 0 after printing a message.
        try {
            interfacciaOrario.cache.invalidaCacheNumeriTreno(null, null);
        } catch (NumeroTrenoDuplicatoException ex) {
            System.out.println("Errore irreversibile: scenario contenente numero treno duplicato");
            System.exit(0);
        }
        interfacciaOrario.cache.invalidaCacheRotabili();
        interfacciaOrario.cache.invalidaCacheNomiFamiglia(null);
        interfacciaOrario.cache.invalidaCachePercorsoFamiglia(null);

        // Loading is complete; inCaricamento is reset here and nowhere else in this method.
        interfacciaOrario.inCaricamento = false;
    }

    /**
     * Reloads only placement data: the tracks of single-train passes, the family routes and the
     * differing placements of family trains. It clears only the four train and family dirty sets.
     * On an SQL error it rolls back and throws IllegalArgumentException, so the cache invalidation
     * and the reset of inCaricamento after the try block do not run.
     */
    @Override
    public void caricaPiazzamenti() {
        interfacciaOrario.inCaricamento = true;
        interfacciaOrario.azioniManager.svuotaCoda();
        int numeroVersione = persistenzaInfrastrutturaDB.iniziaTransazioneLetturaOrario();
        interfacciaOrario.treniModificati.clear();
        interfacciaOrario.percorsiTreniModificati.clear();
        interfacciaOrario.famiglieModificate.clear();
        interfacciaOrario.percorsiFamiglieModificate.clear();
        try {
            // The keys of all trains are passed, single and family alike; only the trains that
            // have placements come back in the result.
            Map<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> mapPiazzamenti = con.leggiPiazzamentiTreniSingoli(interfacciaOrario.mapTreni.keySet());
            for (Entry<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> entry : mapPiazzamenti.entrySet()) {
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.treni.getPercorso(entry.getKey());
                for (Entry<Integer, DatiPercorsoPiazzamento> passaggioPiazzamento : entry.getValue().entrySet()) {
                    // Stored pass numbers are 1-based while the route list is 0-based; a key of 3
                    // sets the track of the third entry of the route. Every key must lie between 1
                    // and the route length.
                    percorso.get(passaggioPiazzamento.getKey() - 1).idBinarioPiazzamento = passaggioPiazzamento.getValue().idBinario;
                }
            }

            // The family routes are replaced, but unlike caricaDatiOrario they are not passed
            // through fixLetturaPercorsoFamiglia here.
            interfacciaOrario.percorsoFamiglie = con.leggiPercorsoFamiglie(interfacciaOrario.mapFamiglie.keySet());

            interfacciaOrario.piazzamentiDiversi = new HashMap<>();
            // Receives the full train map; fixLetturaPiazzamentiDiversi casts the train of every
            // returned key to DatiTrenoFamiglia, so only family-train entries are expected back.
            HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> m = con.leggiPiazzamentiDiversi(interfacciaOrario.mapTreni);
            fixLetturaPiazzamentiDiversi(m, interfacciaOrario.mapTreni);

            // Committed only after all three reads succeed.
            persistenzaInfrastrutturaDB.commitLetturaOrario(numeroVersione);
        } catch (SQLException sqle) {
            persistenzaInfrastrutturaDB.rollbackLettura();
            sqle.printStackTrace();
            throw new IllegalArgumentException("Exception reloading path data");
        }
        interfacciaOrario.cache.invalidaCachePercorsiEPeriodicita(null, null);
        interfacciaOrario.cache.invalidaCachePercorsoFamiglia(null);

        interfacciaOrario.inCaricamento = false;
    }

    /**
     * Normalises the placement type of each pass in a family route. A pass at a location whose
     * type is a stop (isFermata) or isOther, and whose two placements are not both already
     * default, has both set to DEFAULT. Its family is then added to percorsiFamiglieModificate so
     * the corrected route is written on the next save. For example, a stop with default1 true and
     * default2 false is not skipped, because the first clause is false and the second clause is
     * also false for a stop. Passes at any other location type are left untouched.
     */
    private void fixLetturaPercorsoFamiglia(LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
        for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            // Every location id in the route must be present in mapLocalita, otherwise getTipo is
            // called on null.
            IDatiTipoDiLocalita tipo = interfacciaOrario.mapLocalita.get(dfpl.idLocalita).getTipo();
            if (((dfpl.isPiazzamentoDefault1() && dfpl.isPiazzamentoDefault2())) || (!tipo.isFermata() && !tipo.isOther())) {
                continue;
            }
            // Both sides are reset together, even when one of them was already default.
            dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
            dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
            interfacciaOrario.percorsiFamiglieModificate.add(dfpl.idFamiglia);
        }
    }

    /**
     * Filters the stored differing placements of family trains into
     * interfacciaOrario.piazzamentiDiversi, keyed by train and then by 1-based family pass. A
     * placement is kept when its pass lies within the train's range
     * daPassaggioFamiglia..aPassaggioFamiglia and the track belongs to the station at that pass.
     * Otherwise the index is treated as a train-relative pass and converted with
     * getPassaggioFamigliaDaPassaggioTreno. Example: a train covering family passes 5..9 with a
     * stored index of 2 fails the first test; if conversion yields 6 and the track exists at that
     * station, the placement is stored under 6. If the converted index also fails, the placement
     * is dropped and the family is marked for rewrite.
     */
    private void fixLetturaPiazzamentiDiversi(Map<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> m, HashMap<IDTreno, ? extends DatiTreno> mapTreniFamiglia) {
        for (Entry<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> eiidpp : m.entrySet()) {
            IDTreno idT = eiidpp.getKey();
            // Every key of m must map to a family train in the given map; a single train there
            // would fail this cast.
            DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) mapTreniFamiglia.get(idT);
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idT.getIDFamiglia());
            for (DatiPercorsoPiazzamento dpp : eiidpp.getValue().values()) {
                // The per-train map is created lazily inside the loop, so a train that has at
                // least one stored placement gets an entry even if all its placements are later
                // dropped.
                Map<Integer, DatiPercorsoPiazzamento> dat = interfacciaOrario.piazzamentiDiversi.get(idT);
                if (dat == null) {
                    dat = new HashMap<>();
                    interfacciaOrario.piazzamentiDiversi.put(idT, dat);
                }
                // passaggioFamiglia is 1-based, hence the subtraction when indexing the family
                // route.
                int idLocalita = percorsoFamiglia.get(dpp.passaggioFamiglia - 1).idLocalita;
                if (dpp.passaggioFamiglia <= dtf.aPassaggioFamiglia && dpp.passaggioFamiglia >= dtf.daPassaggioFamiglia && interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).containsKey(dpp.idBinario)) {
                    dat.put(dpp.passaggioFamiglia, dpp);
                } else {
                    // Kept only for the log message below, because dpp.passaggioFamiglia is
                    // overwritten by the conversion on the next line.
                    int oldIndex = dpp.passaggioFamiglia;
                    dpp.passaggioFamiglia = interfacciaOrario.treni.getPassaggioFamigliaDaPassaggioTreno(idT, dpp.passaggioFamiglia);
                    // The converted index must itself be a valid 1-based position in the family
                    // route, otherwise get throws.
                    idLocalita = percorsoFamiglia.get(dpp.passaggioFamiglia - 1).idLocalita;
                    if (dpp.passaggioFamiglia <= dtf.aPassaggioFamiglia && dpp.passaggioFamiglia >= dtf.daPassaggioFamiglia && interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).containsKey(dpp.idBinario)) {
                        System.out.println("Train custom pass index " + oldIndex + " has been corrected to " + dpp.passaggioFamiglia);
                        dat.put(dpp.passaggioFamiglia, dpp);
                    } else {
                        System.out.println("Train custom pass index " + oldIndex + " has been removed");
                        // Marking both the family and its route makes the next save call
                        // scriviTreniFamiglia for this family, which rewrites the placements
                        // without the dropped one.
                        interfacciaOrario.famiglieModificate.add(idT.getIDFamiglia());
                        interfacciaOrario.percorsiFamiglieModificate.add(idT.getIDFamiglia());
                    }
                }
                // The location used here is the last one computed above, which is the converted
                // location whenever the first test failed.
                IDatiTipoDiLocalita tipo = interfacciaOrario.mapLocalita.get(idLocalita).getTipo();
                // A placement just stored at a stop or isOther location is removed again, and the
                // family is marked for rewrite; this matches fixLetturaPercorsoFamiglia, which
                // forces default placement at those location types.
                if (dat.containsKey(dpp.passaggioFamiglia) && (tipo.isFermata() || tipo.isOther())) {
                    dat.remove(dpp.passaggioFamiglia);
                    interfacciaOrario.famiglieModificate.add(idT.getIDFamiglia());
                    interfacciaOrario.percorsiFamiglieModificate.add(idT.getIDFamiglia());
                }
            }
        }
    }

    /**
     * Delegates straight to the connector; no transaction is opened here.
     */
    @Override
    public LinkedList<Integer> leggiVersioniTreno(IDTreno idTreno) {
        return con.leggiVersioniTreno(idTreno);
    }

    /**
     * Delegates straight to the connector, like leggiVersioniTreno.
     */
    @Override
    public LinkedList<Integer> leggiVersioniFamiglia(int idFamiglia) {
        return con.leggiVersioniFamiglia(idFamiglia);
    }

    /**
     * Aligns the day offsets of the passes in each connection entry. The earliest arrival time
     * among the arriving passes is the reference, and every arriving and departing pass whose time
     * plus offsetGiornata times 86400 is below it gets its offset increased one day at a time.
     * Example: arrivals at 79200 and 82800 and a departure at 3600 with offset 0; the minimum is
     * 79200, so the departure offset becomes 1, because 3600 plus 86400 is 90000. Offsets are only
     * ever increased, never reduced.
     */
    void fixOffsetGiriTreni(Map<Integer, DatiTrenoCorrispondente> mapGiriTreni) {
        for (DatiTrenoCorrispondente dtc : mapGiriTreni.values()) {
            // Entries with no arriving trains have no reference time and are left as they are.
            if (dtc.idTreniInArrivo.isEmpty()) {
                continue;
            }
            // Integer.MAX_VALUE is a sentinel; if it survives the loop, none of the arriving
            // passes has an arrival time, and the entry is skipped.
            int minOraArrivo = Integer.MAX_VALUE;
            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                // Pass numbers are 1-based; the train's route must contain that pass.
                DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1);
                if (dpl.oraArrivo != null) {
                    minOraArrivo = Math.min(minOraArrivo, dpl.oraArrivo);
                }
            }
            if (minOraArrivo == Integer.MAX_VALUE) {
                continue;
            }
            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1);
                if (dpl.oraArrivo != null) {
                    // Each arrival time is already at least the minimum, so for arrivals this loop
                    // only moves offsets that start out negative.
                    while (dpl.oraArrivo + tpc.offsetGiornata * 86400 < minOraArrivo) {
                        tpc.offsetGiornata++;
                    }
                }
            }
            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
                DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1);
                if (dpl.oraPartenza != null) {
                    // Departures are compared with the earliest arrival, not with their own
                    // train's arrival, so a departure earlier in the day than that arrival is
                    // moved to the next day.
                    while (dpl.oraPartenza + tpc.offsetGiornata * 86400 < minOraArrivo) {
                        tpc.offsetGiornata++;
                    }
                }
            }
        }
    }

    /**
     * Saves pending timetable and infrastructure edits. Returns true when the save was refused or
     * failed, usually after showing a warning dialog, and false when it completed or there was
     * nothing to save. It picks the dirty sets for the calling thread: copies of the shared sets
     * on the constructor thread, and the per-thread sets on any other thread. It then checks that
     * no route being saved has fewer than two entries before delegating to one of the two writers.
     */
    @Override
    public boolean salvaOrario() {
        // Once a failed commit or an exception has set erroreSalvataggio, every later call stops
        // here with a warning; nothing in this class resets the flag.
        if (interfacciaOrario.erroreSalvataggio) {
            TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", JOptionPane.WARNING_MESSAGE);
            return true;
        }
        Thread ct = Thread.currentThread();
        // Nothing is dirty, but listeners are still notified with empty sets; the constructor
        // thread uses orarioModificato and other threads use orarioModificatoPriv.
        if (!interfacciaOrario.isOrarioModificato() && !interfacciaOrario.isInfrastrutturaModificata()) {
            if (ct.equals(interfacciaOrario.threadCostruttore)) {
                interfacciaOrario.orarioModificato(new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>());
            } else {
                interfacciaOrario.orarioModificatoPriv(new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>());
            }
            return false;
        }
        // Only on the constructor thread: if any thread that still holds its own pending train or
        // family set is alive, the save is refused so it does not run alongside that thread's
        // edits.
        if (Thread.currentThread().equals(interfacciaOrario.threadCostruttore)) {
            boolean threadImportazioneInCorso = false;
            for (Thread t : interfacciaOrario.treniModificatiAltroThread.keySet()) {
                threadImportazioneInCorso |= t.isAlive();
            }
            for (Thread t : interfacciaOrario.famiglieModificateAltroThread.keySet()) {
                threadImportazioneInCorso |= t.isAlive();
            }
            if (threadImportazioneInCorso) {
                TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioContemporaneo"), "", JOptionPane.WARNING_MESSAGE);
                return true;
            }

        }

        //toglie i treni e le famiglie da eliminare dai modificati
        interfacciaOrario.treniModificati.removeAll(interfacciaOrario.treniDaEliminare);
        interfacciaOrario.percorsiTreniModificati.removeAll(interfacciaOrario.treniDaEliminare);
        interfacciaOrario.famiglieModificate.removeAll(interfacciaOrario.famiglieDaEliminare);
        interfacciaOrario.percorsiFamiglieModificate.removeAll(interfacciaOrario.famiglieDaEliminare);

        Set<IDTreno> treniModificatiCorrenti;
        Set<IDTreno> percorsiTreniModificatiCorrenti;
        Set<Integer> famiglieModificateCorrenti;
        Set<Integer> percorsiFamiglieModificateCorrenti;

        // The constructor thread works on copies, so the removal after a successful save takes out
        // exactly the ids that were written; other threads use their own sets directly, and
        // getOrDefault gives a new empty set, not stored in the map, when the thread has none.
        if (ct.equals(interfacciaOrario.threadCostruttore)) {
            treniModificatiCorrenti = new HashSet<>(interfacciaOrario.treniModificati);
            percorsiTreniModificatiCorrenti = new HashSet<>(interfacciaOrario.percorsiTreniModificati);
            famiglieModificateCorrenti = new HashSet<>(interfacciaOrario.famiglieModificate);
            percorsiFamiglieModificateCorrenti = new HashSet<>(interfacciaOrario.percorsiFamiglieModificate);
        } else {
            treniModificatiCorrenti = interfacciaOrario.treniModificatiAltroThread.getOrDefault(ct, new HashSet<>());
            percorsiTreniModificatiCorrenti = interfacciaOrario.percorsiTreniModificatiAltroThread.getOrDefault(ct, new HashSet<>());
            famiglieModificateCorrenti = interfacciaOrario.famiglieModificateAltroThread.getOrDefault(ct, new HashSet<>());
            percorsiFamiglieModificateCorrenti = interfacciaOrario.percorsiFamiglieModificateAltroThread.getOrDefault(ct, new HashSet<>());
        }

        // Repeated on the chosen sets because the per-thread sets were not touched by the removal
        // above; on the constructor thread the copies already lack these ids.
        treniModificatiCorrenti.removeAll(interfacciaOrario.treniDaEliminare);
        percorsiTreniModificatiCorrenti.removeAll(interfacciaOrario.treniDaEliminare);
        famiglieModificateCorrenti.removeAll(interfacciaOrario.famiglieDaEliminare);
        percorsiFamiglieModificateCorrenti.removeAll(interfacciaOrario.famiglieDaEliminare);

        //controllo percorsi vuoti
        for (IDTreno idT : percorsiTreniModificatiCorrenti) {
            if (idT.isTrenoSingolo()) {
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.mapTreni.get(idT).getPercorsoTreno();
                if (percorso.size() < 2) {
                    TrenoOptionPane.showMessageDialog(null, MessageFormat.format(interfacciaOrario.testi.getString("InterfacciaOrario.salvataggioTrenoVuoto"), idT.getIDTreno()), "", JOptionPane.WARNING_MESSAGE);
                    return true;
                }
            }
        }
        // Every family in this set must have an entry in percorsoFamiglie; a route with fewer than
        // two entries aborts the save.
        for (Integer idF : percorsiFamiglieModificateCorrenti) {
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.percorsoFamiglie.get(idF);
            if (percorso.size() < 2) {
                TrenoOptionPane.showMessageDialog(null, interfacciaOrario.testi.getString("InterfacciaOrario.salvataggioFamigliaVuota"), "", JOptionPane.WARNING_MESSAGE);
                return true;
            }
        }
        // Having passed the early return above, at least one of the two flags is set, so when the
        // timetable is unchanged only the infrastructure needs writing.
        if (interfacciaOrario.isOrarioModificato()) {
            return salvaInfrastrutturaEOrario(treniModificatiCorrenti, percorsiTreniModificatiCorrenti, famiglieModificateCorrenti, percorsiFamiglieModificateCorrenti);
        } else {
            return salvaSoloInfrastruttura();
        }
    }

    /**
     * Writes the timetable inside one write transaction whose new version number is passed to
     * every write call. When the timetable is not editable, only existing single trains and
     * families and a few auxiliary tables are modified. When it is editable, additions,
     * modifications and deletions are all written. The four sets ending in 2 collect what was
     * actually written; after the commit they drive the version stamping and the listener
     * notification. Returns true on failure.
     */
    private boolean salvaInfrastrutturaEOrario(Set<IDTreno> treniModificatiCorrenti, Set<IDTreno> percorsiTreniModificatiCorrenti, Set<Integer> famiglieModificateCorrenti, Set<Integer> percorsiFamiglieModificateCorrenti) {

        //ottiene il numero versione
        interfacciaOrario.azioniManager.svuotaCoda();
        DatiVersioneOrario dvo = con.iniziaTransazioneScritturaOrario(interfacciaOrario.autore);
        // A non-positive version id is reported as a concurrent save of the timetable, and the
        // write transaction is rolled back.
        if (dvo.idVersione <= 0) {
            TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.salvataggioContemporaneoOrario"), "", JOptionPane.WARNING_MESSAGE);
            con.rollbackScrittura();
            return true;
        }
        Set<IDTreno> treniModificati2 = new HashSet<>();
        Set<Integer> famiglieModificate2 = new HashSet<>();
        Set<IDTreno> percorsiTreniModificati2 = new HashSet<>();
        Set<Integer> percorsiFamiglieModificate2 = new HashSet<>();

        try {

            // Non-editable timetable: no deletions of trains, families or periodicities and no new
            // trains or families are written in this branch.
            if (!interfacciaOrario.isEditabile()) { //orario non editabile: salvataggio differenziato

                //infrastruttura
                if (interfacciaOrario.isInfrastrutturaModificata()) {
                    // Infrastructure additions are written first, before any timetable row.
                    persistenzaInfrastrutturaDB.salvaAggiunteInfrastruttura();
                }
                //treni
                for (IDTreno idTreno : treniModificatiCorrenti) {
                    DatiTreno dt = interfacciaOrario.mapTreni.get(idTreno);
                    // Trains no longer in mapTreni and family trains are skipped; family trains
                    // are written through their family.
                    if (dt == null || !idTreno.isTrenoSingolo()) {
                        continue;
                    }
                    DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
                    // A new train cannot be saved in this mode: the whole transaction is rolled
                    // back and true is returned, without a dialog and without setting
                    // erroreSalvataggio.
                    if (idTreno.isNuovo()) {
                        con.rollbackScrittura();
                        return true;
                    }
                    con.modificaDatiTrenoSingolo(idTreno, dvo.idVersione, dts);
                    treniModificati2.add(idTreno);
                }
                //famiglie
                for (Integer idFamiglia : famiglieModificateCorrenti) {
                    // Every id in this set must be present in mapFamiglie, since dft is not
                    // checked for null before isNuovo is called.
                    DatiFamigliaTreni dft = interfacciaOrario.mapFamiglie.get(idFamiglia);
                    if (dft.isNuovo()) {
                        con.rollbackScrittura();
                        return true;
                    }
                    con.modificaFamigliaTreni(dft, dvo.idVersione);
                    famiglieModificate2.add(idFamiglia);
                }
                //collezioni
                HashSet<Integer> collezioniDaEliminare = new HashSet<>();
                for (int idCollezione : interfacciaOrario.collezioniModificate) {
                    if (interfacciaOrario.mapCollezioni.containsKey(idCollezione)) {
                        DatiCollezione dc = interfacciaOrario.mapCollezioni.get(idCollezione);
                        if (dc.isNuovo()) {
                            con.aggiungiCollezione(dc, dvo.idVersione);
                        } else {
                            con.modificaCollezione(dc, dvo.idVersione);
                        }
                    } else {
                        collezioniDaEliminare.add(idCollezione);
                    }
                }
                for (int idCollezione : collezioniDaEliminare) {
                    con.eliminaCollezione(idCollezione, dvo.idVersione);
                }
                //gruppi di collezioni
                HashSet<Integer> gruppiCollezioniDaEliminare = new HashSet<>();
                for (int idGruppoCollezioni : interfacciaOrario.gruppiCollezioniModificati) {
                    if (interfacciaOrario.mapGruppiCollezioni.containsKey(idGruppoCollezioni)) {
                        DatiGruppoCollezioni dgc = interfacciaOrario.mapGruppiCollezioni.get(idGruppoCollezioni);
                        if (dgc.isNuovo()) {
                            con.aggiungiGruppoCollezioni(dgc, dvo.idVersione);
                        } else {
                            con.modificaGruppoCollezioni(dgc, dvo.idVersione);
                        }
                    } else {
                        gruppiCollezioniDaEliminare.add(idGruppoCollezioni);
                    }
                }
                for (int idGruppoCollezioni : gruppiCollezioniDaEliminare) {
                    con.eliminaGruppoCollezioni(idGruppoCollezioni, dvo.idVersione);
                }

                //giri treni
                for (int idCorr : interfacciaOrario.corrispondenzeModificate) {
                    DatiTrenoCorrispondente dtc = interfacciaOrario.mapGiriTreni.get(idCorr);
                    if (dtc != null) {
                        if (dtc.isNuovo()) {
                            con.aggiungiTrenoCorrispondente(dtc, dvo.idVersione);
                        } else {
                            con.modificaTrenoCorrispondente(dtc, dvo.idVersione);
                            con.eliminaManovre(idCorr, dvo.idVersione);
                        }
                        HashSet<DatiManovra> setDM = interfacciaOrario.mapManovre.get(idCorr);
                        if (setDM != null) {
                            for (DatiManovra dm : setDM) {
                                con.aggiungiManovra(dm, dvo.idVersione);
                            }
                        }

                        //piazzamenti diversi
                        if (!interfacciaOrario.isEditabile()) {
                            // Writes the placement of each arriving and departing pass of the
                            // connection; pass numbers are 1-based.
                            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                                con.scriviPiazzamentoDiverso(interfacciaOrario.treni.getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1), dvo.idVersione);
                            }
                            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
                                con.scriviPiazzamentoDiverso(interfacciaOrario.treni.getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1), dvo.idVersione);
                            }
                        }
                    } else {
                        con.eliminaTrenoCorrispondente(idCorr, dvo.idVersione);
                    }
                }
                // ore di punta
                if (interfacciaOrario.oreDiPuntaModificate) {
                    con.salvaOreDiPunta(interfacciaOrario.mapOreDiPuntaAggiunte, interfacciaOrario.mapOreDiPuntaRimosse);
                }
                interfacciaOrario.oreDiPuntaModificate = false;

                //TDS minimi
                if (interfacciaOrario.tdsMinimiModificati) {
                    con.aggiungiTDSMinimi(interfacciaOrario.listaDatiTDSMinimi, dvo.idVersione);
                }
            } else { //orario editabile
                //infrastruttura
                if (interfacciaOrario.isInfrastrutturaModificata()) {
                    persistenzaInfrastrutturaDB.salvaAggiunteInfrastruttura();
                }

                //elimina giri treni
                for (int idCorr : interfacciaOrario.corrispondenzeModificate) {
                    DatiTrenoCorrispondente dtc = interfacciaOrario.mapGiriTreni.get(idCorr);
                    if (dtc == null) {
                        con.eliminaTrenoCorrispondente(idCorr, dvo.idVersione);
                    }
                }
                //treni
                for (IDTreno idTreno : interfacciaOrario.treniDaEliminare) {
                    con.eliminaTreno(idTreno, dvo.idVersione);
                }
                interfacciaOrario.treniDaEliminare.clear();
                //famiglie
                for (Integer idFamiglia : interfacciaOrario.famiglieDaEliminare) {
                    con.eliminaFamiglia(idFamiglia, dvo.idVersione);
                }
                interfacciaOrario.famiglieDaEliminare.clear();

                // Deletion of periodicities is postponed until after the families are written.
                HashSet<Integer> periodicitaDaEliminare = new HashSet<>();
                //periodicita servizi
                for (Integer idServizio : interfacciaOrario.periodicitaModificate) {
                    if (interfacciaOrario.mapPeriodicitaServizi.containsKey(idServizio)) {
                        DatiPeriodicitaServizio dps = interfacciaOrario.mapPeriodicitaServizi.get(idServizio);
                        if (dps.isNuovo()) {
                            con.aggiungiPeriodicitaServizio(dps, dvo.idVersione);
                        } else {
                            con.modificaPeriodicitaServizio(dps, dvo.idVersione);
                        }
                    } else {
                        periodicitaDaEliminare.add(idServizio);
                    }
                }
                //festività nazionali
                for (int data : interfacciaOrario.festivitaNazionaliModificate) {
                    DatiFestivitaNazionali dfn = interfacciaOrario.mapFestivitaNazionali.get(data);
                    if (dfn == null) {
                        con.eliminaFestivitaNazionale(data, dvo.idVersione);
                    } else {
                        con.aggiungiFestivitaNazionale(dfn, dvo.idVersione);
                    }
                }
                //collezioni
                HashSet<Integer> collezioniDaEliminare = new HashSet<>();
                for (int idCollezione : interfacciaOrario.collezioniModificate) {
                    if (interfacciaOrario.mapCollezioni.containsKey(idCollezione)) {
                        DatiCollezione dc = interfacciaOrario.mapCollezioni.get(idCollezione);
                        if (dc.isNuovo()) {
                            con.aggiungiCollezione(dc, dvo.idVersione);
                        } else {
                            con.modificaCollezione(dc, dvo.idVersione);
                        }
                    } else {
                        collezioniDaEliminare.add(idCollezione);
                    }
                }

                //gruppi di collezioni
                HashSet<Integer> gruppiCollezioniDaEliminare = new HashSet<>();
                for (int idGruppoCollezioni : interfacciaOrario.gruppiCollezioniModificati) {
                    if (interfacciaOrario.mapGruppiCollezioni.containsKey(idGruppoCollezioni)) {
                        DatiGruppoCollezioni dgc = interfacciaOrario.mapGruppiCollezioni.get(idGruppoCollezioni);
                        if (dgc.isNuovo()) {
                            con.aggiungiGruppoCollezioni(dgc, dvo.idVersione);
                        } else {
                            con.modificaGruppoCollezioni(dgc, dvo.idVersione);
                        }
                    } else {
                        gruppiCollezioniDaEliminare.add(idGruppoCollezioni);
                    }
                }
                for (int idGruppoCollezioni : gruppiCollezioniDaEliminare) {
                    con.eliminaGruppoCollezioni(idGruppoCollezioni, dvo.idVersione);
                }

                //TDS minimi
                if (interfacciaOrario.tdsMinimiModificati) {
                    con.aggiungiTDSMinimi(interfacciaOrario.listaDatiTDSMinimi, dvo.idVersione);
                }

                //Rotabili
                HashSet<Integer> tempInt = new HashSet<>(interfacciaOrario.rotabiliModificati);
                for (DatiRotabile dr : interfacciaOrario.setRotabili) {
                    if (interfacciaOrario.rotabiliModificati.contains(dr.getID())) {
                        if (dr.isNuovo()) {
                            con.aggiungiRotabile(dr);
                        } else {
                            con.modificaRotabile(dr);
                        }
                        tempInt.remove(dr.getID());
                    }
                }
                HashSet<Integer> rotabiliDaEliminare = new HashSet<>();
                rotabiliDaEliminare.addAll(tempInt);

                //ore di punta
                if (interfacciaOrario.oreDiPuntaModificate) {
                    con.salvaOreDiPunta(interfacciaOrario.mapOreDiPuntaAggiunte, interfacciaOrario.mapOreDiPuntaRimosse);
                    interfacciaOrario.mapOreDiPuntaAggiunte.clear();
                    interfacciaOrario.mapOreDiPuntaRimosse.clear();
                }

                //treni
                HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> percorsiTreniDaSalvare = new HashMap<>();
                for (IDTreno idTreno : treniModificatiCorrenti) {
                    DatiTreno dt = interfacciaOrario.mapTreni.get(idTreno);
                    // Missing trains and family trains are skipped as in the non-editable branch;
                    // here new trains are inserted.
                    if (dt == null || !idTreno.isTrenoSingolo()) {
                        continue;
                    }
                    DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
                    if (idTreno.isNuovo()) {
                        con.aggiungiTrenoSingolo(idTreno, dvo.idVersione, dts);
                    } else {
                        con.modificaDatiTrenoSingolo(idTreno, dvo.idVersione, dts);
                    }
                    treniModificati2.add(idTreno);

                    //cambi numero
                    for (Iterator<DatiCambioNumero> iDCN = dts.cambiNumero.iterator(); iDCN.hasNext();) {
                        DatiCambioNumero dcn = iDCN.next();
                        if (dcn.numero == null || dcn.numero.isEmpty()) {
                            iDCN.remove();
                            interfacciaOrario.cacheMapNumeriTreno.remove(dcn.numero);
                        } else {
                            dcn.idTreno = idTreno;
                        }
                    }
                    // Each train needs at least one number change. If none remains, a synthetic
                    // one from pass 1 is built from the train id with a leading underscore, and
                    // more underscores are added until it is unique in the number cache. For
                    // example, train 42 gets "_42", or "__42" if "_42" is taken.
                    if (dts.cambiNumero.isEmpty()) { //almeno un cambio numero, anche fittizio
                        DatiCambioNumero dcn = new DatiCambioNumero();
                        dcn.idTreno = idTreno;
                        dcn.daPassaggio = 1;
                        dcn.numero = "_" + idTreno.getIDTreno();
                        while (interfacciaOrario.cacheMapNumeriTreno.containsKey(dcn.numero)) {
                            dcn.numero = "_" + dcn.numero;
                        }
                        interfacciaOrario.cacheMapNumeriTreno.put(dcn.numero, idTreno);
                        dts.cambiNumero.add(dcn);
                    }
                    con.scriviCambiNumero(idTreno, dts.cambiNumero, dvo.idVersione);
                    // The route is written only if it is also in the modified-routes set.
                    if (percorsiTreniModificatiCorrenti.contains(idTreno)) {
                        percorsiTreniDaSalvare.put(idTreno, interfacciaOrario.mapTreni.get(idTreno).getPercorsoTreno());
                        percorsiTreniModificati2.add(idTreno);
                    }

                    //cambi composizione
                    dts.compattaComposizioneTreno();
                    List<DatiCambioComposizioneTreno> ldcc = dts.getComposizioneTreno();
                    con.scriviCambiComposizioneTreno(idTreno, ldcc, dvo.idVersione);

                    //periodicita trenoSingolo
                    LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.mapPeriodicitaTreni.get(idTreno);
                    if (ldpt != null) {
                        con.scriviPeriodicitaTreno(idTreno, ldpt, dvo.idVersione);
                    }

                }
                //scrittura percorsi accumulati
                con.scriviPercorsoTreni(percorsiTreniDaSalvare, dvo.idVersione);

                //famiglie
                for (Integer idFamiglia : famiglieModificateCorrenti) {
                    // A description rejected by isTrainOrGroupNameValid is replaced by the family
                    // id with a leading underscore, with more underscores added until it is not
                    // found in cacheMapNomiFamiglia; the new name is not added to that cache here.
                    DatiFamigliaTreni dft = interfacciaOrario.mapFamiglie.get(idFamiglia);
                    if (!NumeriTrenoHelperImpl.isTrainOrGroupNameValid(dft.descrizione)) {
                        dft.descrizione = "_" + dft.getID();
                        while (interfacciaOrario.cacheMapNomiFamiglia.containsKey(dft.descrizione)) {
                            dft.descrizione = "_" + dft.descrizione;
                        }
                    }
                    if (dft.isNuovo()) {
                        con.aggiungiFamigliaTreni(dft, dvo.idVersione);
                    } else {
                        con.modificaFamigliaTreni(dft, dvo.idVersione);
                    }
                    famiglieModificate2.add(idFamiglia);

                    // Every saved family must have an entry in cacheTreniFamiglia, since this set
                    // is iterated below.
                    HashSet<IDTreno> setTreniFamiglia = interfacciaOrario.cacheTreniFamiglia.get(idFamiglia);
                    if (percorsiFamiglieModificateCorrenti.contains(idFamiglia)) {
                        con.scriviPercorsoFamiglia(idFamiglia, interfacciaOrario.percorsoFamiglie.get(idFamiglia), dvo.idVersione);
                        percorsiFamiglieModificate2.add(idFamiglia);
                    }

                    //treni di famiglia
                    TreeMap<Integer, IDTreno> tempA = new TreeMap<>(Comparator.reverseOrder());
                    TreeMap<Integer, IDTreno> tempB = new TreeMap<>(Comparator.reverseOrder());
                    for (IDTreno idT : setTreniFamiglia) {
                        if (idT.isNuovo()) {
                            continue;
                        }
                        if (idT.getProgressivaTrenoFamiglia() == null) {
                            tempB.put(idT.getProgressivaTrenoFamigliaSimmetrico(), idT);
                        } else {
                            tempA.put(idT.getProgressivaTrenoFamiglia(), idT);
                        }
                    }
                    for (Entry<Integer, IDTreno> e : tempA.entrySet()) {
                        scriviTreniFamiglia(e.getValue(), idFamiglia, dvo, percorsiFamiglieModificateCorrenti);
                    }
                    for (Entry<Integer, IDTreno> e : tempB.entrySet()) {
                        scriviTreniFamiglia(e.getValue(), idFamiglia, dvo, percorsiFamiglieModificateCorrenti);
                    }
                    for (IDTreno idT : setTreniFamiglia) {
                        if (idT.isNuovo()) {
                            scriviTreniFamiglia(idT, idFamiglia, dvo, percorsiFamiglieModificateCorrenti);
                        }
                    }

                    //cambi composizione famiglia
                    List<IDatiCambioComposizioneFamiglia> ldccf = dft.getCambiComposizione();
                    // The family composition changes and periodicity are written for every saved
                    // family.
                    con.scriviCambiComposizioneFamiglia(idFamiglia, ldccf, dvo.idVersione);

                    LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.mapPeriodicitaFamiglie.get(idFamiglia);
                    con.scriviPeriodicitaFamiglia(idFamiglia, ldpf, dvo.idVersione);

                    // Station dwell data is written only when the family has an entry.
                    Set<DatiPerditempiStazione> setDPS = interfacciaOrario.mapPerditempiStazione.get(idFamiglia);
                    if (setDPS != null) {
                        con.scriviPerditempiStazione(idFamiglia, setDPS, dvo.idVersione);
                    }
                }

                //periodicita
                for (int idServizio : periodicitaDaEliminare) {
                    con.eliminaPeriodicitaServizio(idServizio, dvo.idVersione);
                }
                for (int idCollezione : collezioniDaEliminare) {
                    con.eliminaCollezione(idCollezione, dvo.idVersione);
                }

                //Rotabili
                for (int idRotabile : rotabiliDaEliminare) {
                    con.eliminaRotabile(idRotabile);
                }

                //giri treni
                for (int idCorr : interfacciaOrario.corrispondenzeModificate) {
                    DatiTrenoCorrispondente dtc = interfacciaOrario.mapGiriTreni.get(idCorr);
                    if (dtc != null) {
                        if (dtc.isNuovo()) {
                            con.aggiungiTrenoCorrispondente(dtc, dvo.idVersione);
                        } else {
                            con.modificaTrenoCorrispondente(dtc, dvo.idVersione);
                            con.eliminaManovre(idCorr, dvo.idVersione);
                        }
                        HashSet<DatiManovra> setDM = interfacciaOrario.mapManovre.get(idCorr);
                        if (setDM != null) {
                            for (DatiManovra dm : setDM) {
                                con.aggiungiManovra(dm, dvo.idVersione);
                            }
                        }
                    }
                }

                //permessi stazione
                Map<Integer, String> mapPermessiModificati = new HashMap<>();
                for (int idLocalita : interfacciaOrario.mapLocalita.keySet()) {
                    if (!interfacciaOrario.mapPermessiStazione.containsKey(idLocalita)) {
                        interfacciaOrario.mapPermessiStazione.put(idLocalita, null);
                    }
                    if (interfacciaOrario.permessiStazioneModificati.contains(idLocalita)) {
                        mapPermessiModificati.put(idLocalita, interfacciaOrario.mapPermessiStazione.get(idLocalita));
                    }
                }
                con.modificaPermessiStazione(mapPermessiModificati);

                //infrastruttura
                if (interfacciaOrario.isInfrastrutturaModificata()) {
                    persistenzaInfrastrutturaDB.salvaEliminazioniInfrastruttura();
                }
            }
            // A true result from commitScritturaOrario means the commit failed: the write is
            // rolled back, a warning is shown and erroreSalvataggio blocks further saves.
            if (con.commitScritturaOrario(dvo.idVersione)) {
                con.rollbackScrittura();
                TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", JOptionPane.WARNING_MESSAGE);
                interfacciaOrario.erroreSalvataggio = true;
                return true;
            }
            //aggiornamento numero versione dei treni e delle famiglie salvate
            for (IDTreno idT : treniModificati2) {
                DatiTreno dt = interfacciaOrario.mapTreni.get(idT);
                if (dt != null) {
                    dt.idVersione = dvo.idVersione;
                }
            }
            for (int idF : famiglieModificate2) {
                DatiFamigliaTreni df = interfacciaOrario.mapFamiglie.get(idF);
                if (df != null) {
                    df.idVersione = dvo.idVersione;
                }
            }
            interfacciaOrario.mapVersioni.put(dvo.idVersione, dvo);

            //notifica al thread di controllo delle modifiche esterne
            interfacciaOrario.controlloModificheThread.notificaOrario();
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            con.rollbackScrittura();
            TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", JOptionPane.WARNING_MESSAGE);
            interfacciaOrario.erroreSalvataggio = true;
            return true;
        }

        //svuota le collezioni dei modificati e notifica le modifiche salvate
        Thread ct = Thread.currentThread();
        if (ct.equals(interfacciaOrario.threadCostruttore)) {
            interfacciaOrario.treniModificati.removeAll(treniModificatiCorrenti);
            interfacciaOrario.percorsiTreniModificati.removeAll(treniModificatiCorrenti);
            interfacciaOrario.famiglieModificate.removeAll(famiglieModificateCorrenti);
            interfacciaOrario.percorsiFamiglieModificate.removeAll(famiglieModificateCorrenti);
            interfacciaOrario.orarioModificato(interfacciaOrario.collezioniModificate, interfacciaOrario.gruppiCollezioniModificati,
                    interfacciaOrario.periodicitaModificate, treniModificati2, famiglieModificate2, interfacciaOrario.rotabiliModificati);
        } else {
            // On other threads, the thread's own sets are removed from the per-thread maps and
            // their ids are also removed from the shared sets; listeners receive the contents of
            // those per-thread sets.
            Set<IDTreno> st = interfacciaOrario.treniModificatiAltroThread.remove(ct);
            interfacciaOrario.percorsiTreniModificatiAltroThread.remove(ct);
            Set<Integer> sf = interfacciaOrario.famiglieModificateAltroThread.remove(ct);
            interfacciaOrario.percorsiFamiglieModificateAltroThread.remove(ct);
            if (st != null) {
                interfacciaOrario.treniModificati.removeAll(st);
                interfacciaOrario.percorsiTreniModificati.removeAll(st);
                interfacciaOrario.famiglieModificate.removeAll(sf);
                interfacciaOrario.percorsiFamiglieModificate.removeAll(sf);
            }
            interfacciaOrario.orarioModificatoPriv(interfacciaOrario.collezioniModificate, interfacciaOrario.gruppiCollezioniModificati,
                    interfacciaOrario.periodicitaModificate, st, sf, interfacciaOrario.rotabiliModificati);
        }
        // The remaining dirty sets and flags are cleared for both kinds of thread, only after a
        // successful save.
        interfacciaOrario.festivitaNazionaliModificate.clear();
        interfacciaOrario.corrispondenzeModificate.clear();
        interfacciaOrario.collezioniModificate.clear();
        interfacciaOrario.gruppiCollezioniModificati.clear();

        interfacciaOrario.tdsMinimiModificati = false;
        interfacciaOrario.perditempiStazioneModificati = false;

        interfacciaOrario.oreDiPuntaModificate = false;

        interfacciaOrario.rotabiliModificati.clear();
        interfacciaOrario.periodicitaModificate.clear();

        interfacciaOrario.permessiStazioneModificati.clear();
        return false;
    }

    /**
     * Writes only infrastructure changes in their own transaction and returns false on success or
     * when nothing changed. Unlike commitScritturaOrario, a true result from
     * commitScritturaInfrastruttura means success. On a failed commit or an exception, the write
     * is rolled back, a warning is shown and erroreSalvataggio is set.
     */
    private boolean salvaSoloInfrastruttura() {
        try {
            interfacciaOrario.azioniManager.svuotaCoda();
            if (!interfacciaOrario.isInfrastrutturaModificata()) {
                return false;
            }

            con.iniziaTransazioneScritturaInfrastruttura();

            // Additions are written before deletions, the same order used by the full save.
            persistenzaInfrastrutturaDB.salvaAggiunteInfrastruttura();
            persistenzaInfrastrutturaDB.salvaEliminazioniInfrastruttura();

            if (!con.commitScritturaInfrastruttura()) {
                return false;
            }
            con.rollbackScrittura();
            TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", JOptionPane.WARNING_MESSAGE);
            interfacciaOrario.erroreSalvataggio = true;
            return true;
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            con.rollbackScrittura();
            TrenoOptionPane.showMessageDialog(interfacciaOrario.trenoBase.trenoMain, interfacciaOrario.testi.getString("InterfacciaOrario.erroreSalvataggioGenerico"), "", JOptionPane.WARNING_MESSAGE);
            interfacciaOrario.erroreSalvataggio = true;
            return true;
        }
    }

    /**
     * Scrive un treno di famiglia sia nella struttura ad-hoc sia nella
     * composizione treno
     *
     * @param idT
     * @param idFamiglia
     * @param dvo
     * @param percorsiFamiglieModificateCorrenti
     * @throws SQLException
     */
    private void scriviTreniFamiglia(IDTreno idT, int idFamiglia, DatiVersioneOrario dvo, Set<Integer> percorsiFamiglieModificateCorrenti) throws SQLException {
        // The train must be a family train present in mapTreni, since the result is cast without a
        // check.
        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) interfacciaOrario.mapTreni.get(idT);
        con.scriviTrenoFamiglia(idT, idFamiglia, dvo.idVersione, dtf);
        // Placements are rewritten only when the family route was modified; a train with no
        // differing placements gets an empty map written.
        if (percorsiFamiglieModificateCorrenti.contains(idFamiglia)) {
            if (interfacciaOrario.piazzamentiDiversi.get(idT) == null) {
                con.scriviPiazzamentiDiversi(idT, new HashMap<>(), dvo.idVersione);
            } else {
                // Only placements within the train's range of family passes are written; for a
                // range of 3..6, stored passes 2 and 4 result in only 4 being written.
                Map<Integer, DatiPercorsoPiazzamento> mapDPP = new HashMap<>();
                for (DatiPercorsoPiazzamento dpp : interfacciaOrario.piazzamentiDiversi.get(idT).values()) {
                    if (dpp.passaggioFamiglia >= dtf.daPassaggioFamiglia && dpp.passaggioFamiglia <= dtf.aPassaggioFamiglia) {
                        mapDPP.put(dpp.passaggioFamiglia, dpp);
                    }
                }
                con.scriviPiazzamentiDiversi(idT, mapDPP, dvo.idVersione);
            }
        }
        //cambi composizione treni di famiglia
        dtf.compattaComposizioneTreno();
        List<IDatiCambioComposizioneTreno> ldcc = dtf.getComposizioneTreno(false);
        con.scriviCambiComposizioneTreno(idT, ldcc, dvo.idVersione);
    }

    /**
     * Writes changes to corridors; when the timetable is editable nothing is written and true is
     * returned. Returns false on success and true after an SQL error. The writes run inside the
     * read transaction of the infrastructure persistence object. Deletions are issued one by one
     * inside the loop, while additions and modifications are sent in two batches after it.
     */
    @Override
    public boolean salvaCorridoi() {
        if (interfacciaOrario.isEditabile()) {
            return true;
        }
        try {
            int numeroVersione = persistenzaInfrastrutturaDB.iniziaTransazioneLetturaOrario();
            HashSet<DatiCorridoio> corridoiDaAggiungere = new HashSet<>();
            HashSet<DatiCorridoio> corridoiDaModificare = new HashSet<>();

            // A corridor id still in mapCorridoi is added or modified according to isNuovo; an id
            // no longer in the map is deleted immediately.
            for (int idCorr : interfacciaOrario.corridoiModificati) {
                if (interfacciaOrario.mapCorridoi.containsKey(idCorr)) {
                    DatiCorridoio dc = interfacciaOrario.mapCorridoi.get(idCorr);
                    if (dc.isNuovo()) {
                        corridoiDaAggiungere.add(dc);
                    } else {
                        corridoiDaModificare.add(dc);
                    }
                } else {
                    con.eliminaCorridoio(idCorr);
                }
            }

            con.aggiungiCorridoi(corridoiDaAggiungere);
            con.modificaCorridoi(corridoiDaModificare);
            persistenzaInfrastrutturaDB.commitLetturaOrario(numeroVersione);
        } catch (SQLException ex) {
            ex.printStackTrace();
            persistenzaInfrastrutturaDB.rollbackLettura();
            return true;
        }
        // After a successful write, the watcher thread is notified and listeners receive the
        // modified set before it is cleared.
        interfacciaOrario.controlloModificheThread.notificaOrario();
        interfacciaOrario.corridoiModificati(interfacciaOrario.corridoiModificati);
        interfacciaOrario.corridoiModificati.clear();
        return false;
    }

    /**
     * Reads one train as it was at the given version, in a read transaction opened on the
     * connector itself rather than through the infrastructure persistence object. Any exception
     * rolls the read back, is logged, and yields null.
     */
    @Override
    public StoricoTreno caricaStoricoTreno(int idTreno, int idVersione) {
        try {
            StoricoTreno st = new StoricoTreno();
            int numeroVersione = con.iniziaTransazioneLetturaOrario();

            // The train data is read first; the route, composition changes and periodicity are
            // then read for the same id and version.
            st.datiTreno = con.leggiDatiTrenoStorico(idTreno, idVersione, interfacciaOrario.getDatiComuni().getComposizioni());

            new IDTreno(st.datiTreno, false);

            st.percorso = con.leggiPercorsoTrenoStorico(idTreno, idVersione);
            st.cambiComposizione = con.leggiCambiComposizioneTrenoStorico(idTreno, idVersione);
            st.periodicita = con.leggiPeriodicitaTrenoStorico(idTreno, idVersione);

            con.commitLetturaOrario(numeroVersione);
            return st;
        } catch (Exception ex) {
            con.rollbackLettura();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Reads one family as it was at the given version: family data first, then its trains, which
     * are read from that family data, then its route, the differing placements of those trains and
     * its periodicity. Only SQLException is caught here; it rolls back the read, is logged and
     * yields null.
     */
    @Override
    public StoricoFamiglia caricaStoricoFamiglia(int idFamiglia, int idVersione) {
        try {
            StoricoFamiglia sf = new StoricoFamiglia();
            int numeroVersione = con.iniziaTransazioneLetturaOrario();

            sf.df = con.leggiDatiFamigliaStorico(idFamiglia, idVersione, interfacciaOrario);
            // The family trains are read from sf.df, and the differing placements below are read
            // from this list, which fixes the order of these reads.
            sf.listaTreniFamiglia = con.leggiDatiTreniFamigliaStorico(sf.df, idVersione);

            sf.percorso = con.leggiPercorsoFamigliaStorico(idFamiglia, idVersione);

            sf.piazzamentiDiversi = con.leggiPiazzamentiDiversiStorico(sf.listaTreniFamiglia, idVersione);
            sf.periodicita = con.leggiPeriodicitaFamiglie(idFamiglia, idVersione);

            con.commitLetturaOrario(numeroVersione);
            return sf;
        } catch (SQLException ex) {
            con.rollbackLettura();
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
