/*
 * Stores, validates and removes the connection records that link arriving and departing train
 * passes at one location, along with the manoeuvres attached to them. Records live in
 * io.mapGiriTreni keyed by id and are looked up through io's per-location and per-train id
 * indexes. Manoeuvres live in io.mapManovre under the same id. Every mutating method checks
 * permissions first, then opens an action group through io.azioniManager unless the caller already
 * has one open. It backs up the record before changing it, marks the id in
 * io.corrispondenzeModificate, and commits only a group it opened itself. The conflict checks roll
 * back any open group before they throw.
 */
package com.cymelia.motoreOrario.manovre;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multiset;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps no state of its own beyond the io reference, so two instances built on the same io see and
 * change the same data.
 */
public class ManovreImpl implements  Manovre
{

    /**
     * Source of every map, cache, permission check, action manager and text lookup used below; all
     * reads and writes go through it.
     */
    private InterfacciaOrarioImpl io;

    public ManovreImpl(InterfacciaOrarioImpl interfacciaOrario) {
        io = interfacciaOrario;
    }

    @Override
    public int contaCorrispondenze() {
        // Counts every stored record, whatever its location or trains.
        return io.mapGiriTreni.size();
    }

    @Override
    public Set<DatiTrenoCorrispondente> getGiroTreniLoc(int idLocalita) {
        // Per-location index of record ids; a location with no entry gets a fresh empty set rather
        // than null.
        HashSet<Integer> setCorrispondenze = io.cacheMapGiriTreniLocalita.get(idLocalita);
        if(setCorrispondenze == null) return new HashSet<>();

        Set<DatiTrenoCorrispondente> ret = new HashSet<DatiTrenoCorrispondente>();
        for(int idCorr : setCorrispondenze) {
            DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorr);
            // Ids still in the index whose record is no longer in mapGiriTreni are skipped, so the
            // result never holds nulls.
            if(dtc != null)
                ret.add(dtc);
        }
        return ret;
    }

    @Override
    public DatiTrenoCorrispondente getGiroTreni(int idCorrispondenza) {
        // Direct lookup by id; returns null when no record has this id.
        return io.mapGiriTreni.get(idCorrispondenza);
    }

    /**
     * Same pattern as the per-location lookup but keyed by train; the returned list is new and is
     * empty when the train has no index entry.
     */
    @Override
    public List<DatiTrenoCorrispondente> getGiroTreni(IDTreno idTreno) {

        List<DatiTrenoCorrispondente> ret = new LinkedList<>();

        HashSet<Integer> hsi = io.cacheMapGiriTreniTreno.get(idTreno);
        if(hsi == null) return ret;
        for(Integer idCorr : hsi) {
            DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorr);
            if(dtc != null) ret.add(dtc);
        }

        return ret;
    }

    @Override
    public DatiTrenoCorrispondente getGiroTreni(IDTreno idTreno, int passaggio) {
        // Returns the record that lists this train at this pass on either side, scanning arrivals
        // before departures within each record. Records are visited in hash-set order, so if
        // several matched, which one is returned would depend on that order. Returns null when
        // nothing matches.
        HashSet<Integer> hsi = io.cacheMapGiriTreniTreno.get(idTreno);
        if(hsi == null || hsi.isEmpty()) return null;
        for(int idCorr : hsi) {
            DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorr);
            if(dtc == null) continue;
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                if(tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == passaggio)
                    return dtc;
            }
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                if(tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == passaggio)
                    return dtc;
            }
        }
        return null;
    }

    @Override
    public DatiTrenoCorrispondente creaGiroTreni() {
        // Only builds the record with a fresh id from io; it enters mapGiriTreni only when passed
        // to setGiroTreni.
        return new DatiTrenoCorrispondente(io.getNuovoIDCorrispondenza(), true);
    }

    @Override
    public void setGiroTreni(DatiTrenoCorrispondente dtc)
            throws PermessiException, ConflittoCorrispondenzeException {
        // Defaults to the throwing mode of the conflict checks.
        setGiroTreni(dtc, true);
    }

    @Override
    public void setGiroTreni(
            DatiTrenoCorrispondente dtc,
            boolean lanciaEccezioneSeTrainPartsNonSonoEquivalenti)
            throws PermessiException, ConflittoCorrispondenzeException {
        // A null record is ignored without error.
        if(dtc == null)
            return;

        // All the argument checks below run before permissions or any write, so these
        // IllegalArgumentExceptions leave the stored data untouched.
        if(dtc.idTreniInArrivo.isEmpty() && dtc.idTreniInPartenza.isEmpty()) {
            throw new IllegalArgumentException("Corrispondenza senza treni?");
        }
        if(!io.mapLocalita.containsKey(dtc.idLocalita)) {
            throw new IllegalArgumentException("Località inesistente");
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            // Passes are 1-based: for a route of 5 stops only passes 1 to 5 are accepted, and 0 or
            // 6 throws.
            if(tp.getPassaggio() <= 0 ||
                    tp.getPassaggio() > io.treni.getPercorso(tp.getIDTreno()).size()) {
                throw new IllegalArgumentException(
                        "Coppia IDTreno-Passaggio (" +
                                tp.getIDTreno().getIDTreno() + ", " + tp.getPassaggio() +
                                ") inesistente");
            }
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(tp.getPassaggio() <= 0 ||
                    tp.getPassaggio() > io.treni.getPercorso(tp.getIDTreno()).size()) {
                throw new IllegalArgumentException(
                        "Coppia IDTreno-Passaggio (" +
                                tp.getIDTreno().getIDTreno() + ", " + tp.getPassaggio() +
                                ") inesistente");
            }
        }

        // When both sides compare equal and hold at most one entry, the record would join a pass
        // to itself. Any stored record with this id is deleted instead of being saved, and
        // eliminaGiroTreni does nothing if the id is not stored.
        if(dtc.idTreniInArrivo.equals(dtc.idTreniInPartenza) &&
                dtc.idTreniInArrivo.size() <= 1) {
            // nel caso banale di un treno in arrivo e partenza dalla stessa località con lo stesso
            // passaggio, non c'è bisogno di creare la connection
            eliminaGiroTreni(dtc.getIDCorrispondenza());
            return;
        }

	/*
	 * Controlli:
	 * - ogni treno deve avere un solo passaggio in cui è implicato
	 * - tutti i treni devono avere la stessa composizione
	 * - per ogni treno in arrivo e partenza servono diritti di scrittura
	 */
        controllaConflittiCorrispondenze(dtc, lanciaEccezioneSeTrainPartsNonSonoEquivalenti);
        // Runs only after the conflict checks have passed or been tolerated. It requires every
        // arrival and departure to carry the same rolling-stock list.
        controllaConflittoRoster(dtc);

        // Location permission is checked first, then each involved train inside the two loops
        // below, all before any write.
        io.permessi.checkPermessoLocalita(dtc.idLocalita);

        // raccolgo località e binari dei treni coinvolti
        Set<Integer> binari = new HashSet<Integer>();
        // Gathers the location and any already assigned track of every pass. The record is
        // accepted only if all passes share one location and at most one distinct track is already
        // set.
        Set<Integer> localita = new HashSet<Integer>();

        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            io.permessi.checkPermessoTreno(tp.getIDTreno());
            DatiPercorsoLocalita dpl =
                    io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio());
            localita.add(dpl.idLocalita);
            if(dpl.idBinarioPiazzamento != null)
                binari.add(dpl.idBinarioPiazzamento);
        }

        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            io.permessi.checkPermessoTreno(tp.getIDTreno());
            DatiPercorsoLocalita dpl =
                    io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio());
            localita.add(dpl.idLocalita);
            if(dpl.idBinarioPiazzamento != null)
                binari.add(dpl.idBinarioPiazzamento);
        }

        if(localita.size() != 1)
            throw new IllegalArgumentException("Localita diverse per i treni");

        Integer idBinario = null;
        // No pass has a track yet, so one is chosen from the station's default-track matrix.
        if(binari.isEmpty()) {

            // assegno il binario con l'algoritmo automatico di assegnazione
            Iterable<TrenoPassaggioCorrispondenza> all =
                    new ImmutableList.Builder<TrenoPassaggioCorrispondenza>()
                            .addAll(dtc.idTreniInArrivo).addAll(dtc.idTreniInPartenza).build();
            // Tries arrivals first, then departures. The first pass for which the matrix returns a
            // non-empty list decides, and that list's first track is taken for every pass.
            for(TrenoPassaggioCorrispondenza tp : all) {
                DatiPercorsoLocalita dpl =
                        io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio());
                DatiPercorsoLocalita dplPrec = null;
                // The previous stop's arc and this stop's arc are passed to the matrix; pass 1 has
                // no previous stop, so null is passed in its place.
                if(tp.getPassaggio() > 1)
                    dplPrec =
                            io.getViste()
                                    .leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio() - 1);
                MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
                if(ms == null)
                    throw new IllegalArgumentException("Unable to determine track for trains");

                LinkedList<Integer> binariPossibili =
                        ms.leggiSceltaDefaultBinari(
                                dplPrec == null ? null : dplPrec.datiPercorsoArco.idArco,
                                dpl.datiPercorsoArco == null
                                        ? null
                                        : dpl.datiPercorsoArco.idArco,
                                dpl.tipoPassaggio, false);
                if(binariPossibili != null && !binariPossibili.isEmpty()) {
                    idBinario = binariPossibili.getFirst();
                    break;
                } else {
                    // When the train's own arcs give no default, a family train retries with the
                    // arcs of its family route at the matching family pass.
                    if(!tp.getIDTreno()
                            .isTrenoSingolo()) { // idem come sopra ma sulla famiglia di riferimento
                        // Converts the train pass to the family pass; the family route list is
                        // 0-based, hence the index passFam - 1.
                        int passFam =
                                io.getTreni()
                                        .getPassaggioFamigliaDaPassaggioTreno(
                                                tp.getIDTreno(), tp.getPassaggio());
                        List<DatiFamigliaPercorsoLocalita> percorsoFam =
                                io.getFamiglie()
                                        .getPercorsoFamiglia(tp.getIDTreno().getIDFamiglia());
                        Integer idArcoPrec = null;
                        Integer idArco = null;
                        DatiFamigliaPercorsoLocalita dfpl =
                                percorsoFam.get(passFam - 1);
                        // With a progressive number the family route is read forward: this entry's
                        // arc and, when passFam > 1, the previous entry's arc. Otherwise the
                        // inverse arcs are used, shifted one entry ahead. For passFam 3 that means
                        // the inverse arc of index 2 as the previous arc and, when 3 < size - 1,
                        // the inverse arc of index 3 as the next arc.
                        if(tp.getIDTreno().getProgressivaTrenoFamiglia() != null) {
                            DatiFamigliaPercorsoArco dfpa = dfpl.datiFamigliaPercorsoArco;
                            idArco = dfpa == null ? null : dfpa.idArco;
                            if(passFam > 1) {
                                DatiFamigliaPercorsoArco dfpaPrec =
                                        percorsoFam.get(passFam - 2).datiFamigliaPercorsoArco;
                                idArcoPrec = dfpaPrec == null ? null : dfpaPrec.idArco;
                            }
                        } else { // stesso codice di prima ma usando gli archi inversi e
                            // l'indice giusto
                            DatiFamigliaPercorsoArco dfpaPrec =
                                    percorsoFam
                                            .get(passFam - 1)
                                            .datiFamigliaPercorsoArco;
                            idArcoPrec =
                                    dfpaPrec == null ? null : dfpaPrec.idArcoInverso;
                            if(passFam < percorsoFam.size() - 1) {
                                DatiFamigliaPercorsoArco dfpa =
                                        percorsoFam.get(passFam).datiFamigliaPercorsoArco;
                                idArco = dfpa == null ? null : dfpa.idArcoInverso;
                            }
                        }

                        if(ms == null)
                            throw new IllegalArgumentException(
                                    "Unable to determine track for trains");

                        binariPossibili =
                                ms.leggiSceltaDefaultBinari(
                                        idArcoPrec,
                                        idArco,
                                        dfpl.tipoPassaggio, false);
                        // A track from the family fallback also ends the loop; otherwise the next
                        // pass is tried.
                        if(binariPossibili != null && !binariPossibili.isEmpty()) {
                            idBinario = binariPossibili.getFirst();
                            break;
                        }
                    }
                }
            }
            // No pass produced a default track, so the method throws before anything is written.
            if(idBinario == null) {
                throw new IllegalArgumentException("Unable to determine track for trains");
            }
        } else {
            // Two different preset tracks are rejected; exactly one preset track is reused for
            // every pass.
            if(binari.size() > 1)
                throw new IllegalArgumentException("Binari diversi per i treni");
            idBinario = binari.iterator().next();
        }

        // If the caller already opened a group, this call joins it and leaves the commit to the
        // caller; otherwise it opens its own group here and commits it at the end.
        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();

        // New record: back it up, store it, mark it modified, then move only the passes whose
        // current track differs from the chosen one.
        if(dtc.isNuovo()) {
            // Backup precedes the map change, the same order every mutating method here follows.
            io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());
            io.mapGiriTreni.put(dtc.getIDCorrispondenza(), dtc);
            io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
            // piazzo tutti i treni sullo stesso binario
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                DatiPercorsoLocalita dpl =
                        io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio());
                // Objects.equals handles a null current track, so unplaced passes are always
                // moved.
                if(!Objects.equals(dpl.idBinarioPiazzamento, idBinario))
                    io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, false);
            }
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                DatiPercorsoLocalita dpl =
                        io.getViste().leggiDatiTrenoPassaggio(tp.getIDTreno(), tp.getPassaggio());
                if(!Objects.equals(dpl.idBinarioPiazzamento, idBinario))
                    io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, false);
            }
        } else {
            // A record not flagged as new must already be stored under its id.
            if(!io.mapGiriTreni.containsKey(dtc.getIDCorrispondenza()))
                throw new IllegalArgumentException("Errore?");
            io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());

            io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());

            // Updates the stored object in place rather than replacing it, so other holders of
            // that reference see the change. Only the two minimum times and the two pass
            // collections are copied; other fields such as idLocalita keep their stored values.
            DatiTrenoCorrispondente oldDTC = io.mapGiriTreni.get(dtc.getIDCorrispondenza());

            oldDTC.tempoMinimoInversione = dtc.tempoMinimoInversione;
            oldDTC.tempoMinimoProseguimento = dtc.tempoMinimoProseguimento;
            oldDTC.idTreniInArrivo = dtc.idTreniInArrivo;
            oldDTC.idTreniInPartenza = dtc.idTreniInPartenza;

            // For an existing record every pass is placed on the track, without comparing its
            // current track first.
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, false);
            }
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, false);
            }
        }

        // Invalidated after the write so cached data for this id is rebuilt from the new state.
        io.cache.invalidaCacheGiriTreno(dtc.getIDCorrispondenza());

        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void controllaGiriTreno(IDTreno idTreno) throws ConflittoCorrispondenzeException {
        // Throws on the first record of this train that fails a check, rolling back any open
        // group.
        for(DatiTrenoCorrispondente dtc : getGiroTreni(idTreno)) {
            controllaConflittiCorrispondenze(dtc, true);
        }
    }

    /**
     * Ritorna {@code true} se almeno una corrispondenza del treno ha errori.
     */
    public boolean controllaGiriTrenoPriv(IDTreno idTreno) {
        for(DatiTrenoCorrispondente dtc : getGiroTreni(idTreno)) {
            // With the flag false, failed checks come back as true. However,
            // isConnectionBilanciata can still throw for a record whose sides disagree on having
            // times; that exception is caught here and the record counts as having no error.
            try {
                boolean errore =
                        controllaConflittiCorrispondenze(dtc, false);
                if(errore) return true;
            } catch(ConflittoCorrispondenzeException e) {
            }
        }
        return false;
    }

    /**
     * Controlla le corrispondenze.
     *
     * @return {@code true} se ci sono errori.
     */
    private boolean controllaConflittiCorrispondenze(
            DatiTrenoCorrispondente dtc, boolean lanciaEccezioneSeErrore)
            throws ConflittoCorrispondenzeException {

        // Arrivals and departures are merged, so a pass present on both sides is tested only once.
        HashSet<TrenoPassaggioCorrispondenza> corrispondenzeDaTestare =
                new HashSet<TrenoPassaggioCorrispondenza>(dtc.idTreniInArrivo);
        corrispondenzeDaTestare.addAll(dtc.idTreniInPartenza);

        // Each train pass may belong to at most one record. For every pass, the train's other
        // records are scanned for the same train and pass number.
        for(TrenoPassaggioCorrispondenza tp : corrispondenzeDaTestare) {
            HashSet<Integer> corrispondenzeTreno = io.cacheMapGiriTreniTreno.get(tp.getIDTreno());
            if(corrispondenzeTreno != null) {
                for(int idCorr2 : corrispondenzeTreno) {
                    // Skips the record under test so re-saving a stored record does not conflict
                    // with its own stored copy.
                    if(idCorr2 == dtc.getIDCorrispondenza()) continue;
                    DatiTrenoCorrispondente dtc2 = io.mapGiriTreni.get(idCorr2);
                    for(TrenoPassaggioCorrispondenza tp2 : dtc2.idTreniInArrivo) {
                        if(tp2.getIDTreno().equals(tp.getIDTreno()) &&
                                tp2.getPassaggio() == tp.getPassaggio()) {
                            // In throwing mode any open group is rolled back first, which also
                            // discards changes an outer caller made in that group.
                            if(lanciaEccezioneSeErrore) {
                                if(io.azioniManager.isGruppoAzioniAperto())
                                    io.azioniManager.rollbackGruppoAzioni();
                                throw new ConflittoCorrispondenzeException(MessageFormat.format(
                                        "Train {0} already has a correspondence at pass {1}",
                                        io.getTreni().getNumeroTreno(tp.getIDTreno()),
                                        tp.getPassaggio()), dtc);
                            } else return true;
                        }
                    }
                    for(TrenoPassaggioCorrispondenza tp2 : dtc2.idTreniInPartenza) {
                        if(tp2.getIDTreno().equals(tp.getIDTreno()) &&
                                tp2.getPassaggio() == tp.getPassaggio()) {
                            if(lanciaEccezioneSeErrore) {
                                if(io.azioniManager.isGruppoAzioniAperto())
                                    io.azioniManager.rollbackGruppoAzioni();
                                throw new ConflittoCorrispondenzeException(MessageFormat.format(
                                        "Train {0} already has a correspondence at pass {1}",
                                        io.getTreni().getNumeroTreno(tp.getIDTreno()),
                                        tp.getPassaggio()), dtc);
                            } else return true;
                        }
                    }
                }
            }
        }

        // non è possibile definire una connection tra un treno e se stesso
        HashSet<IDTreno> treniInArrivoDaTestare = new HashSet<IDTreno>();
        HashSet<IDTreno> treniInPartenzaDaTestare = new HashSet<IDTreno>();
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
            treniInArrivoDaTestare.add(tp.getIDTreno());
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza)
            treniInPartenzaDaTestare.add(tp.getIDTreno());
        // Compares only train ids, ignoring passes. For example, train A arriving at pass 2 and
        // departing at pass 3 gives {A} on both sides and is rejected unless the record already
        // has manoeuvres.
        if(treniInArrivoDaTestare.equals(treniInPartenzaDaTestare) && io.mapManovre
                .getOrDefault(dtc.getIDCorrispondenza(), new HashSet<>()).isEmpty()) {
            if(lanciaEccezioneSeErrore) {
                if(io.azioniManager.isGruppoAzioniAperto())
                    io.azioniManager.rollbackGruppoAzioni();
                throw new ConflittoCorrispondenzeException(
                        "Unable to define the connection of a train with itself", dtc);
            } else return true;
        }

        // non posso avere un bilancio treni di arrivo - partenza minore di 0
        if(!isConnectionBilanciata(dtc)) {
            // The exception carries the record, its location, a line-by-line description of the
            // passes and a localized message.
            if(lanciaEccezioneSeErrore) {
                if(io.azioniManager.isGruppoAzioniAperto())
                    io.azioniManager.rollbackGruppoAzioni();
                // testo per gli errori di connection
                DatiLocalita localitaCorrispondenza =
                        io.infrastruttura.mapLocalita().get(dtc.idLocalita);
                String descrizioneCorrispondenza =
                        getStringaDescrizioneCorrispondenza(dtc.getTreniPassaggiCorrispondenze());
                String errMsg =
                        io.testi.getString("Manovre.warningNumeroTreniArrivoPartenzaDiverso");
                throw new ConflittoCorrispondenzeNoEquivalentTrainPartException(
                        dtc, localitaCorrispondenza, descrizioneCorrispondenza, errMsg,
                        4);
            } else return true;
        }

        // False means no rule was broken.
        return false;
    }

    /**
     * The first arrival's rolling-stock list is the reference. Every other arrival and every
     * departure must equal it, compared as ordered lists, and any mismatch rolls back the open
     * group and throws.
     */
    private void controllaConflittoRoster(DatiTrenoCorrispondente dtc) throws ConflittoRosterException {
        List<IDatiRotabiliTreno> rotabili = null;
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            List<IDatiRotabiliTreno> r =
                    io.treni.getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio()).getRotabili();
            if(rotabili == null)
                rotabili = r;
            else {
                if(!(rotabili.equals(r))) {
                    if(io.azioniManager.isGruppoAzioniAperto()) {
                        io.azioniManager.rollbackGruppoAzioni();
                    }
                    throw new ConflittoRosterException(MessageFormat
                            .format("Train {0} has a roster at pass {1}",
                                    io.getTreni().getNumeroTreno(tp.getIDTreno()),
                                    tp.getPassaggio()), dtc);
                }
            }
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            List<IDatiRotabiliTreno> r =
                    io.treni.getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio()).getRotabili();
            if(!r.equals(rotabili)) {
                if(io.azioniManager.isGruppoAzioniAperto()) {
                    io.azioniManager.rollbackGruppoAzioni();
                }
                throw new ConflittoRosterException(MessageFormat
                        .format("Train {0} has a roster at pass {1}",
                                io.getTreni().getNumeroTreno(tp.getIDTreno()),
                                tp.getPassaggio()), dtc);
            }
        }
    }

    /**
     * Una connection è bilanciata se partendo da un numero qualsiasi di parti arrivano parti
     * della stessa cardinalità per ogni tipologia rotabile.
     */
    @Override
    public boolean isConnectionBilanciata(DatiTrenoCorrispondente dtc)
            throws ConflittoCorrispondenzeException {
        // If any pass has an empty composition, the whole balance check is skipped and the record
        // counts as balanced.
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            if(io.treni.getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio())
                    .getComposizione().getPartiComposizione().isEmpty()) {
                // se i treni non sono caricati non li controllo
                return true;
            }
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(io.treni.getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio())
                    .getComposizione().getPartiComposizione().isEmpty()) {
                // se i treni non sono caricati non li controllo
                return true;
            }
        }
        // Maps time in seconds to the passes at that time. TreeMap iteration is ascending, so the
        // balance loop below processes events in time order.
        TreeMap<Integer, HashSet<TrenoPassaggioCorrispondenza>> orarioTrenoPassaggio =
                new TreeMap<Integer, HashSet<TrenoPassaggioCorrispondenza>>();
        // One arrival and one departure: the departure is pushed forward by whole days until it is
        // not before the arrival.
        if(dtc.idTreniInArrivo.size() == 1 && dtc.idTreniInPartenza.size() == 1) {
            // caso facile per cui posso rilassare controllo su orari ma non su composizioni

            TrenoPassaggioCorrispondenza tpArrivo = dtc.idTreniInArrivo.iterator().next();
            int oraArrivo = getOraCorrispondente(tpArrivo);
            HashSet<TrenoPassaggioCorrispondenza> stp = orarioTrenoPassaggio.get(oraArrivo);
            if(stp == null) {
                stp = new HashSet<TrenoPassaggioCorrispondenza>();
                orarioTrenoPassaggio.put(oraArrivo, stp);
            }
            stp.add(tpArrivo);

            TrenoPassaggioCorrispondenza tpPartenza = dtc.idTreniInPartenza.iterator().next();
            int oraPartenza = getOraCorrispondente(tpPartenza);
            // Example: arrival 23:00 (82800) and departure 00:30 (1800) with offset 0. The
            // departure becomes 88200, the gap of 5400 is within 12 h, and the offset becomes 1.
            // Then 88200 + 86400 is not below 82800, so the loop stops. A departure at 09:00
            // against an arrival at 10:00 becomes 118800, a gap above 43200, so the method returns
            // true unchecked.
            while(oraPartenza + tpPartenza.offsetGiornata * 24 * 3600 < oraArrivo) {
                oraPartenza += 24 * 3600;
                if(Math.abs(oraArrivo - oraPartenza) > 12 * 3600) {
                    // oltre 12 ore di differenza la connection non viene controllata
                    return true;
                }
                // This increments the offset on the record's own pass object, so the shift
                // persists and affects later time reads of that pass.
                tpPartenza.offsetGiornata++;
            }
            stp = orarioTrenoPassaggio.get(oraPartenza);
            if(stp == null) {
                stp = new HashSet<TrenoPassaggioCorrispondenza>();
                orarioTrenoPassaggio.put(oraPartenza, stp);
            }
            stp.add(tpPartenza);
        } else {
            // Several trains on a side: the latest arrival time and the latest departure time
            // decide whether the events cross midnight.
            Integer maxArrivo = null;
            Integer maxPartenza = null;
            for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                Integer ora = getOraCorrispondente(tpc);
                if(ora != null && (maxArrivo == null || maxArrivo < ora)) {
                    maxArrivo = ora;
                }
            }
            for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
                Integer ora = getOraCorrispondente(tpc);
                if(ora != null && (maxPartenza == null || maxPartenza < ora)) {
                    maxPartenza = ora;
                }
            }

            // Throws when exactly one of the two sides produced a time.
            if(maxArrivo == null ^ maxPartenza == null) {
                throw new ConflittoCorrispondenzeException(
                        "Connection involving trains " +
                                getStringaDescrizioneCorrispondenza(
                                        dtc.getTreniPassaggiCorrispondenze()) + " is not valid", dtc);
            }

            // If the latest arrival comes after the latest departure, every time before 12:00 on
            // both sides moves to the next day. Example: arrival 23:50 (85800) and departure 00:20
            // (1200) give a departure key of 87600, which sorts after the arrival.
            boolean sommaGiornata = maxArrivo > maxPartenza;

            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                int ora = getOraCorrispondente(tp);
                if(sommaGiornata && ora < 3600 * 12) ora += 24 * 3600;
                HashSet<TrenoPassaggioCorrispondenza> stp = orarioTrenoPassaggio.get(ora);
                if(stp == null) {
                    stp = new HashSet<TrenoPassaggioCorrispondenza>();
                    orarioTrenoPassaggio.put(ora, stp);
                }
                stp.add(tp);
            }
            for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                int ora = getOraCorrispondente(tp);
                if(sommaGiornata && ora < 3600 * 12) ora += 24 * 3600;
                HashSet<TrenoPassaggioCorrispondenza> stp = orarioTrenoPassaggio.get(ora);
                if(stp == null) {
                    stp = new HashSet<TrenoPassaggioCorrispondenza>();
                    orarioTrenoPassaggio.put(ora, stp);
                }
                stp.add(tp);
            }
        }

        // Arrivals add their composition parts and departures remove one occurrence of each of
        // theirs. Removing a part that is absent changes nothing.
        Multiset<IDatiParteComposizione> multiset = HashMultiset.create();
        Iterator<HashSet<TrenoPassaggioCorrispondenza>> iSTP =
                orarioTrenoPassaggio.values().iterator();
        while(iSTP.hasNext()) {
            HashSet<TrenoPassaggioCorrispondenza> stp = iSTP.next();
            for(TrenoPassaggioCorrispondenza tp : stp) {
                // Arrivals read the composition at passaggio - 1 and departures the one at
                // passaggio, through getPartiComposizioneCorrispondente.
                if(tp.getInArrivo() == TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO) {
                    multiset.addAll(getPartiComposizioneCorrispondente(tp, true));
                } else {
                    List<IDatiParteComposizione> ldpc = getPartiComposizioneCorrispondente(tp, false);
                    for(IDatiParteComposizione dpc : ldpc) {
                        multiset.remove(dpc);
                    }
                }
            }
            // The parts are used up while later time slots still follow, so the record is
            // unbalanced. Example: a departure at 08:00 before an arrival at 09:00 leaves the
            // multiset empty after the first slot, with one more slot to go, so the result is
            // false.
            if(multiset.isEmpty() && iSTP.hasNext()) {
                return false;
            }
        }
        // Reached when the multiset is never empty before the last slot, including when parts are
        // left over at the end.
        return true;
    }

    /**
     * Builds one line per pass, such as "arriving train: N, pass = P", joined by newlines in set
     * iteration order, for error messages.
     */
    private String getStringaDescrizioneCorrispondenza(Set<TrenoPassaggioCorrispondenza> setTrenoPassaggio) {
        String stpDesc = "";
        for(TrenoPassaggioCorrispondenza tp : setTrenoPassaggio) {
            if(!stpDesc.isEmpty())
                stpDesc += "\n";

            stpDesc +=
                    (tp.getInArrivo().isInArrivo() ? "arriving train: " : "departing train: ") +
                            io.treni.getNumeroTreno(tp.getIDTreno()) +
                            ", pass = " + tp.getPassaggio();
        }
        return stpDesc;
    }

    /**
     * Time of day in seconds plus whole days from the offset. Example: oraArrivo 90000 with offset
     * 0 gives 3600; with offset 1 it gives 90000.
     */
    private Integer getOraCorrispondente(TrenoPassaggioCorrispondenza tp) {
        DatiPercorsoLocalita dpl =
                io.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1);
        if(tp.getInArrivo().isInArrivo()) {
            return dpl.oraArrivo % (24 * 3600) + (tp.offsetGiornata) * 24 * 3600;
        } else {
            return (dpl.oraPartenza % (24 * 3600)) + (tp.offsetGiornata * 24 * 3600);
        }
    }

    /**
     * The arrival flag picks the composition index: passaggio - 1 for an arrival, passaggio for a
     * departure.
     */
    private List<IDatiParteComposizione> getPartiComposizioneCorrispondente(
            TrenoPassaggioCorrispondenza tp, boolean arrivo) {
        IDatiCambioComposizioneTreno dcc =
                io.getTreni().getComposizioneTreno(
                        tp.getIDTreno(), arrivo ? tp.getPassaggio() - 1 : tp.getPassaggio());
        return dcc.getComposizione().getPartiComposizione();
    }

    @Override
    public void eliminaGiroTreni(int idCorrispondenza) throws PermessiException {
        // An unknown id is a no-op and runs no permission checks.
        if(!io.mapGiriTreni.containsKey(idCorrispondenza))
            return;

        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        // All permissions are checked before the group opens: a single train needs train
        // permission, and a family train needs permission on its family.
        io.permessi.checkPermessoLocalita(dtc.idLocalita);
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            if(tp.getIDTreno().isTrenoSingolo())
                io.permessi.checkPermessoTreno(tp.getIDTreno());
            else
                io.permessi.checkPermessoFamiglia(tp.getIDTreno().getIDFamiglia());
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(tp.getIDTreno().isTrenoSingolo())
                io.permessi.checkPermessoTreno(tp.getIDTreno());
            else
                io.permessi.checkPermessoFamiglia(tp.getIDTreno().getIDFamiglia());
        }

        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        eliminaGiroTreniPriv(idCorrispondenza);
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Runs no permission checks and opens no group; the caller supplies both. It expects the id to
     * be stored.
     */
    public void eliminaGiroTreniPriv(int idCorrispondenza) {
        io.azioniManager.backupCorrispondenza(idCorrispondenza);
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.remove(idCorrispondenza);
        // Manoeuvres are removed together with their record.
        io.mapManovre.remove(idCorrispondenza);

        // A new record leaves the modified set, so nothing about it remains to save; a stored one
        // is marked modified.
        if(dtc.isNuovo())
            io.corrispondenzeModificate.remove(idCorrispondenza);
        else
            io.corrispondenzeModificate.add(idCorrispondenza);

        io.cache.invalidaCacheGiriTreno(idCorrispondenza);
    }




    @Override
    public void eliminaGiroTreni(int idCorrispondenza, IDTreno idTreno) throws PermessiException {
        if(!io.mapGiriTreni.containsKey(idCorrispondenza))
            return;
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        io.permessi.checkPermessoLocalita(dtc.idLocalita);
        if(idTreno.isTrenoSingolo())
            io.permessi.checkPermessoTreno(idTreno);
        else
            io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());

        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();
        eliminaGiroTreniPriv(idCorrispondenza, idTreno);
        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Removes one train's passes from a record. It deletes the record when what remains cannot
     * form a connection and re-checks the timing of whatever is left.
     */
    public void eliminaGiroTreniPriv(int idCorrispondenza, IDTreno idTreno) throws PermessiException {
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        boolean trenoDellaCorrispondenza = false;
        Set<IDTreno> setTreniResiduiArrivo = new HashSet<IDTreno>();
        // Notes whether the train is in the record and collects the other arrival trains.
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            if(tp.getIDTreno().equals(idTreno))
                trenoDellaCorrispondenza = true;
            else setTreniResiduiArrivo.add(tp.getIDTreno());
        }
        // se non restano altri treni in arrivo né manovre elimino tutto
        if(setTreniResiduiArrivo.isEmpty() && getManovre(idCorrispondenza).isEmpty()) {
            eliminaGiroTreniPriv(idCorrispondenza);
            return;
        }

        Set<IDTreno> setTreniResiduiPartenza = new HashSet<IDTreno>();
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(tp.getIDTreno().equals(idTreno))
                trenoDellaCorrispondenza = true;
            else setTreniResiduiPartenza.add(tp.getIDTreno());
        }


        // If the train was not found on either side, the record is left untouched.
        if(trenoDellaCorrispondenza) {
            // No other departing trains and no manoeuvres: the whole record is deleted.
            if(setTreniResiduiPartenza.isEmpty() && getManovre(idCorrispondenza).isEmpty()) {
                eliminaGiroTreniPriv(idCorrispondenza);
                return;
            }
            // The remaining arrivals and departures would be the same trains, which the conflict
            // check rejects. Example: arrivals {A, X} and departures {A} lose X, leaving {A}
            // against {A}, so the record is deleted.
            if(setTreniResiduiArrivo.equals(setTreniResiduiPartenza)) {
                eliminaGiroTreniPriv(idCorrispondenza);
                return;
            }
            // Backup before the pass collections are edited in place.
            io.azioniManager.backupCorrispondenza(idCorrispondenza);

            Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
            while(iTP.hasNext()) {
                TrenoPassaggioCorrispondenza tp = iTP.next();
                if(tp.getIDTreno().equals(idTreno))
                    iTP.remove();
            }

            iTP = dtc.idTreniInPartenza.iterator();
            while(iTP.hasNext()) {
                TrenoPassaggioCorrispondenza tp = iTP.next();
                if(tp.getIDTreno().equals(idTreno))
                    iTP.remove();
            }

            if(!dtc.isNuovo())
                io.corrispondenzeModificate.add(idCorrispondenza);

            // controllo se la corrispondenza può essere mantenuta

            Pair<TrenoPassaggioCorrispondenza, Integer> primoArrivo = getPrimoArrivo(dtc);
            Pair<TrenoPassaggioCorrispondenza, Integer> primaPartenza = getPrimaPartenza(dtc);
            Pair<TrenoPassaggioCorrispondenza, Integer> ultimaPartenza = getUltimaPartenza(dtc);
            Pair<TrenoPassaggioCorrispondenza, Integer> ultimoArrivo = getUltimoArrivo(dtc);

            // A null time means one side is now empty, so the record is deleted.
            if(primoArrivo.getValue() == null || primaPartenza.getValue() == null ||
                    ultimaPartenza.getValue() == null || ultimoArrivo.getValue() == null) {
                eliminaGiroTreniPriv(idCorrispondenza);
            } else if(primoArrivo.getValue() > primaPartenza.getValue()) {
                eliminaGiroTreniPriv(idCorrispondenza, primaPartenza.getKey().getIDTreno());
            } else if(ultimaPartenza.getValue() < ultimoArrivo.getValue()) {
                eliminaGiroTreniPriv(idCorrispondenza, ultimoArrivo.getKey().getIDTreno());
            } else {
                // Remaining passes are re-checked in non-throwing mode; any reported error deletes
                // the record, and a caught exception leaves it as it is.
                try {
                    boolean errore =
                            controllaConflittiCorrispondenze(dtc, false);
                    if(errore) eliminaGiroTreniPriv(idCorrispondenza);
                } catch(ConflittoCorrispondenzeException e) {
                }
            }

            // Also runs after a recursive removal, so the id's cache is invalidated once more.
            io.cache.invalidaCacheGiriTreno(idCorrispondenza);
        }
    }

    /**
     * Uses the raw route time plus whole days, without the modulo applied in getOraCorrispondente.
     * The pair holds nulls when there are no arrivals.
     */
    private Pair<TrenoPassaggioCorrispondenza, Integer> getPrimoArrivo(
            DatiTrenoCorrispondente dtc) {
        TrenoPassaggioCorrispondenza tpcCandidato = null;
        Integer primoArrivo = null;
        for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
            Integer arr = io.treni
                    .getPercorso(tpc.getIDTreno())
                    .get(tpc.getPassaggio() - 1).oraArrivo + tpc.offsetGiornata * 24 * 3600;
            // isBefore returns true while the best value is null, so the first pass always becomes
            // the candidate.
            if(isBefore(arr, primoArrivo)) {
                primoArrivo = arr;
                tpcCandidato = tpc;
            }
        }
        return new Pair<TrenoPassaggioCorrispondenza, Integer>(tpcCandidato, primoArrivo);
    }

    /**
     * Earliest departure, using the same raw-time rule; the pair holds nulls when there are no
     * departures.
     */
    private Pair<TrenoPassaggioCorrispondenza, Integer> getPrimaPartenza(
            DatiTrenoCorrispondente dtc) {
        TrenoPassaggioCorrispondenza tpcCandidato = null;
        Integer primaPartenza = null;
        for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
            Integer arr = io.treni
                    .getPercorso(tpc.getIDTreno())
                    .get(tpc.getPassaggio() - 1).oraPartenza + tpc.offsetGiornata * 24 * 3600;
            if(isBefore(arr, primaPartenza)) {
                primaPartenza = arr;
                tpcCandidato = tpc;
            }
        }
        return new Pair<TrenoPassaggioCorrispondenza, Integer>(tpcCandidato, primaPartenza);
    }

    /**
     * Latest arrival, using the same raw-time rule.
     */
    private Pair<TrenoPassaggioCorrispondenza, Integer> getUltimoArrivo(
            DatiTrenoCorrispondente dtc) {
        TrenoPassaggioCorrispondenza tpcCandidato = null;
        Integer ultimoArrivo = null;
        for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
            Integer arr = io.treni
                    .getPercorso(tpc.getIDTreno())
                    .get(tpc.getPassaggio() - 1).oraArrivo + tpc.offsetGiornata * 24 * 3600;
            if(isAfter(arr, ultimoArrivo)) {
                ultimoArrivo = arr;
                tpcCandidato = tpc;
            }
        }
        return new Pair<TrenoPassaggioCorrispondenza, Integer>(tpcCandidato, ultimoArrivo);
    }

    /**
     * Latest departure, using the same raw-time rule.
     */
    private Pair<TrenoPassaggioCorrispondenza, Integer> getUltimaPartenza(
            DatiTrenoCorrispondente dtc) {
        TrenoPassaggioCorrispondenza tpcCandidato = null;
        Integer ultimaPartenza = null;
        for(TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
            Integer arr = io.treni
                    .getPercorso(tpc.getIDTreno())
                    .get(tpc.getPassaggio() - 1).oraPartenza + tpc.offsetGiornata * 24 * 3600;
            if(isAfter(arr, ultimaPartenza)) {
                ultimaPartenza = arr;
                tpcCandidato = tpc;
            }
        }
        return new Pair<TrenoPassaggioCorrispondenza, Integer>(tpcCandidato, ultimaPartenza);
    }

    /**
     * A null second value means no candidate yet, so anything wins; a null first value never beats
     * a real one.
     */
    private boolean isBefore(Integer n1, Integer n2) {
        if(n2 == null) return true;
        if(n1 == null) return false;
        else return n1 < n2;
    }

    /**
     * The mirror of isBefore: a null best value always loses, and a null candidate never wins.
     */
    private boolean isAfter(Integer n1, Integer n2) {
        if(n2 == null) return true;
        if(n1 == null) return false;
        return n1 > n2;
    }

    @Override
    public Set<DatiManovra> getManovre(int idCorrispondenza) {
        // An unknown id gets a new empty set that is not stored in the map, so additions to it are
        // not kept.
        return io.mapManovre.getOrDefault(idCorrispondenza, new HashSet<>());
    }

    /**
     * Replaces every manoeuvre of the record with dm alone.
     */
    @Override
    public void setManovra(DatiManovra dm) throws PermessiException {
        if(dm == null)
            return;

        // A manoeuvre pointing to an unknown record is ignored.
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(dm.idCorrispondenza);
        if(dtc == null)
            return;

        io.permessi.checkPermessoLocalita(dtc.idLocalita);
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            if(tp.getIDTreno().isTrenoSingolo())
                io.permessi.checkPermessoTreno(tp.getIDTreno());
            else
                io.permessi.checkPermessoFamiglia(tp.getIDTreno().getIDFamiglia());
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(tp.getIDTreno().isTrenoSingolo())
                io.permessi.checkPermessoTreno(tp.getIDTreno());
            else
                io.permessi.checkPermessoFamiglia(tp.getIDTreno().getIDFamiglia());
        }

        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupCorrispondenza(dm.idCorrispondenza);

        HashSet<DatiManovra> manovreEsistenti = io.mapManovre.get(dm.idCorrispondenza);
        if(manovreEsistenti == null) {
            manovreEsistenti = new HashSet<>();
            io.mapManovre.put(dm.idCorrispondenza, manovreEsistenti);
        }

        // Clearing before adding leaves exactly one manoeuvre per record after this call.
        manovreEsistenti.clear();
        manovreEsistenti.add(dm);

        io.corrispondenzeModificate.add(dm.idCorrispondenza);
        // May delete the record, through the public eliminaGiroTreni, if one side still counts
        // zero after manoeuvres are counted.
        controllaCorrispondenza(dm.idCorrispondenza);

        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Creates a new record holding one pass plus the manoeuvre dm. The record gets a fresh id, and
     * dm is rewritten to point to it.
     */
    @Override
    public void creaManovra(DatiManovra dm, TrenoPassaggioCorrispondenza tp, int idBinario, boolean arrivo)
            throws PermessiException {
        if(dm == null)
            return;

        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(dm.idCorrispondenza);
        // Proceeds only when dm's current record id is not stored; otherwise nothing happens.
        if(dtc != null)
            return;

        if(tp.getIDTreno().isTrenoSingolo())
            io.permessi.checkPermessoTreno(tp.getIDTreno());
        else
            io.permessi.checkPermessoFamiglia(tp.getIDTreno().getIDFamiglia());
        // The location comes from the train's route at this 1-based pass.
        int idLocalita = io.treni.getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1).idLocalita;
        io.permessi.checkPermessoLocalita(idLocalita);

        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();

        // The train or family is backed up because its placement may change below.
        if(tp.getIDTreno().isTrenoSingolo()){
            io.azioniManager.backupTreno(tp.getIDTreno());
        }else {
            io.azioniManager.backupFamiglia(tp.getIDTreno().getIDFamiglia());
        }

        int idCorrispondenza = io.getNuovoIDCorrispondenza();
        io.azioniManager.backupCorrispondenza(idCorrispondenza);
        dtc = new DatiTrenoCorrispondente(idCorrispondenza, true);
        dtc.idLocalita = idLocalita;
        //piazzo il treno sul binario indicato
        if(io.mapLocalita.get(dtc.idLocalita).getTipo().isStazione() ||
                io.mapLocalita.get(dtc.idLocalita).getTipo().isBivio())
            io.treni.setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), idBinario, false);

        if(arrivo)
            dtc.idTreniInArrivo.add(tp);
        else
            dtc.idTreniInPartenza.add(tp);

        // The caller's dm object is changed to carry the new id.
        dm.idCorrispondenza = dtc.getIDCorrispondenza();

        io.mapGiriTreni.put(dtc.getIDCorrispondenza(), dtc);

        HashSet<DatiManovra> setDM = new HashSet<>();
        setDM.add(dm);
        io.mapManovre.put(dtc.getIDCorrispondenza(), setDM);

        io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
        // With one pass, the record survives only if the manoeuvre covers the other side. Example:
        // arrivo true and dm.arrivoDaDeposito false give 1 arrival and 1 departure, so it is kept;
        // with arrivoDaDeposito true, departures count 0 and the record is deleted at once.
        controllaCorrispondenza(dm.idCorrispondenza);

        io.cache.invalidaCacheGiriTreno(dtc.getIDCorrispondenza());

        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void eliminaManovra(int idCorrispondenza, boolean arrivoDaDeposito) throws PermessiException {
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        if(dtc == null)
            return;

        HashSet<DatiManovra> manovreEsistenti = io.mapManovre.get(idCorrispondenza);
        // No record or no manoeuvre set: no-op, and no permission check is made.
        if(manovreEsistenti == null)
            return;

        io.permessi.checkPermessoLocalita(dtc.idLocalita);

        boolean azioneIniziata = io.azioniManager.isGruppoAzioniAperto();
        if(!azioneIniziata)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupCorrispondenza(idCorrispondenza);
        Iterator<DatiManovra> iDM = manovreEsistenti.iterator();
        while(iDM.hasNext()) {
            DatiManovra dm = iDM.next();
            if(dm.arrivoDaDeposito == arrivoDaDeposito) iDM.remove();
        }
        io.corrispondenzeModificate.add(idCorrispondenza);

        if(!azioneIniziata)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Counts each side, with a manoeuvre flagged arrivoDaDeposito adding to arrivals and any other
     * manoeuvre adding to departures. Example: 1 arrival train, 0 departures and one non-depot
     * manoeuvre give 1 and 1, so the record is kept.
     */
    private void controllaCorrispondenza(int idCorrispondenza) throws PermessiException {
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
        if(dtc == null) return;

        Set<DatiManovra> sDM = getManovre(idCorrispondenza);
        int arr = dtc.idTreniInArrivo.size();
        int dep = dtc.idTreniInPartenza.size();
        for(DatiManovra dm : sDM) {
            if(dm.arrivoDaDeposito) arr++;
            else dep++;
        }

        if(arr == 0 || dep == 0) {
            // Goes through the public delete, so permissions are checked again and the open group
            // is joined.
            eliminaGiroTreni(idCorrispondenza);
        }
    }

    /**
     * Controlla le manovre di tutte le connection in cui è coinvolto il treno.
     * @param idTreno
     */
    public void controllaManovre(IDTreno idTreno) throws VincoloOrarioException {

        HashSet<Integer> setGiri = io.cacheMapGiriTreniTreno.get(idTreno);
        if(setGiri != null) {
            // Iterates a copy because the per-record check may delete records and invalidate their
            // cache entries while the loop runs.
            for(int idCorrispondenza : new HashSet<>(setGiri)) {
                controllaManovre(idCorrispondenza);
            }
        }
    }

    /**
     * Controlla che tutti i treni "di scambio" (quelli coinvolti nella connection con ID {@code
     * idCorrispondenza} siano attivi o inattivi e che siano tutti piazzati alla stessa stazione.
     * @param idCorrispondenza
     * @throws VincoloOrarioException
     */
    public void controllaManovre(int idCorrispondenza) throws VincoloOrarioException {
        // Expects the id to be stored.
        DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);

        HashSet<Integer> binari = new HashSet<Integer>();
        HashSet<Integer> stazioni = new HashSet<Integer>();

        boolean tuttiAttivi = true;
        boolean tuttiSpenti = true;
        boolean cancellaConnection = false;
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            // A train missing from io.mapTreni marks the record for deletion and counts toward
            // neither the active nor the inactive flag.
            if(io.mapTreni.containsKey(tp.getIDTreno())) {
                boolean attivo = io.treni.isTrenoAttivo(tp.getIDTreno());
                tuttiAttivi &= attivo;
                tuttiSpenti &= !attivo;
                DatiPercorsoLocalita dpl = leggiDatiTrenoPassaggio(tp);
                if(dpl == null)
                    throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionTreno"));
                stazioni.add(dpl.idLocalita);
                // Uses the computed placement; a pass without one adds no track.
                Integer idBinario = io.getTreni().getIdBinarioPiazzamentoCalcolato(dpl.idTreno, dpl.passaggio);
                if(idBinario != null)
                    binari.add(idBinario);
            } else {
                cancellaConnection = true;
            }
        }
        for(TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            if(io.mapTreni.containsKey(tp.getIDTreno())) {
                boolean attivo = io.treni.isTrenoAttivo(tp.getIDTreno());
                tuttiAttivi &= attivo;
                tuttiSpenti &= !attivo;
                DatiPercorsoLocalita dpl = leggiDatiTrenoPassaggio(tp);
                if(dpl == null)
                    throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionTreno"));
                stazioni.add(dpl.idLocalita);
                Integer idBinario = io.getTreni().getIdBinarioPiazzamentoCalcolato(dpl.idTreno, dpl.passaggio);
                if(idBinario != null)
                    binari.add(idBinario);
            } else {
                cancellaConnection = true;
            }
        }
        // Deletion does not stop the method: the checks below still run on the record in hand.
        if(cancellaConnection)
            eliminaGiroTreniPriv(idCorrispondenza);

        // The XOR is false both for a mix of active and inactive trains and when no train was
        // counted, since both flags then stay true; either case throws.
        if(!(tuttiAttivi ^ tuttiSpenti)) {
            throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionTreno"));
        }
        // The counted passes must share exactly one track and one location; with no counted pass
        // both sets are empty and this throws.
        if(binari.size() != 1 || stazioni.size() != 1) {
            throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionTreno"));
        }
    }

    /**
     * Single trains, or an io that is not editable, read the stored route directly. Family trains
     * rebuild their route from the family route plus their own differing placements. A pass
     * outside 1..length returns null, which callers turn into a VincoloOrarioException.
     */
    private DatiPercorsoLocalita leggiDatiTrenoPassaggio(
            TrenoPassaggioCorrispondenza tp) {
        if(tp.getIDTreno().isTrenoSingolo() || !io.isEditabile()) {
            LinkedList<DatiPercorsoLocalita> percorso =
                    io.mapTreni.get(tp.getIDTreno()).getPercorsoTreno();
            if(tp.getPassaggio() >= 1 && tp.getPassaggio() <= percorso.size())
                return percorso.get(tp.getPassaggio() - 1);
            else
                return null;
        } else {
            int idF = tp.getIDTreno().getIDFamiglia();
            DatiFamigliaTreni dft = io.mapFamiglie.get(idF);
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoF = io.percorsoFamiglie.get(idF);
            Map<Integer, DatiPercorsoPiazzamento> piazzamentiDiversi =
                    io.piazzamentiDiversi.get(tp.getIDTreno());
            LinkedList<DatiPercorsoLocalita> percorsoT =
                    io.cache.ricavaPercorsoDaFamiglia(
                            tp.getIDTreno(), dft, percorsoF, piazzamentiDiversi);
            if(tp.getPassaggio() >= 1 && tp.getPassaggio() <= percorsoT.size())
                return percorsoT.get(tp.getPassaggio() - 1);
            else
                return null;
        }
    }
}
