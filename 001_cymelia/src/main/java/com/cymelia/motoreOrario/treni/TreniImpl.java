/*
 * Implements the train operations of the timetable engine directly on state held by the shared
 * InterfacciaOrarioImpl: train and periodicity maps, number and path caches, dirty sets and the
 * action manager. Almost every mutator follows one protocol: return or throw when the scenario is
 * locked, check permissions, open an action group only if none is open, back up the train or
 * family, change the data, add it to the modified sets, invalidate caches, and commit only a group
 * it opened itself. Path edits end by passing the stop list through controllaPercorsoTreno, which
 * renumbers passes, repairs arcs and normalises times. Family trains map their own passes to
 * family passes through their da/a family bounds.
 */
package com.cymelia.motoreOrario.treni;

import com.google.common.base.Preconditions;
import com.impossibl.postgres.utils.guava.Strings;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;
import java.awt.Color;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiRango;
import java.util.Arrays;
import java.util.Iterator;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import java.util.Set;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.strutture.DatiBinario;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.cymelia.fondamentali.Glob;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.regex.Pattern;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.motoreOrario.strutture.IntervalloPercorsoGiorno;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita.TipologiaPiazzamento;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashMap;
import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.strutture.DatiCambioComposizioneTreno;

/**
 * Train management operations of the timetable engine: creating trains, and reading and
 * changing their state, category, manager, name, collection, buffers and composition.
 * <p>
 * Editing operations on trains, working directly on the shared state held by the timetable manager
 * and recording each change in an undo action group.
 * <p>
 * Edits one train's running and dwell times and spreads the time difference along its route. Each
 * edit runs inside an action group that can be undone.
 * <p>
 * Resolves the platform (track) assignment for a train at one stop, looking first at the train,
 * then at its family, then at the station's default track choices.
 */
public class TreniImpl implements Treni {
    // ************************* RISORSE INTERNE AL MOTORE *****************************
    private final InterfacciaOrarioImpl io;
    /**
     * Fallback colour for getColoreTreno with a selection mode, used when the train has no colour
     * or has no category or manager id.
     */
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;

    /**
     * Keeps only the engine reference; every method reads and writes the engine's maps directly,
     * so this object holds no train state of its own.
     */
    public TreniImpl(InterfacciaOrarioImpl interfacciaOrario) {
        io = interfacciaOrario;
    }

    /**
     * Creates an empty active single train: default category, one number change from pass 1 with
     * an empty number, and a one-stop path departing at time 0 from the first key of mapLocalita.
     * It fails before any change when no default trainset exists. If rebuilding the number cache
     * reports a duplicate, a group opened here is rolled back and null is returned; inside a
     * caller's group IllegalStateException is thrown instead, leaving the rollback to that caller.
     */
    @Override
    public IDTreno creaNuovoTreno() throws NoTrainSetDefinedException {
        if (!io.isEditabile())
            throw new IllegalStateException("Scenario is not editable");

        if (io.composizioni.getComposizioneDefault() == null)
            throw new NoTrainSetDefinedException(io.testi.getString("Rotabili.erroreNessunTrainsetDefinito"));

        // Records whether a caller already opened a group. Only a group opened here is committed
        // or rolled back here, so nested calls such as the one in duplicaTreno share the caller's
        // single undo step.
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        dts.idTreno = io.getNuovoIDTreno();
        IDTreno idTreno = new IDTreno(dts, true);
        // The backup is taken as soon as the id exists and before the train enters mapTreni, so
        // undoing the group can remove the new train.
        io.azioniManager.backupTreno(idTreno);

        dts.attivo = true;
        dts.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
        String numero = "";
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.idTreno = idTreno;
        // Each train starts with exactly one number change from pass 1; getNumeroTreno reads a
        // train's numbers from this list.
        dcn.daPassaggio = 1;
        dcn.numero = numero;
        dts.cambiNumero.add(dcn);
        io.mapTreni.put(idTreno, dts);

        // Initial path: a single departure from the first known location
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idTreno = idTreno;
        dpl.passaggio = 1;
        dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
        dpl.oraPartenza = 0;
        // Takes the first key the map iterator yields; with an empty mapLocalita, next() throws
        // NoSuchElementException.
        dpl.idLocalita = io.mapLocalita.keySet().iterator().next();
        percorso.add(dpl);
        dts.setPercorso(percorso);
        if (io.composizioni.getComposizioneDefault() != null)
            dts.setComposizioneTreno(io.composizioni.getComposizioneDefault());

        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
        // An empty periodicity list is stored, so later reads find the train with no periods
        // instead of a missing entry.
        io.mapPeriodicitaTreni.put(idTreno, ldpt);

        // The dirty sets tell the save step which trains and which paths changed.
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);

        try {
            // Rebuilds the number cache entries for this train; a duplicate number is reported
            // through NumeroTrenoDuplicatoException.
            io.cache.invalidaCacheNumeriTreno(idTreno, null);
        } catch (NumeroTrenoDuplicatoException ex) {
            if (!gruppoAzioniAperto) {
                io.azioniManager.rollbackGruppoAzioni();
                return null;
            } else {
                throw new IllegalStateException("Numero treno duplicato");
            }
        }

        // Path and periodicity caches are refreshed only after the numbers are accepted, so the
        // new stop appears in location lookups.
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();

        return idTreno;
    }

    /**
     * Creates an active single train with the given number and path in one step. The number must
     * be non-empty and absent from cacheMapNumeriTreno. Unlike the no-argument version, the number
     * cache and the location and arc indexes are filled directly here instead of through cache
     * invalidation. The caller's list becomes the train's path after controllaPercorsoTreno has
     * normalised it in place, so the caller sees the modified list.
     */
    @Override
    public IDTreno creaNuovoTreno(String numeroTreno, LinkedList<DatiPercorsoLocalita> percorso) throws NoTrainSetDefinedException {
        if (!io.isEditabile())
            throw new IllegalStateException("Scenario is not editable");

        if (io.composizioni.getComposizioneDefault() == null)
            throw new NoTrainSetDefinedException(io.testi.getString("Rotabili.erroreNessunTrainsetDefinito"));

        Preconditions.checkArgument(!Strings.isNullOrEmpty(numeroTreno), "numeroTreno is null or empty");
        // Both preconditions run before any group opens, so a bad number fails with
        // IllegalArgumentException and leaves nothing changed.
        Preconditions.checkArgument(!io.cacheMapNumeriTreno.containsKey(numeroTreno), "numeroTreno is duplicate");

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        dts.idTreno = io.getNuovoIDTreno();
        IDTreno idTreno = new IDTreno(dts, true);
        io.azioniManager.backupTreno(idTreno);

        dts.attivo = true;
        dts.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
        // put returns the previous mapping; a non-null result means another train took the number
        // between the check above and this line.
        if (io.cacheMapNumeriTreno.put(numeroTreno, idTreno) != null)
            throw new IllegalStateException("Race condition while setting train numers!");
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.idTreno = idTreno;
        dcn.daPassaggio = 1;
        dcn.numero = numeroTreno;
        dts.cambiNumero.add(dcn);
        io.mapTreni.put(idTreno, dts);

        // Repairs the list in place: interpolated end stops are dropped, passes renumbered, arcs
        // resolved and times normalised before the list is stored.
        controllaPercorsoTreno(idTreno, percorso);
        dts.setPercorso(percorso);
        dts.setComposizioneTreno(io.composizioni.getComposizioneDefault());

        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList();
        // Indexes every stop under its location and, when the stop has an outgoing arc, under that
        // arc; missing buckets are created on first use.
        for (DatiPercorsoLocalita dpl : percorso) {
            HashSet<IDTreno> hid = io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
            if (hid == null) {
                hid = new HashSet();
                io.cacheMapPercorsoLocalita.put(dpl.idLocalita, hid);
            }
            hid.add(idTreno);
            if (dpl.datiPercorsoArco != null) {
                DatiPercorsoArco dpa = dpl.datiPercorsoArco;
                hid = io.cacheMapPercorsoArco.get(dpa.idArco);
                if (hid == null) {
                    hid = new HashSet();
                    io.cacheMapPercorsoArco.put(dpa.idArco, hid);
                }
                hid.add(idTreno);
            }
        }
        // No periods are set; the stored list stays empty.
        io.mapPeriodicitaTreni.put(idTreno, ldpt);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();

        return idTreno;
    }

    /**
     * Single trains are tracked per train; a family train counts as modified when its family is in
     * famiglieModificate.
     */
    @Override
    public boolean isModificato(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo())
            return io.treniModificati.contains(idTreno);
        return io.famiglieModificate.contains(idTreno.getIDFamiglia());
    }

    /**
     * Unknown ids read as inactive instead of failing.
     */
    @Override
    public boolean isTrenoAttivo(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            return false;
        return dt.attivo;
    }

    /**
     * Switches the active flag, then lets manovre check the train's manoeuvres with the new value;
     * a VincoloOrarioException from that check rolls back the group and propagates. A locked
     * scenario, an unknown train or an unchanged value return silently. Single trains refresh only
     * their periodicity cache; family trains back up the whole family and refresh both path and
     * periodicity caches.
     */
    @Override
    public void setTrenoAttivo(IDTreno idTreno, boolean attivo) throws VincoloOrarioException, PermessiException {
        if (!io.isEditabile())
            return;

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            return;
        if (dt.attivo == attivo)
            return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
            dt.attivo = attivo;
            try {
                // The flag is already changed when the check runs, so the check sees the new
                // state; the backup taken just above is what the rollback restores.
                io.manovre.controllaManovre(idTreno);
            } catch (VincoloOrarioException ex) {
                io.azioniManager.rollbackGruppoAzioni();
                throw ex;
            }
            io.treniModificati.add(idTreno);
            io.cache.invalidaCachePeriodicita(idTreno, null);
        } else {
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
            dt.attivo = attivo;
            try {
                io.manovre.controllaManovre(idTreno);
            } catch (VincoloOrarioException ex) {
                io.azioniManager.rollbackGruppoAzioni();
                throw ex;
            }
            io.famiglieModificate.add(idTreno.getIDFamiglia());
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        }

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Single trains carry their own category; family trains read it from the family record.
     * Unknown ids give null.
     */
    @Override
    public Integer getCategoriaTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            if (dt == null) return null;
            return dt.idCategoria;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        if (dft == null)
            return null;
        return dft.idCategoria;
    }

    /**
     * Only single trains can be changed; for family trains the call does nothing. No cache is
     * refreshed, the train is only marked modified.
     */
    @Override
    public void setCategoriaTreno(IDTreno idTreno, int idCategoriaTreno) throws PermessiException {
        if (!idTreno.isTrenoSingolo())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (dt.idCategoria == idCategoriaTreno) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idCategoria = idCategoriaTreno;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same lookup as the category: the train's own manager for single trains, the family's for
     * family trains. An id missing from the maps ends in NullPointerException.
     */
    @Override
    public Integer getGestoreTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.idGestore;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.idGestore;
    }

    /**
     * A null manager is allowed and compared with Objects.equals, so setting the same value, null
     * included, returns before any permission check or backup.
     */
    @Override
    public void setGestoreTreno(IDTreno idTreno, Integer idGestore) throws PermessiException {
        if (!idTreno.isTrenoSingolo())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (Objects.equals(dt.idGestore, idGestore)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idGestore = idGestore;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Reads the name stored on the train data, for single and family trains alike; an unknown id
     * ends in NullPointerException.
     */
    @Override
    public String getNomeTreno(IDTreno idTreno) {
        return io.mapTreni.get(idTreno).nome;
    }

    /**
     * Names are trimmed and every run of carriage returns and line feeds is replaced by two
     * backslashes, so a stored name is one line. The comparison with the old name happens after
     * this normalisation, so a change of whitespace alone is not an edit.
     */
    @Override
    public void setNomeTreno(IDTreno idTreno, String nomeTreno) throws PermessiException {
        if ((idTreno == null) || (nomeTreno == null)) return;
        if (!idTreno.isTrenoSingolo()) return;

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) return;
        nomeTreno = nomeTreno.trim().replaceAll("[\\r\\n]+", "\\\\\\\\");
        if (Objects.equals(dt.nome, nomeTreno)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.nome = nomeTreno;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Family trains take the family's collection unless it is 0, in which case the train's own
     * value is used. Unknown ids throw IllegalArgumentException.
     */
    @Override
    public int getCollezioneTreno(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            throw new IllegalArgumentException("Invalid train");

        if (idTreno.isTrenoSingolo())
            return dt.idCollezione;

        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        if (dft.idCollezione == 0)
            return dt.idCollezione;
        return dft.idCollezione;
    }

    /**
     * The collection id must exist in mapCollezioni; this is checked before the train lookup, so
     * an invalid id throws even for an unknown train.
     */
    @Override
    public void setCollezioneTreno(IDTreno idTreno, int idCollezione) throws PermessiException {
        if (!idTreno.isTrenoSingolo())
            return;
        if (!io.mapCollezioni.containsKey(idCollezione))
            throw new IllegalArgumentException("Non existant collection?");

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (dt.idCollezione == idCollezione) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idCollezione = idCollezione;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Single train value or family value; an unknown id ends in NullPointerException.
     */
    @Override
    public Integer getBufferPrima(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.bufferPrima;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.bufferPrima;
    }

    /**
     * Only single trains in an editable scenario are changed; null clears the buffer and
     * Objects.equals lets null compare like a value.
     */
    @Override
    public void setBufferPrima(IDTreno idTreno, Integer bufferPrima) throws PermessiException {
        if (!idTreno.isTrenoSingolo() || !io.isEditabile())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (Objects.equals(dt.bufferPrima, bufferPrima)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.bufferPrima = bufferPrima;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Version id of the single train or of its family, read without checks.
     */
    @Override
    public Integer getVersioneTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.idVersione;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.idVersione;
    }

    /**
     * Passes the flag straight to DatiTreno.getComposizioneTreno; an unknown id ends in
     * NullPointerException.
     */
    @Override
    public List<IDatiCambioComposizioneTreno> getComposizioneTreno(IDTreno idTreno, boolean composizioneDellaFamiglia) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        return dt.getComposizioneTreno(composizioneDellaFamiglia);
    }

    /**
     * Returns the composition change in effect at a pass: the last entry in list order whose start
     * pass is at most the given pass. When every entry starts later, the first entry is returned.
     * Example: entries from passes 1, 4 and 7; pass 5 gives the entry from 4 and pass 0 gives the
     * entry from 1. The result is the latest-starting change only when the list is ordered by
     * start pass.
     */
    @Override
    public IDatiCambioComposizioneTreno getComposizioneTreno(IDTreno idTreno, int passaggio) {
        List<IDatiCambioComposizioneTreno> ldcc = getComposizioneTreno(idTreno, true);
        if ((ldcc == null) || ldcc.isEmpty())
            return null;

        IDatiCambioComposizioneTreno ret = ldcc.get(0);
        for (IDatiCambioComposizioneTreno dcc : ldcc) {
            if (dcc.getDaPassaggio() <= passaggio)
                ret = dcc;
        }
        return ret;
    }

    /**
     * Replaces the composition for the whole train. Single trains require a non-null trainset,
     * family trains accept null. Permission is checked before anything changes, and every accepted
     * change clears the stored RTC calculation time and folder so results computed for the old
     * composition are no longer referenced.
     */
    @Override
    public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione) throws PermessiException {
        if (!io.isEditabile())
            return;

        if (idTreno == null)
            return;

        io.permessi.checkPermessoTreno(idTreno);

        if (idTreno.isTrenoSingolo() && (composizione == null))
            throw new IllegalArgumentException("null trainset for single train");

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        // Single trains are backed up alone; a family train backs up its whole family, because the
        // composition lives on data shared with the family.
        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
        } else {
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        dt.setComposizioneTreno(composizione);
        resetRTCTimeAndFolder(idTreno);

        if (idTreno.isTrenoSingolo()) {
            io.treniModificati.add(idTreno);
        } else {
            io.famiglieModificate.add(idTreno.getIDFamiglia());
        }
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }


    /**
     * Sets a composition starting at a given pass. Pass 1 on an empty path is accepted; otherwise
     * the path must be non-empty and the pass must come before the last one, since the final stop
     * has no following arc. Example: a 5-pass path accepts 1 to 4 and silently ignores 5 or more.
     */
    @Override
    public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione, int daPassaggio) throws PermessiException {
        if (idTreno == null)
            return;
        if (!io.isEditabile())
            return;

        io.permessi.checkPermessoTreno(idTreno);

        if (idTreno.isTrenoSingolo() && (composizione == null))
            throw new IllegalArgumentException("null trainset for single train");

        // The train must exist in mapTreni; an unknown id fails here with NullPointerException
        // before the null-path check.
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (percorso == null)
            throw new IllegalArgumentException("null train path for single train");

        // The outer test skips the inner checks only for the case of pass 1 on an empty path.
        if (!percorso.isEmpty() || (daPassaggio != 1)) {
            if (percorso.isEmpty())
                return;
            if (daPassaggio >= percorso.getLast().passaggio)
                return;
        }

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
        } else {
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
        }
        DatiTreno dts = io.mapTreni.get(idTreno);
        dts.setComposizioneTreno(composizione, daPassaggio);
        resetRTCTimeAndFolder(idTreno);

        if (idTreno.isTrenoSingolo()) {
            io.treniModificati.add(idTreno);
        } else {
            io.famiglieModificate.add(idTreno.getIDFamiglia());
        }
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }
	
	/**
	 * Same guards as the two-argument pass version, then writes composition, rank, trailer weight
	 * and length, total weight and length and maximum speed, all from the same start pass.
	 * duplicaTreno uses this overload to copy every composition change of the source train.
	 */
	@Override
	@SuppressWarnings ("element-type-mismatch")
	public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione,
		int daPassaggio, IDatiRango rango, Double pesoTrailer, Double lunghezzaTrailer,
			Double pesoTotale, Double lunghezzaTotale, Double velocitaMassima) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		
		io.permessi.checkPermessoTreno(idTreno);
			
		if (idTreno.isTrenoSingolo()) //controlla se la composizione o meno specificata.
		{
			if (composizione == null) //per il treno singolo,
				throw new IllegalArgumentException("null trainset for single train");
		}
		// An unknown train id fails here with NullPointerException.
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (percorso == null) //controlla la presenza del percorso treno
			throw new IllegalArgumentException("null train path for single train");
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio)) //siamo a fine corsa
				return;
		}
		
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		// All seven values are written with the same start pass, then the RTC data is reset once
		// for the whole change.
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setComposizioneTreno(composizione, daPassaggio);
		dt.setRangoTreno(rango, daPassaggio);
		dt.setPesoTrailerTreno(pesoTrailer, daPassaggio);
		dt.setLunghezzaTrailerTreno(lunghezzaTrailer, daPassaggio);
		dt.setPesoTotaleTreno(pesoTotale, daPassaggio);
		dt.setLunghezzaTotaleTreno(lunghezzaTotale, daPassaggio);
		dt.setVelocitaMassimaTreno(velocitaMassima, daPassaggio);
		
		resetRTCTimeAndFolder(idTreno);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
			
	}

	/**
	 * Removes the composition change starting at a pass. Pass 1 is ignored, so the train always
	 * keeps the composition it departs with. Unlike the setters, the pass is not checked against
	 * the path length, only single trains require a path, and RTC data is not reset.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void rimuoviComposizioneTreno(IDTreno idTreno, int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		if (daPassaggio == 1) //non puoi eliminare la composizione a partenza
			return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dts = io.mapTreni.get(idTreno);
		// The train data decides what removal means when no change starts at that pass.
		dts.rimuoviComposizioneTreno(daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	 
	/**
	 * Sets the rank from a pass. Besides the pass-before-last rule, this and the following
	 * per-attribute setters also ignore passes of zero or below when the path is non-empty.
	 * Example: with a 3-pass path, pass 2 is accepted while 3 and 0 are ignored. With an empty
	 * path only pass 1 gets past the guard.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setRangoTreno(IDTreno idTreno, IDatiRango rango, int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		// Pass 1 on an empty path is the only combination that skips the checks below.
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		// Only the rank entry from this pass changes; other composition attributes stay as they
		// were and RTC data is not reset.
		dt.setRangoTreno(rango, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	/**
	 * Sets the trailer length from a pass with the same guards and undo protocol as setRangoTreno;
	 * the value may be null.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setLunghezzaTrailerTreno(IDTreno idTreno, Double lunghezza,	int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setLunghezzaTrailerTreno(lunghezza, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	/**
	 * Sets the trailer weight from a pass with the same guards and undo protocol as setRangoTreno;
	 * the value may be null.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setPesoTrailerTreno(IDTreno idTreno, Double peso,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setPesoTrailerTreno(peso, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}

	/**
	 * Sets the total length from a pass with the same guards and undo protocol as setRangoTreno;
	 * the value may be null.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setLunghezzaTotaleTreno(IDTreno idTreno, Double lunghezza,	int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setLunghezzaTotaleTreno(lunghezza, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Sets the total weight from a pass with the same guards and undo protocol as setRangoTreno;
	 * the value may be null.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setPesoTotaleTreno(IDTreno idTreno, Double peso,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setPesoTotaleTreno(peso, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Sets the maximum speed from a pass with the same guards and undo protocol as setRangoTreno;
	 * the value may be null.
	 */
	@Override
	@SuppressWarnings("element-type-mismatch")
	public void setVelocitaMassimaTreno(IDTreno idTreno, Double vMax,
			int daPassaggio) throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		
		if (idTreno.isTrenoSingolo())
		{
			if (percorso == null)
				throw new IllegalArgumentException("null train path for single train");
		}
		
		if ((percorso.isEmpty() == false) || (daPassaggio != 1))
		{
			if (percorso.isEmpty()) //treno senza percorso
				return;
			
			if ((daPassaggio >= percorso.getLast().passaggio) || //siamo a fine corsa
					(daPassaggio <= 0)) //oppure passaggio negativo
				return;
		}
			
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.azioniManager.backupTreno(idTreno);
		else
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
		
		final DatiTreno dt = io.mapTreni.get(idTreno);
		dt.setVelocitaMassimaTreno(vMax, daPassaggio);
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
			io.treniModificati.add(idTreno); 
		else
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Asks the train data to compact its list of composition changes. The single and family
	 * branches differ only in the backup taken, the cast and the dirty set updated; both reset the
	 * RTC data. There is no pass argument and so no path guard.
	 */
	@Override
	public void compattaComposizioneTreno(IDTreno idTreno)
			throws PermessiException
	{
		if (idTreno == null) return;
	
		if (io.isEditabile() == false) return;
		
		io.permessi.checkPermessoTreno(idTreno);
		
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.iniziaGruppoAzioni();
		
		if (idTreno.isTrenoSingolo()) //e` un treno singolo
		{
			io.azioniManager.backupTreno(idTreno);
			
			DatiTrenoSingolo dts = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
			
			dts.compattaComposizioneTreno();
			
			resetRTCTimeAndFolder(idTreno);
			
			io.treniModificati.add(idTreno);
		}
		else
		{
			io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);
			
			dtf.compattaComposizioneTreno();
			
			resetRTCTimeAndFolder(idTreno);
			
			io.famiglieModificate.add(idTreno.getIDFamiglia());
		}
		
		if (gruppoAzioniAperto == false)
			io.azioniManager.commitGruppoAzioni();
		
	}
	
	/**
	 * Replaces the periods of a single train. Input equal entry by entry to the stored list
	 * changes nothing. Otherwise the caller's list is cleaned: entries with a service lose their
	 * occurrence array, and entries at or after the last pass or not strictly after the previous
	 * kept entry are removed. Example: last pass 6 with starts 1, 3, 3 and 7 keeps 1 and 3. A copy
	 * of the cleaned list is stored. Family trains throw UnsupportedOperationException.
	 */
	@Override
	public void setPeriodicitaTreno(IDTreno idTreno,
			List<DatiPeriodicitaTreno> ldpt) throws PermessiException
	{
		if (io.isEditabile() == false) return;
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		if (idTreno.isTrenoSingolo()) //treno singolo
		{
			final LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
			
			// An empty path has no last pass to bound the periods, so nothing is stored.
			if (percorso == null) return;
			if (percorso.isEmpty()) return;
			
			io.permessi.checkPermessoTrenoLocalita(idTreno); //checkiamo permessi treni e di localita`
			
			// Starting at 0 lets a first period at pass 1 pass the strictly increasing check
			// below.
			int ultimoPassaggio = percorso.getLast().passaggio;
			int passaggioPrec = 0;
			
			//controlliamo se le periodicita` sono o meno uguali
			final LinkedList<DatiPeriodicitaTreno> oldDPT = io.mapPeriodicitaTreni.get(idTreno);
			boolean uguali = true;
			// The comparison is positional, so the same periods given in a different order count
			// as a change.
			if ((oldDPT == null) || (ldpt.size() != oldDPT.size()))
				uguali = false;
			else
				for (int x=0;x<ldpt.size();x++)
				{
					DatiPeriodicitaTreno dpt1 = ldpt.get(x);
					DatiPeriodicitaTreno dpt2 = oldDPT.get(x);
					
					if ((dpt1.daPassaggio != dpt2.daPassaggio) ||
						(Objects.equals(dpt1.idServizio, dpt2.idServizio) == false) ||
									(Arrays.equals(dpt1.occorrenze, dpt2.occorrenze) == false))
						uguali = false;
				}
			
			if (uguali) return;
			
			//controlliamo se le periodicita` sono valide o meno
			final Iterator<DatiPeriodicitaTreno> iDPT = ldpt.iterator();
			
			while (iDPT.hasNext())
			{
				final DatiPeriodicitaTreno dpt = iDPT.next();
				
				// Every entry is stamped with the train id, including the ones removed just below.
				dpt.idTreno = idTreno;
				
				// A service id and explicit occurrences exclude each other; the service wins and
				// the array is dropped.
				if (dpt.idServizio != null)
					dpt.occorrenze = null;
				
				if (dpt.daPassaggio >= ultimoPassaggio) //controlliamo passaggio
				{
					iDPT.remove(); //elimina le occorrenze non valide
					continue;
				}
				
				if (dpt.daPassaggio <= passaggioPrec) //controlliamo passaggio all'indietro
				{
					iDPT.remove(); //elimina le occorrenze non valide
					continue;
				}
				
				passaggioPrec = dpt.daPassaggio;
			} //while
			
			//assegniamo l'id treno alle periodicita` rimaste
			for (DatiPeriodicitaTreno dpt : ldpt)
				dpt.idTreno = idTreno;
			
			// The group opens only after validation, so invalid input never creates an undo step.
			final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
			
			if (gruppoAzioniAperto == false)
				io.azioniManager.iniziaGruppoAzioni();
			
			io.azioniManager.backupTreno(idTreno);
			
			// Stores a new list, so later edits to the caller's list do not reach the engine; the
			// entry objects themselves are shared with the caller.
			io.mapPeriodicitaTreni.put(idTreno, new LinkedList<DatiPeriodicitaTreno>(ldpt));

			io.cache.invalidaCachePeriodicita(idTreno, null);
			
			io.treniModificati.add(idTreno); 
			
			if (gruppoAzioniAperto == false)
				io.azioniManager.commitGruppoAzioni();
			
		}
		else //se e' un treno famiglia
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
		
		
	}
	
	/**
	 * Resets a single train to one period from pass 1 running on every day of the scenario: the
	 * occurrence array has one true flag per day of datiScenario.durata. Paths with fewer than two
	 * stops are left unchanged without error. Family trains throw UnsupportedOperationException.
	 */
	@Override
	public void setPeriodicitaTrenoDefault(IDTreno idTreno)
			throws PermessiException
	{
		if (io.isEditabile() == false) return;
		if (idTreno == null) return;
		if (io.isEditabile() == false) return;
		
		if (idTreno.isTrenoSingolo()) //treno singolo
		{
			final LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
			
			if (percorso == null) return;
			if (percorso.size() > 1)
			{
				io.permessi.checkPermessoTrenoLocalita(idTreno); //checkiamo permessi treni e di localita`
				
				final LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
				
				// The array length equals the scenario duration, so index x stands for scenario
				// day x.
				boolean[] occorrenze = new boolean[io.trenoBase.datiScenario.durata];
				
				for (int x=0;x<occorrenze.length;x++)
					occorrenze[x] = true;
				
				final DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, occorrenze);
				
				ldpt.add(dpt);
				
				final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				
				if (gruppoAzioniAperto == false)
					io.azioniManager.iniziaGruppoAzioni();
				
				io.azioniManager.backupTreno(idTreno);
				
				io.mapPeriodicitaTreni.put(idTreno, ldpt);
				
				io.cache.invalidaCachePeriodicita(idTreno, null);
				
				io.treniModificati.add(idTreno); 
				
				if (gruppoAzioniAperto == false)
					io.azioniManager.commitGruppoAzioni();
			}
		}
		else //se e' un treno famiglia
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}
	
	/**
	 * Wraps the id in a one-element set and delegates, so a single deletion follows the same group
	 * and cache steps as a bulk one.
	 */
	@Override
	public void eliminaTreno(IDTreno idTreno) throws PermessiException
	{
		if (io.isEditabile() == false) return;
		final HashSet<IDTreno> s = new HashSet<>();
		s.add(idTreno);
		eliminaTreni(s);
	}

	/**
	 * Deletes single trains inside one action group. Ids not in mapTreni are skipped; family
	 * trains pass the permission check but are not removed. Trains whose id is flagged new only
	 * leave the maps, others are also queued in treniDaEliminare. Every train connection listed
	 * for a deleted train is removed. Number, path and periodicity caches are rebuilt once for all
	 * trains at the end.
	 */
	@Override
	public void eliminaTreni(Set<IDTreno> treniSelezionati) throws PermessiException {

		if (treniSelezionati == null)
			return;

		if (!io.isEditabile())
			return;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		for (IDTreno idTreno : treniSelezionati) {
			if (!io.mapTreni.containsKey(idTreno))
				continue;
			io.permessi.checkPermessoTrenoLocalita(idTreno);
			if (idTreno.isTrenoSingolo()) {
				// eliminiamo il treno

				io.azioniManager.backupTreno(idTreno);

				// Taking the train out of the dirty sets keeps a save from writing a train that no
				// longer exists.
				io.treniModificati.remove(idTreno);
				io.percorsiTreniModificati.remove(idTreno);

				// Only ids not flagged new are queued for deletion; new ones just disappear from
				// the maps.
				if (!idTreno.isNuovo())
					io.treniDaEliminare.add(idTreno);
				io.mapTreni.remove(idTreno);
				io.mapPeriodicitaTreni.remove(idTreno);

				// Each connection returned for the train is deleted through the private manovre
				// call, which takes the connection id and the train.
				List<DatiTrenoCorrispondente> ldtc = io.manovre.getGiroTreni(idTreno);
				for (DatiTrenoCorrispondente dtc : ldtc)
					io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
			}
		}

		try {
			// Both caches are rebuilt for all trains, as the null arguments select no single train
			// or family. A duplicate-number exception here prints a message and ends the process
			// with System.exit(0).
			io.cache.invalidaCacheNumeriTreno(null, null);
		} catch (NumeroTrenoDuplicatoException ex) {
			// illegal state
			System.out.println("Errore irreversibile: treno/famiglia con nome duplicato durante una cancellazione");
			System.exit(0);
		}
		io.cache.invalidaCachePercorsiEPeriodicita(null, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * Copies a train under a new number with every time shifted by shiftOrario, inside one action
	 * group: a new default train is created and renamed, then given the source's active flag,
	 * category, manager, name, collection and own colour, a rebuilt path, every composition change
	 * and the periods. A number already used by another train rolls back and returns null; an
	 * invalid number rolls back and rethrows. Example: shift 3600 moves a departure of 28800 to
	 * 32400.
	 */
	@Override
	public IDTreno duplicaTreno(IDTreno idTrenoOld, String nuovoNumeroTreno, int shiftOrario) throws PermessiException, VincoloOrarioException, IllegalTrainNumberException, NoTrainSetDefinedException {

		if (idTrenoOld == null || !io.isEditabile())
			return null;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// crea un nuovo treno
		IDTreno newIDTreno = creaNuovoTreno();
		try {
			// setta il numero treno
			if (!setNumeroTreno(newIDTreno, nuovoNumeroTreno)) {
				// numero gia' usato da un altro treno: rollback del nuovo treno
				io.azioniManager.rollbackGruppoAzioni();
				return null;
			}
		} catch (IllegalTrainNumberException ex) {
			// rollback del nuovo treno
			io.azioniManager.rollbackGruppoAzioni();
			throw ex;
		}
		// setta i valori del treno
		setTrenoAttivo(newIDTreno, isTrenoAttivo(idTrenoOld));
		setCategoriaTreno(newIDTreno, getCategoriaTreno(idTrenoOld));
		setGestoreTreno(newIDTreno, getGestoreTreno(idTrenoOld));
		setNomeTreno(newIDTreno, getNomeTreno(idTrenoOld));
		setCollezioneTreno(newIDTreno, getCollezioneTreno(idTrenoOld));
		// Passing false reads the source train's own colour rather than its family's.
		setColoreTreno(newIDTreno, getColoreTreno(idTrenoOld, false));
		// leggi informazioni sulla composizione
		List<IDatiCambioComposizioneTreno> ldcc = getComposizioneTreno(idTrenoOld, true);
		// leggi informazioni sulla periodicita
		LinkedList<DatiPeriodicitaTreno> ldpt = getPeriodicitaTreno(idTrenoOld);
		// leggi il percorso, lo aggiusta e lo rimette
		LinkedList<DatiPercorsoLocalita> percorsoOld = getPercorso(idTrenoOld);
		LinkedList<DatiPercorsoLocalita> percorsoNew = new LinkedList<DatiPercorsoLocalita>();
		// Builds a fresh stop and arc record for each source stop, so the two trains share no
		// mutable stop objects; idTreno is left unset and filled in by controllaPercorsoTreno
		// inside setPercorsoTreno.
		for (DatiPercorsoLocalita dplOld : percorsoOld) {
			DatiPercorsoLocalita dplNew = new DatiPercorsoLocalita();
			// copia dei valori invariati
			dplNew.idLocalita = dplOld.idLocalita;
			dplNew.passaggio = dplOld.passaggio;
			dplNew.tipoPassaggio = dplOld.tipoPassaggio;
			if (dplOld.idBinarioPiazzamento != null)
				dplNew.idBinarioPiazzamento = dplOld.idBinarioPiazzamento.intValue();
			// shifting degli orari
			dplNew.oraArrivo = (dplOld.oraArrivo == null ? null : dplOld.oraArrivo + shiftOrario);
			dplNew.oraPartenza = (dplOld.oraPartenza == null ? null : dplOld.oraPartenza + shiftOrario);
			// copia dei tempi di sosta
			dplNew.tempoDiSostaMinimo = dplOld.tempoDiSostaMinimo;
			dplNew.tempoDiSostaAddizionale = dplOld.tempoDiSostaAddizionale;
			dplNew.tempoDiSostaSupplementare = dplOld.tempoDiSostaSupplementare;
			// copia dei dati pubblicati
			dplNew.arrivoPubblicato = (dplOld.arrivoPubblicato == null ? null : dplOld.arrivoPubblicato + shiftOrario);
			dplNew.partenzaPubblicata = (dplOld.partenzaPubblicata == null ? null : dplOld.partenzaPubblicata + shiftOrario);
			// The interpolation flag is copied so the new train's interpolated stops are
			// recomputed the same way as the source's.
			dplNew.orarioInterpolato = dplOld.orarioInterpolato;
			// copia dei dati del percorso sull'arco
			if (dplOld.datiPercorsoArco != null) {
				dplNew.datiPercorsoArco = new DatiPercorsoArco();
				dplNew.datiPercorsoArco.idArco = dplOld.datiPercorsoArco.idArco;
				dplNew.datiPercorsoArco.passaggio = dplOld.datiPercorsoArco.passaggio;
				dplNew.datiPercorsoArco.tempoPercorrenzaMinimo = dplOld.datiPercorsoArco.tempoPercorrenzaMinimo;
				dplNew.datiPercorsoArco.tempoPercorrenzaAddizionale = dplOld.datiPercorsoArco.tempoPercorrenzaAddizionale;
				dplNew.datiPercorsoArco.tempoPercorrenzaSupplementare = dplOld.datiPercorsoArco.tempoPercorrenzaSupplementare;
				dplNew.datiPercorsoArco.tempoPercorrenzaUlteriore = dplOld.datiPercorsoArco.tempoPercorrenzaUlteriore;
				dplNew.datiPercorsoArco.setVelocitaImpostazione(dplOld.datiPercorsoArco.getVelocitaImpostazione());
				dplNew.datiPercorsoArco.setVelocitaMassima(dplOld.datiPercorsoArco.getVelocitaMassima());
				dplNew.datiPercorsoArco.setServiceCode(dplOld.datiPercorsoArco.getServiceCode());
			}
			percorsoNew.add(dplNew);
		}
		// invia il nuovo percorso
		setPercorsoTreno(newIDTreno, percorsoNew);
		// rimetti i valori precedentemente calcolati
		for (IDatiCambioComposizioneTreno dcc : ldcc)
			setComposizioneTreno(newIDTreno, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
					dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
		// aggiusta anche la periodicita
		setPeriodicitaTreno(newIDTreno, ldpt);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return newIDTreno;

	}

	/**
	 * Appends a stop after the last one, guessing the next location from the arc graph. An empty
	 * path gets a first departure at time 0 at the first location of mapLocalita. Otherwise an arc
	 * leaving the last location is chosen: first one on the same line as the arc entering it,
	 * avoiding the arc back to the stop before; then any leaving arc, still avoiding the way back;
	 * and only as a last resort the arc back. The new stop is a through pass arriving 60 after the
	 * previous departure.
	 */
	@Override
	public void nuovoPassaggioFine(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		if (io.mapLocalita.isEmpty())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		// The live list held by the train data is edited in place; no copy is taken.
		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

		if (percorso.isEmpty()) {
			// percorso vuoto, bisogna aggiungere il primo passaggio
			// (senza archi)
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idTreno = idTreno;
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			// si piazza sempre la stessa localita', poi l'utente puo' cambiarla
			// liberamente
			dpl.idLocalita = io.mapLocalita.values().iterator().next().idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// percorso gia' definito, aggiungi l'ultimo passaggio (col
			// relativo arco)
			DatiPercorsoLocalita dplPrec2 = null;
			// dplPrec2, the stop before the last, exists only with two or more stops; it supplies
			// the incoming line and the location not to return to.
			if (percorso.size() > 1)
				// e' stato messo almeno un altro passaggio, lo consideriamo per
				// controllare le linee
				dplPrec2 = percorso.get(percorso.size() - 2);
			DatiPercorsoLocalita dplPrec = percorso.getLast();
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idTreno = idTreno;
			// se abbiamo piu' di un solo passaggio, possiamo tracciare la linea
			// ferroviaria con l'arco precedente per guessare un sensato
			// percorso
			DatiArco datiArco, da;
			Integer idArcoScartato = null;
			Integer idLineaEntrante;
			if (dplPrec2 != null) {
				// possiamo seguire la linea di binari
				int idArcoPrec2 = dplPrec2.datiPercorsoArco.idArco;
				datiArco = io.mapArchi.get(idArcoPrec2);
				idLineaEntrante = datiArco.idLinea;
				if (idLineaEntrante != null) {
					// nuovo loop per trovare l'arco uscente, se esiste
					Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
					while (iDA.hasNext()) {
						da = iDA.next();
						// Matches arcs that leave the last location and lie on the same line as
						// the incoming arc.
						if (da.idLocalitaProvenienza == dplPrec.idLocalita && idLineaEntrante.equals(da.idLinea)) {
							// abbiamo la localita' di provenienza e il codice
							// della linea, resta da escludere l'arco che
							// torna al passaggio precedente
							if (dplPrec2.idLocalita == da.idLocalitaDestinazione)
								// arco che ci porta al precedente passaggio,
								// ignoriamolo (il che vuol dire CONTINUARE
								// nel loop, non cosiderare questo arco)
								continue;
							dpl.idLocalita = da.idLocalitaDestinazione;
							// The chosen arc is stored on the previous last stop, because a stop's
							// datiPercorsoArco is the arc leaving it.
							dplPrec.datiPercorsoArco = new DatiPercorsoArco();
							dplPrec.datiPercorsoArco.idArco = da.idArco;
							break; // loop
						}
					}
				}
			}
			// Runs when no line-following arc was found or when the path had only one stop.
			if (dplPrec.datiPercorsoArco == null) {
				// non siamo riusciti ad usare il percorso precedente
				Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
				while (iDA.hasNext()) {
					da = iDA.next();
					if (da.idLocalitaProvenienza == dplPrec.idLocalita) {
						if (dplPrec2 != null && da.idLocalitaDestinazione == dplPrec2.idLocalita) {
							// l'arco e' lo stesso quello precendete (evitiamo
							// di fare andata e ritorno, ma lo salviamo
							// momentaneamente per implementarlo se non troviamo
							// altre strade)
							idArcoScartato = da.idArco;
							continue;
						}
						// arco che usciva dalla stessa localita'
						dpl.idLocalita = da.idLocalitaDestinazione;
						dplPrec.datiPercorsoArco = new DatiPercorsoArco();
						dplPrec.datiPercorsoArco.idArco = da.idArco;
						break;
					}
				}
				if (idArcoScartato != null && dplPrec.datiPercorsoArco == null) {
					// andata e ritorno
					dpl.idLocalita = io.mapArchi.get(idArcoScartato).idLocalitaDestinazione;
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					dplPrec.datiPercorsoArco.idArco = idArcoScartato;
				}
			}
			// A last stop that was a terminal arrival has no departure; it becomes a through pass
			// departing at its arrival time so the new stop can be timed from it.
			if (dplPrec.oraPartenza == null) {
				dplPrec.tipoPassaggio = TipoPassaggio.TRANSITO;
				// alla fine la partenza coincide con l'arrivo
				dplPrec.oraPartenza = dplPrec.oraArrivo;
			}
			// per il nuovo passaggio, segue il precedente con 1 ora di
			// passaggio
			dpl.oraArrivo = dplPrec.oraPartenza + 60; // 60 minuti di percorrenza
			dpl.oraPartenza = dpl.oraArrivo; // partenza ipsa data
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			percorso.addLast(dpl);
			// Both locations touched by the new leg need permission.
			io.permessi.checkPermessoLocalita(dplPrec.idLocalita);
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			// controlliamo se il vecchio percorso era stato influenzato dal
			// giro treni corrispondente
			DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, dplPrec.passaggio);
			if (dtc != null)
				// deve essere eliminato
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
		}
		// segniamo il treno e il percorso come modificati
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		// Normalisation renumbers passes and makes the new last stop an arrival unless its
		// location is a border station.
		controllaPercorsoTreno(idTreno, percorso);
		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * Prepends a stop before the first one, using the first arc found in mapArchi that enters the
	 * first location, with no line preference. The new stop departs 60 before the first stop's
	 * arrival. Afterwards number changes and composition changes are shifted by the number of
	 * stops actually added, so they stay on the same physical stops.
	 */
	@Override
	public void nuovoPassaggioInizio(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		// Size before the edit; normalisation may drop stops, so the shift below uses the real
		// difference instead of assuming 1.
		int oldPercorsoSize = percorso.size();

		if (percorso.isEmpty()) {
			// percorso vuoto, bisogna aggiungere il primo passaggio
			// (senza archi)
			if (io.mapLocalita.isEmpty())
				return;
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			// si piazza sempre la stessa localita', poi l'utente puo' cambiarla
			// liberamente
			dpl.idLocalita = io.mapLocalita.values().iterator().next().idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// percorso gia' definito, aggiungi il primo passaggio (col
			// relativo arco)
			DatiPercorsoLocalita dplNext = percorso.getFirst();
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			DatiArco da;
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			// The loop ends at the first match because its condition tests the arc record just
			// assigned.
			while (iDA.hasNext() && dpl.datiPercorsoArco == null) {
				da = iDA.next();
				if (da.idLocalitaDestinazione == dplNext.idLocalita) {
					// arco che entra nella localita' del primo passaggio
					dpl.idLocalita = da.idLocalitaProvenienza;
					dpl.datiPercorsoArco = new DatiPercorsoArco();
					dpl.datiPercorsoArco.idArco = da.idArco;
				}
			}
			// A first stop that was a pure departure gets an arrival equal to its departure and
			// becomes a through pass, so the new stop can be timed before it.
			if (dplNext.oraArrivo == null) {
				dplNext.tipoPassaggio = TipoPassaggio.TRANSITO;
				// alla fine l'arrivo coincide con la partenza
				dplNext.oraArrivo = dplNext.oraPartenza;
			}
			// il nuovo passaggio precede il successivo di 1 ora
			dpl.oraPartenza = dplNext.oraArrivo - 60; // 60 minuti di percorrenza
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			percorso.addFirst(dpl);
			io.permessi.checkPermessoLocalita(dplNext.idLocalita);
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			// controlliamo se il vecchio percorso era stato influenzato dal
			// giro treni corrispondente
			DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, 1);
			if (dtc != null)
				// deve essere eliminato
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
		}
		// segniamo il treno e il percorso come modificati
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		// sposta i cambi numero e composizione di quanti passaggi sono stati
		// effettivamente aggiunti
		DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);
		int passaggiAggiunti = percorso.size() - oldPercorsoSize;
		// Number changes move only when there are several and the old path had more than one stop;
		// a change from pass 1 stays at 1 so the train keeps a number from its new first stop.
		// Example: changes at 1 and 4 with one stop added become 1 and 5.
		if (dt.cambiNumero.size() > 1) {
			if (oldPercorsoSize > 1)
				for (DatiCambioNumero dcn : dt.cambiNumero)
					if (dcn.daPassaggio > 1)
						// inutile spostare i cambi numero che passavano da 1
						// (prima partenza)
						dcn.daPassaggio += passaggiAggiunti;
		}
		// Composition changes move by the same amount through the train data.
		dt.shiftCambiComposizioneTreno(passaggiAggiunti);

		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * Extends the path along the line of its last arc for as long as a continuation exists. It
	 * needs at least two stops, and the stop before the last must have an arc whose line is set.
	 * Each round looks for an arc leaving the last location on that line, ignoring one leading
	 * back to the stop before, and appends a through pass 60 after the previous departure, or
	 * arrival when there is none.
	 */
	@Override
	public void nuoviPassaggiLinea(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);

		if (percorso.size() < 2)
			// servono almeno due passaggi per individuare la linea
			return;

		if (io.mapLocalita.isEmpty())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		// percorso gia' definito, aggiungi i passaggi lungo linea
		DatiPercorsoLocalita dplPrec2 = null;
		if (percorso.size() > 1)
			// dovrebbe essere sempre cosi'!
			dplPrec2 = percorso.get(percorso.size() - 2);
		DatiPercorsoLocalita dplPrec = percorso.getLast();

		// se abbiamo piu' di un solo passaggio, possiamo tracciare la linea
		// ferroviaria con l'arco precedente per guessare un sensato
		// percorso
		DatiArco datiArco, da;
		int numeroArchiUscenti;
		// Without an arc into the last stop there is no line to follow, so nothing changes and no
		// group is opened.
		if (dplPrec2 == null || dplPrec2.datiPercorsoArco == null)
			return;

		datiArco = io.mapArchi.get(dplPrec2.datiPercorsoArco.idArco);
		Integer idLinea = datiArco.idLinea;
		if (idLinea == null)
			return;

		io.permessi.checkPermessoLocalita(dplPrec.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		// Seeded with 1 so the first round runs; each round recounts from 0.
		numeroArchiUscenti = 1; // si prosegue finche' si trova un arco
		// uscente sulla linea
		while (numeroArchiUscenti == 1) {
			numeroArchiUscenti = 0;
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			// nuovo loop per trovare l'arco uscente, se esiste
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			// The scan stops at the first arc it stores, so the count ends at 1 whenever a
			// non-returning arc on the line was found and at 0 otherwise; the outer loop therefore
			// runs until the line has no continuation.
			while (iDA.hasNext() && dplPrec.datiPercorsoArco == null) {
				da = iDA.next();
				if (da.idLocalitaProvenienza == dplPrec.idLocalita && Objects.equals(da.idLinea, idLinea)) {
					// abbiamo la localita' di provenienza e il codice della
					// linea
					numeroArchiUscenti++;
					if (da.idLocalitaDestinazione == dplPrec2.idLocalita) {
						// l'arco ci riporta al penultimo passaggio
						numeroArchiUscenti--;
						continue;
					}
					dpl.idLocalita = da.idLocalitaDestinazione;
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					dplPrec.datiPercorsoArco.idArco = da.idArco;
				}
			}
			// per il nuovo passaggio, segue il precedente con 1 ora di
			// passaggio
			dpl.oraArrivo = (dplPrec.oraPartenza == null ? dplPrec.oraArrivo : dplPrec.oraPartenza) + 60; // 60
			// minuti
			// di
			// percorrenza
			dpl.oraPartenza = dpl.oraArrivo; // partenza
			// ipsa
			// data
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.addLast(dpl);
			// The appended stop becomes the new last stop and the old last becomes the stop to
			// avoid returning to.
			dplPrec2 = dplPrec;
			dplPrec = dpl;
		} // aggiunta esaurita

		controllaPercorsoTreno(idTreno, percorso);
		// controlliamo se il vecchio percorso era stato influenzato dal giro
		// treni corrispondente
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, dplPrec.passaggio);
		if (dtc != null)
			// deve essere eliminato
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		// rimettiamo interamente il percorso modificato
		((DatiTrenoSingolo) io.mapTreni.get(idTreno)).setPercorso(percorso);
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);

		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * Removes the first stop of a single train. The second stop loses its published arrival as it
	 * becomes the start. Number changes move down by the stops removed; if the second change then
	 * starts at pass 1 or earlier, the first change is dropped and the remaining first is pinned
	 * to pass 1. Example: changes at 1 and 2 with one stop removed; the second number now applies
	 * from the start.
	 */
	@Override
	public void rimuoviPassaggioInizio(IDTreno idTreno) throws PermessiException {
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		io.permessi.checkPermessoLocalita(percorso.getFirst().idLocalita);
		if (percorso.size() > 1){
			io.permessi.checkPermessoLocalita(percorso.get(1).idLocalita);
		}
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);
		if (percorso.size() > 1)
			percorso.get(1).arrivoPubblicato = null;
		int oldPercorsoSize = percorso.size();

		percorso.removeFirst();
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
		// Normalisation may drop more than one stop, for instance interpolated stops now at the
		// head, so the count comes from the sizes.
		int passaggiRimossi = oldPercorsoSize - percorso.size();
		if (dt.cambiNumero.size() > 1){
			for (DatiCambioNumero dcn : dt.cambiNumero)
				if (dcn.daPassaggio > passaggiRimossi)
					dcn.daPassaggio -= passaggiRimossi;
			if (dt.cambiNumero.get(1).daPassaggio <= 1){
				dt.cambiNumero.removeFirst();
				dt.cambiNumero.getFirst().daPassaggio = 1;
			}
		}
		// Composition changes move back by the same amount.
		dt.shiftCambiComposizioneTreno(-passaggiRimossi);

		// The connection registered at pass 1 is removed.
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, 1);
		if (dtc != null)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * Removes the last stop of a single train; the new last stop loses its published departure.
	 * Number changes starting after the new path length are dropped and any connection at the
	 * removed pass is deleted. Composition changes are not shifted, because the remaining passes
	 * keep their numbers.
	 */
	@Override
	public void rimuoviPassaggioFine(IDTreno idTreno) throws PermessiException {
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		int ultimoPassaggio = 0;
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		io.permessi.checkPermessoLocalita(percorso.getLast().idLocalita);
		if (percorso.size() > 1){
			io.permessi.checkPermessoLocalita(percorso.get(percorso.size() - 2).idLocalita);
		}
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);
		if (percorso.size() > 1)
			percorso.get(percorso.size() - 2).partenzaPubblicata = null;

		// The removed stop's pass is kept to find its connection below.
		ultimoPassaggio= percorso.removeLast().passaggio;
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
		if (dt.cambiNumero.size() > 1){
			Iterator<DatiCambioNumero> idcn = dt.cambiNumero.iterator();
			while (idcn.hasNext()){
				DatiCambioNumero dcn = idcn.next();
				// Example: 5 stops become 4; a change from pass 5 is dropped while one from pass 4
				// stays.
				if (dcn.daPassaggio > percorso.size())
					idcn.remove();
			}
		}
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, ultimoPassaggio);
		if (dtc != null)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Replaces a single train's whole path with the given list after normalising it. An empty
	 * result after normalisation changes nothing. Permission is needed on the train and on every
	 * location of both the old and the new path. The stored list object is kept and refilled, so
	 * holders of it see the new stops; all connections of the train are removed and the RTC data
	 * is reset.
	 */
	@Override
	public void setPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso) throws PermessiException {
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		if (percorso == null)
			return;
		// Normalisation runs before the permission checks and before the backup, and it changes
		// the caller's list.
		controllaPercorsoTreno(idTreno, percorso);
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		LinkedList<DatiPercorsoLocalita> percorsoOld = io.mapTreni.get(idTreno).getPercorsoTreno();
		for (DatiPercorsoLocalita dpl : percorsoOld)
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
		for (DatiPercorsoLocalita dpl : percorso)
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);
		// Clearing and refilling keeps the list object held by the train data and by any caller of
		// getPercorso.
		percorsoOld.clear();
		percorsoOld.addAll(percorso);

		List<DatiTrenoCorrispondente> ldtc = io.manovre.getGiroTreni(idTreno);
		for (DatiTrenoCorrispondente dtc : ldtc)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		resetRTCTimeAndFolder(idTreno);

		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	/**
	 * Normalises with each error printed to standard output.
	 */
	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso) {
		controllaPercorsoTreno(idTreno, percorso, System.out::println);
	}
	/**
	 * @param idTreno il treno da controllare
	 * @param percorso il percorso da verificare e correggere
	 * @param errorSink funzione da eseguire in caso d'errore
	 */
	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, Consumer<? super String> errorSink) {
		// Adapts a one-argument sink by appending the location id after " @ ".
		controllaPercorsoTreno(idTreno, percorso, (t, u) -> errorSink.accept(t + " @ " + u));
	}

	/**
	 * @param idTreno il treno da controllare
	 * @param percorso il percorso da verificare e correggere
	 * @param errorSink funzione da eseguire in caso d'errore
	 */
	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, BiConsumer<? super String, Integer> errorSink) {
		if (percorso.isEmpty())
			return;
		DatiPercorsoLocalita dplI;
		//elimino passaggi interpolati iniziali e finali
		do{
			dplI = percorso.getFirst();
			if (dplI.orarioInterpolato){
				errorSink.accept("Passaggio interpolato in testa", dplI.idLocalita);
				percorso.removeFirst();
			}
		}while (dplI.orarioInterpolato);

		do{
			dplI = percorso.getLast();
			if (dplI.orarioInterpolato){
				errorSink.accept("Passaggio interpolato in coda", dplI.idLocalita);
				percorso.removeLast();
			}
		}while (dplI.orarioInterpolato);
		Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
		int passaggio = 1;
		while (iDPL.hasNext()){
			DatiPercorsoLocalita dpl = iDPL.next();
			dpl.idTreno = idTreno;
			if (dpl.datiPercorsoArco != null)
				dpl.datiPercorsoArco.idTreno = idTreno;
			if (passaggio > 1 || passaggio < percorso.size())
				if (dpl.oraArrivo == null && dpl.oraPartenza == null){
					errorSink.accept("Ora di arrivo o ora di partenza mancante al passaggio " + passaggio, dpl.idLocalita);
					iDPL.remove();
				} else {
					if (dpl.oraArrivo == null)
						dpl.oraArrivo = dpl.oraPartenza;
					if (dpl.oraPartenza == null)
						dpl.oraPartenza = dpl.oraArrivo;
				}
			// Removal also needs a time, which guarantees the stop was not already removed just
			// above, since Iterator.remove may run only once per element.
			if (!io.mapLocalita.containsKey(dpl.idLocalita))
				if (dpl.oraArrivo != null || dpl.oraPartenza != null){
					errorSink.accept("Località sconosciuta al passaggio " + passaggio, dpl.idLocalita);
					iDPL.remove();
				}
			passaggio ++;
		}
		iDPL = percorso.iterator();
		DatiPercorsoLocalita dplPrec = null;
		passaggio = 1;
		while (iDPL.hasNext()){
			DatiPercorsoLocalita dpl = iDPL.next();
			if (dplPrec != null){
				// An arc id of 0 counts as no arc. A stored arc that does not run from this stop's
				// location to the next is replaced by the last arc in mapArchi that does; if none
				// exists, the next stop is removed, the old arc id is restored and dplPrec stays,
				// so the stop after is checked against the same predecessor.
				if (dplPrec.datiPercorsoArco != null && dplPrec.datiPercorsoArco.idArco != 0){
					DatiArco da = io.mapArchi.get(dplPrec.datiPercorsoArco.idArco);
					if (da.idLocalitaProvenienza != dplPrec.idLocalita || da.idLocalitaDestinazione != dpl.idLocalita){
						int oldArco = dplPrec.datiPercorsoArco.idArco;
						dplPrec.datiPercorsoArco.idArco = 0;
						for (DatiArco da2 : io.mapArchi.values())
							if (da2.idLocalitaProvenienza == dplPrec.idLocalita)
								if (da2.idLocalitaDestinazione == dpl.idLocalita)
									dplPrec.datiPercorsoArco.idArco = da2.idArco;

						if (dplPrec.datiPercorsoArco.idArco <= 0){
							errorSink.accept("Arco sconosciuto al passaggio " + passaggio, dpl.idLocalita);
							dpl = null;
							iDPL.remove();
							dplPrec.datiPercorsoArco.idArco = oldArco;
						}
					}
				}else{
					// A stop with no arc gets a fresh arc record holding the last joining arc
					// found; when none joins, the record is cleared and the next stop is dropped.
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					for (DatiArco da : io.mapArchi.values())
						if (da.idLocalitaProvenienza == dplPrec.idLocalita)
							if (da.idLocalitaDestinazione == dpl.idLocalita)
								dplPrec.datiPercorsoArco.idArco = da.idArco;
					if (dplPrec.datiPercorsoArco.idArco <= 0){
						dplPrec.datiPercorsoArco = null;
						errorSink.accept("Arco mancante al passaggio " + passaggio, dpl.idLocalita);
						dpl = null;
						iDPL.remove();
					}
				}
			}
			// A removed stop never becomes the predecessor of the next one.
			if (dpl != null)
				dplPrec = dpl;
			passaggio ++;
		}
		if (!percorso.isEmpty()){
			// The last stop has no leg after it.
			percorso.getLast().datiPercorsoArco = null;
		}
		passaggio = 1;
		for (DatiPercorsoLocalita dpl : percorso){
			// Passes are renumbered 1 to n in list order and copied onto each arc, so stored pass
			// numbers always match list positions.
			dpl.passaggio = passaggio;
			if (dpl.datiPercorsoArco != null)
				dpl.datiPercorsoArco.passaggio = passaggio;
			passaggio++;
		}
		// After the loop passaggio holds the last pass number.
		passaggio--;
		if (percorso.size() > 1){
			DatiPercorsoLocalita dplLast = percorso.getLast();
			DatiLocalita dl = io.mapLocalita.get(dplLast.idLocalita);
			// A border station at either end keeps both times and its type; elsewhere the last
			// stop becomes an arrival without departure and the first a departure without arrival.
			if (!dl.stazioneDiConfine){
				dplLast.oraPartenza = null;
				dplLast.tipoPassaggio = TipoPassaggio.ARRIVO;
			}
			DatiPercorsoLocalita dplFirst = percorso.getFirst();
			dl = io.mapLocalita.get(dplFirst.idLocalita);
			if (!dl.stazioneDiConfine){
				dplFirst.oraArrivo = null;
				dplFirst.tipoPassaggio = TipoPassaggio.PARTENZA;
			}
			// Interior stops typed as departure or arrival become through passes with both times
			// equal, keeping the departure when it exists.
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.passaggio > 1 && dpl.passaggio < passaggio){
					if (dpl.tipoPassaggio.isPartenza() || dpl.tipoPassaggio.isArrivo()){
						dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
						if (dpl.oraPartenza == null)
							dpl.oraPartenza = dpl.oraArrivo;
						else
							dpl.oraArrivo = dpl.oraPartenza;
					}
				}
			//correggo gli orari negativi
			while (percorso.getFirst().oraPartenza < 0)
				for (DatiPercorsoLocalita dpl : percorso){
					if (dpl.oraArrivo != null)
						dpl.oraArrivo += 86400;
					if (dpl.oraPartenza != null)
						dpl.oraPartenza += 86400;
				}
			//correggo gli orari >= 24 ore alla prima fermata
			while (percorso.getFirst().oraPartenza >= 86400)
				for (DatiPercorsoLocalita dpl : percorso){
					if (dpl.oraArrivo != null)
						dpl.oraArrivo -= 86400;
					if (dpl.oraPartenza != null)
						dpl.oraPartenza -= 86400;
				}
			//correggo gli orari in arrivo rispetto a quelli precedenti
			int partenzaPrecedente = -1;
			for (DatiPercorsoLocalita dpl : percorso){
				if (!dpl.tipoPassaggio.isPartenza()){
					while (dpl.oraArrivo <= partenzaPrecedente)
						if (dpl.oraArrivo == partenzaPrecedente){
							dpl.oraArrivo++;
							if (dpl.oraPartenza != null)
								dpl.oraPartenza++;
						}else
							dpl.oraArrivo += 86400;
				}
				if (!dpl.tipoPassaggio.isArrivo()){
					if (!dpl.tipoPassaggio.isPartenza()){
						//correggo le partenze che precedono l'arrivo
						while (dpl.oraPartenza < dpl.oraArrivo)
							dpl.oraPartenza += 86400;
					}
					partenzaPrecedente = dpl.oraPartenza;
				}
			}
			//riduco gli scarti di più di un giorno rispetto ai passaggi precedenti
			partenzaPrecedente = -1;
			for (DatiPercorsoLocalita dpl1 : percorso){
				if (dpl1.oraArrivo != null && dpl1.oraPartenza != null)
					if (dpl1.oraPartenza - dpl1.oraArrivo > 86400){
						int g = dpl1.oraArrivo / 86400;
						dpl1.oraPartenza = dpl1.oraPartenza % 86400 + g * 86400;
					}
				int riduzione = 0;
				for (DatiPercorsoLocalita dpl2 : percorso){
					if (dpl2.passaggio == dpl1.passaggio + 1){
						if (dpl2.oraArrivo - dpl1.oraPartenza > 86400)
							riduzione = (dpl2.oraArrivo - dpl1.oraPartenza) / 86400;
					}
					if (riduzione > 0){
						if (dpl2.oraArrivo != null) dpl2.oraArrivo -= (riduzione * 86400);
						if (dpl2.oraPartenza != null) dpl2.oraPartenza -= (riduzione * 86400);
					}
				}
			}
			// cancello i binari che non esistono più
			for (DatiPercorsoLocalita dpl : percorso){
				Map<Integer, DatiBinario> binariStazione = io.getInfrastruttura().getBinariStazione(dpl.idLocalita);
				if (binariStazione.isEmpty() && !io.getInfrastruttura().isStazione(dpl.idLocalita))
					dpl.idBinarioPiazzamento = null;
			}

			// controllo i binari piazzamento
			for (DatiPercorsoLocalita dpl : percorso){
				if (!io.getInfrastruttura().isStazione(dpl.idLocalita) && !io.getInfrastruttura().isBivio(dpl.idLocalita)){
					MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
					Integer idArcoIngresso = dpl.passaggio == 1 ? null : percorso.get(dpl.passaggio - 2).datiPercorsoArco.idArco;
					Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
					LinkedList<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
					dpl.idBinarioPiazzamento = binariDefault.isEmpty() ? null : binariDefault.getFirst();
				}
			}

			// Interpolated stops take the setting speed of the last earlier non-interpolated stop
			// with an arc; before any such stop the value is null. Maximum speed is handled the
			// same way below.
			Integer lastVelocitaImpostazione = null;
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.datiPercorsoArco != null)
					if (dpl.orarioInterpolato)
						dpl.datiPercorsoArco.setVelocitaImpostazione(lastVelocitaImpostazione);
					else
						lastVelocitaImpostazione = dpl.datiPercorsoArco.getVelocitaImpostazione();

			Integer lastVelocitaMassima = null;
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.datiPercorsoArco != null)
					if (dpl.orarioInterpolato)
						dpl.datiPercorsoArco.setVelocitaMassima(lastVelocitaMassima);
					else
						lastVelocitaMassima = dpl.datiPercorsoArco.getVelocitaMassima();

		}
	}

    /**
     * Sets the number used from a pass onward on a single train. Null id, family trains, a locked
     * scenario, a pass outside 1 to last (or other than 1 on an empty path) and numbers with a
     * comma throw IllegalArgumentException. The number is normalised by numeriTrenoHelper; if
     * another train holds it, false is returned with no changes. Permissions cover the train and
     * every location from that pass on.
     */
    @Override
    public boolean setCambioNumero(IDTreno idTreno, int passaggio, String numero) throws PermessiException, IllegalTrainNumberException {
        if(idTreno == null){
            throw new IllegalArgumentException(io.testi.getString("InterfacciaOrario.numeroTrenoInesistente"));
        }
        if(!idTreno.isTrenoSingolo()){
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.trenoNonSingolo"), numero));
        }
        if(!io.isEditabile()){
            throw new IllegalArgumentException(io.testi.getString("InterfacciaOrario.scenarioBloccato"));
        }
        
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if((percorso.isEmpty() && passaggio != 1) || (!percorso.isEmpty() && (passaggio < 1 || passaggio > percorso.getLast().passaggio))){
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.erroreModificaNumeroTrenoPassaggio"), numero, passaggio));
        }
        
        // Numbers containing a comma are refused; getIDTrenoDaNumeroGlobMultiplo splits its input
        // at commas, so such a number could not be looked up there.
        if(numero.lastIndexOf(',') >= 0){
            //the numero is invalid
            throw new IllegalArgumentException(MessageFormat.format(io.testi.getString("InterfacciaOrario.erroreModificaNumeroTrenoPassaggio"), numero, passaggio));
        }
        
        numero = io.numeriTrenoHelper.fixTrainNumber(numero);
        // The duplicate check uses the normalised number; the train's own current number is not a
        // conflict.
        IDTreno idT = io.cacheMapNumeriTreno.get(numero);
        if(idT != null && !idT.equals(idTreno)){
            return false;
        }
        //possiamo procedere!
        io.permessi.checkPermessoTreno(idTreno);//controlliamo il permesso con il treno
        for(DatiPercorsoLocalita dpl : percorso){
            if(dpl.passaggio >= passaggio){
                io.permessi.checkPermessoLocalita(dpl.idLocalita);
            }
        }
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        setCambioNumeroPriv(idTreno, passaggio, numero);//possiamo iniziare a modificare
        io.treniModificati.add(idTreno);
        try {
            // Rebuilds the number cache for this train; a duplicate reported here prints a message
            // and ends the process with System.exit(0).
            io.cache.invalidaCacheNumeriTreno(idTreno, null);
        } catch (NumeroTrenoDuplicatoException ex) {
            //irreversible error while changing name: exit
            System.out.println("Fatal error: train with duplicate number during a rename operation! Closing program.");
            System.exit(0);
        }
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Writes a number change without checks. An empty list gets a single change from pass 1,
     * whatever pass was asked. Otherwise an entry at exactly that pass is overwritten, or a new
     * entry is added and the list sorted by the entries' natural order. The result is compacted so
     * consecutive entries never repeat a number. Example: changes 1:A and 4:B; setting pass 4 to A
     * leaves only 1:A.
     */
    private void setCambioNumeroPriv(IDTreno idTreno, int passaggio, String numero){
        //qui possiamo scrivere in tranquillità
        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        
        if(dt.cambiNumero.isEmpty()){
            DatiCambioNumero dcn = new DatiCambioNumero();
            dcn.daPassaggio = 1;
            dcn.idTreno = idTreno;
            dcn.numero = numero;
            dt.cambiNumero.add(dcn);
        } else {
            boolean modificato = false;
            for(DatiCambioNumero dcn : dt.cambiNumero){
                if(dcn.daPassaggio == passaggio){
                    dcn.numero = numero;
                    modificato = true;
                }
            }
            if(!modificato){
                DatiCambioNumero dcn = new DatiCambioNumero();
                dcn.daPassaggio = passaggio;
                dcn.idTreno = idTreno;
                dcn.numero = numero;
                dt.cambiNumero.add(dcn);
                Collections.sort(dt.cambiNumero);//ordiniamo di nuovo i cambi numero
            }
        }
        //compattiamo l'ArrayList<DatiCambioNumero>
        dt.cambiNumero = compattaCambiNumero(dt.cambiNumero);
    }

    /**
     * Sets the base number. For a family train, null clears its own number so the family's
     * computed number applies again; for a single train null throws. A non-null number is
     * normalised and refused with false when another train id holds it. Single trains get it as
     * the change from pass 1 through setCambioNumeroPriv; family trains store it as numeroTreno.
     * Both rebuild the number cache and end the process on a reported duplicate.
     */
    @Override
    public boolean setNumeroTreno(IDTreno idTreno, String numero) throws PermessiException, IllegalTrainNumberException {
        if(!io.isEditabile()){
            throw new IllegalArgumentException();//lo scenario non è editabile
        }
        if(numero == null){
            //cancelliamo il numero della famiglia
            if(idTreno.isTrenoSingolo()){
                throw new IllegalArgumentException();//numero non può essere nullo per treni singoli
            }
            io.permessi.checkPermessoTrenoLocalita(idTreno);//controllo a 2
            boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            // The cast relies on the id mapping to family data, since single trains were rejected
            // just above.
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//valore gia controllato sopra
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            dft.numeroTreno = null;//finalmente settiamo a null il numero treno famiglia
            
            io.famiglieModificate.add(dft.idFamiglia);
            try {
                //invalidiamo la cache delle famiglie
                io.cache.invalidaCacheNumeriTreno(null, dft.idFamiglia);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: famiglia con nome duplicato durante un rinomina");
                System.exit(0);
            }
            if(!gruppoAzioniAperto){
                io.azioniManager.commitGruppoAzioni();
            }
            return true;
        }
        
        numero = io.numeriTrenoHelper.fixTrainNumber(numero);
        IDTreno idTrenoDup = io.cacheMapNumeriTreno.get(numero);
        // Compares by getIDTreno rather than equals, so any IDTreno with the same numeric id
        // counts as the same train.
        if(idTrenoDup != null && idTrenoDup.getIDTreno() != idTreno.getIDTreno()){
            return false;
        }
        //poco importa se il numero è uguale per i treni delle famiglie
        //modifichiamo il nome, comunque
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        if(idTreno.isTrenoSingolo()){
            io.permessi.checkPermessoTrenoLocalita(idTreno);//check controllo a 2
            io.azioniManager.backupTreno(idTreno);
            // The base number is the change from pass 1; later number changes are kept.
            setCambioNumeroPriv(idTreno, 1, numero);
            io.treniModificati.add(idTreno);
            try {
                //invalidiamo la cache, comunque...
                io.cache.invalidaCacheNumeriTreno(idTreno, null);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: treno con nome duplicato durante un rinomina");
                System.exit(0);
            }
        } else {
            io.permessi.checkPermessoFamigliaLocalita(idTreno.getIDFamiglia());//check controllo a 2 per le famiglie
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//impossibile controllare il permesso in questo caso, utilizziamo quello della famiglia
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            dft.numeroTreno = numero;
            io.famiglieModificate.add(dft.idFamiglia);
            try {
                //invalidiamo la cache delle famiglie
                io.cache.invalidaCacheNumeriTreno(null, dft.idFamiglia);
            } catch (NumeroTrenoDuplicatoException ex) {
                //irreversible error while changing name: exit
                System.out.println("Errore irreversibile: treno di una famiglia con nome duplicato durante un rinomina");
                System.exit(0);
            }
        }
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Sets a colour on a single or family train; returns false only for null or unknown ids. It
     * backs up and marks the train or family modified even when the colour is unchanged.
     */
    @Override
    public boolean setColoreTreno(IDTreno idTreno, Color color) throws PermessiException {
        if(idTreno == null || !io.mapTreni.containsKey(idTreno)){
            return false;
        }
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto){
            io.azioniManager.iniziaGruppoAzioni();
        }
        //all ok
        //possiamo procedere
        if(idTreno.isTrenoSingolo()){
            //dobbiamo per forza controllare il permesso di tutto il percorso!
            io.permessi.checkPermessoTrenoLocalita(idTreno);//controllo a 2 per il treno
            io.azioniManager.backupTreno(idTreno);
            //cambiare il colore non dovrebbe cambiare i risultati...
            //comunque sia lo aggiungiamo alla lista
            io.treniModificati.add(idTreno);
        } else {
            //dobbiamo controllare il permesso della famiglia
            io.permessi.checkPermessoFamigliaLocalita(idTreno.getIDFamiglia());//controllo a 2 per le famiglie
            DatiTrenoFamiglia dft = (DatiTrenoFamiglia)io.mapTreni.get(idTreno);//ec dentro di qua di certo le famiglie sn buone
            io.azioniManager.backupFamiglia(dft.idFamiglia);
            //modifichiamo la famiglia
            io.famiglieModificate.add(dft.idFamiglia);
        }
        // The colour is written on the train data in both branches; for family trains only the
        // family is marked modified.
        io.mapTreni.get(idTreno).setColor(color);
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Removes the number change starting at a pass from a single train. With one change or none
     * nothing happens, so a train always keeps a number. After removal the first remaining change
     * is pinned to pass 1 and the list compacted. Example: 1:A, 3:B, 5:A; removing 3 leaves 1:A
     * and 5:A, which compact to 1:A.
     */
    @Override
    public void eliminaCambioNumero(IDTreno idTreno, int passaggio) throws PermessiException {
        if(idTreno == null){
            throw new IllegalArgumentException("Train number does not exist");
        }
        if(!idTreno.isTrenoSingolo()){
            throw new IllegalArgumentException("Train " + getNumeroTreno(idTreno) + " is not a single train");
        }
        if(!io.isEditabile()){
            throw new IllegalArgumentException("Scenario is not editable");
        }
        io.permessi.checkPermessoTreno(idTreno);
        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if(dt.cambiNumero.size() > 1){
            //possiamo eliminare
            
            boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            Iterator<DatiCambioNumero> iDCN = dt.cambiNumero.iterator();
            while(iDCN.hasNext()){
                DatiCambioNumero dcn = iDCN.next();
                if(dcn.daPassaggio == passaggio){
                    iDCN.remove();
                }
            }
            // If the pass-1 change was the one removed, the next change becomes the first and is
            // moved to pass 1 so the train has a number from its first stop.
            dt.cambiNumero.getFirst().daPassaggio = 1;//per sicurezza!
            dt.cambiNumero = compattaCambiNumero(dt.cambiNumero);
            //segnaliamo comunque sia a: treni
            io.treniModificati.add(idTreno);
            try {
                //invalido la cache numeri treno
                io.cache.invalidaCacheNumeriTreno(idTreno, null);
            } catch (NumeroTrenoDuplicatoException ex) {
                //errore irreversibile
                System.out.println("Errore irreversibile: errore numero duplicato durante un'eliminazione di cambio numero");
                System.exit(0);
            }
            if(!gruppoAzioniAperto){
                io.azioniManager.commitGruppoAzioni();
            }
        }//puo essere uno solo!
    }

    /**
     * Keeps the first of each run of equal consecutive numbers, preserving order. Example: A, A,
     * B, A gives A, B, A.
     */
    private LinkedList<DatiCambioNumero> compattaCambiNumero(List<DatiCambioNumero> ldcn) {
        LinkedList<DatiCambioNumero> risultato = new LinkedList<>();//non sappiamo quali saranno i dati inseriti
        String numeroPrecedente = "";
        for(DatiCambioNumero dcn : ldcn){
            if(!dcn.numero.equals(numeroPrecedente)){
                risultato.add(dcn);
                numeroPrecedente = dcn.numero;//in questo caso riportiamo il numero treno precedente
            }
        }
        return risultato;
    }

    /**
     * Exact lookup in the number cache after trimming; null gives null.
     */
    @Override
    public IDTreno getIDTrenoDaNumero(String numero) {
        if(numero == null){
            return null;
        }
        return io.cacheMapNumeriTreno.get(numero.trim());
    }

    /**
     * With * or ? the text is turned into a regex by Glob and matched against every cached number;
     * matches come back ordered by number text through the TreeMap, so "10" precedes "9". Without
     * wildcards it is an exact, untrimmed lookup returning zero or one id.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
        if(glob.contains("*") || glob.contains("?")){
            //search with *
            Pattern pattern = Glob.createPatternFromGlob(glob);
            Map<String,IDTreno> map = new TreeMap<>();//it's sorted
            for(Map.Entry<String,IDTreno> entry : io.cacheMapNumeriTreno.entrySet()){
                String numeroTreno = entry.getKey();
                if(pattern.matcher(numeroTreno).matches()){
                    //it's a match! insert into results
                    map.put(numeroTreno, entry.getValue());
                }
            }
            return new LinkedHashSet<>(map.values());
        } else {
            //"normal" behaviour
            IDTreno idTreno = io.cacheMapNumeriTreno.get(glob);
            if(idTreno == null){
                return Collections.emptySet();
            } else {
                return Collections.singleton(idTreno);
            }
        }
    }

    /**
     * Resolves a list of numbers and patterns separated by commas or line breaks. Blank input
     * returns all trains. Plain entries are looked up exactly after trimming; patterns are matched
     * against every cached number. Every entry with no result is reported to errorSink. Results
     * are grouped by entry position, ordered within an entry by the TreeMultimap's ordering of
     * ids, and duplicates collapse in the LinkedHashSet.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink) {
        //short-circuit if we want all trains:
        if(globMultiplo.trim().isEmpty()){
            return new HashSet<>(io.treni.getListaIDTreni());
        }
        
        // Line breaks become commas so both separators split the same way.
        String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");
        //initialize necessary data:
        //extract Patterns and put normal train numbers directly into result:
        Map<Integer,Pattern> patterns = new TreeMap<>();
        // Keyed by entry index so the results keep the order of the entries.
        Multimap<Integer,IDTreno> multimap = TreeMultimap.create();
        for(int i = 0; i < globs.length; i++){
            String glob = globs[i].trim();
            if(glob.contains("*") || glob.contains("?")){
                patterns.put(i, Glob.createPatternFromGlob(glob));
            } else {
                //normal train number search
                IDTreno idTreno = io.cacheMapNumeriTreno.get(glob);
                if(idTreno != null){
                    multimap.put(i, idTreno);
                }
            }
        }
        if(!patterns.isEmpty()){
            //if we have patterns, we must search all trains
            for(Map.Entry<String,IDTreno> entryNumeroTreno : io.cacheMapNumeriTreno.entrySet()){
                String numeroTreno = entryNumeroTreno.getKey();
                for(Map.Entry<Integer,Pattern> entryPattern : patterns.entrySet()){
                    int index = entryPattern.getKey();
                    Pattern pattern = entryPattern.getValue();
                    
                    if(pattern.matcher(numeroTreno).matches()){
                        //it's a match! insert into results
                        multimap.put(index, entryNumeroTreno.getValue());
                        // The break means a number matched by several patterns is assigned only to
                        // the earliest pattern, so a later pattern that matches only such numbers
                        // is reported as finding nothing.
                        break;
                    }
                }
            }
        }
        //check for not found trains:
        for(int i = 0; i < globs.length; i++){
            if(multimap.get(i).isEmpty()){
                // The entry is reported untrimmed, as written in the input.
                errorSink.accept("No trains found for " + globs[i]);
            }
        }
        return new LinkedHashSet<>(multimap.values());
    }
    
    /**
     * Same search with errors discarded.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo) {
        return getIDTrenoDaNumeroGlobMultiplo(globMultiplo, t -> {});//do not log errors
    }

    /**
     * Moves one stop of a single train to another location while keeping the path connected. Bad
     * id, locked scenario, unknown location or pass out of range throw IllegalArgumentException;
     * the same location returns true with no checks. On a one-stop path any location is accepted.
     * Otherwise the location must be reachable by an arc from the previous stop (any location at
     * pass 1) and, except at the last stop, have an arc to the next one; if not, false is
     * returned.
     */
    @Override
    public boolean modificaLocalitaPassaggio(IDTreno idTreno, int passaggio, int idLocalita) throws PermessiException {
        if(idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()){
            throw new IllegalArgumentException();//molto male
        }
        if(!io.mapLocalita.containsKey(idLocalita)){
            throw new IllegalArgumentException();//localita non esite...
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if(passaggio < 1 || percorso.isEmpty() || passaggio > percorso.getLast().passaggio){
            throw new IllegalArgumentException();//passaggio errato!
        }
        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if(dpl.idLocalita == idLocalita){
            return true;//ottimizzazione: niente premessi, niente modifiche, tutto ok!
        }
        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto;
        if(percorso.size() == 1){
            //il treno ha una sola localita, modificiamo quella
            io.permessi.checkPermessoLocalita(idLocalita);
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            dpl.idLocalita = idLocalita;
            dpl.idBinarioPiazzamento = null;
        } else {
            //due opzioni:
            ////modifichiamo la localita e basta
            ////modifichiamo anche gli archi di passaggio
            //(i binari piazzamento vengono automaticamente modificati) NON ANCORA
            DatiPercorsoLocalita dplPrec = null;
            DatiPercorsoLocalita dplSucc = null;
            HashSet<Integer> setLoc = new HashSet<>();
            // Candidates are every location at pass 1, otherwise the destinations of arcs leaving
            // the previous stop.
            if(passaggio == 1){
                setLoc.addAll(io.mapLocalita.keySet());//tutte le localita
            } else {
                //dobbiamo cercare gli archi dalla localita precedente
                dplPrec = percorso.get(passaggio-2);//localita precedente
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dplPrec.idLocalita){
                        //candidata!
                        setLoc.add(da.idLocalitaDestinazione);//destinazione
                    }
                }
            }
            HashSet<Integer> setLoc2;
            // Narrows the candidates to those with an arc into the next stop; at the last stop the
            // first set is used unchanged.
            if(passaggio < percorso.getLast().passaggio){
                setLoc2= new HashSet<>();
                //non è l'ultima localita
                dplSucc = percorso.get(passaggio);//localita successiva
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaDestinazione == dplSucc.idLocalita){
                        if(setLoc.contains(da.idLocalitaProvenienza)){
                            setLoc2.add(da.idLocalitaProvenienza);
                        }
                    }
                }
            } else {
                setLoc2 = setLoc;
            }
            if(!setLoc2.contains(idLocalita)){
                return false;//localita non modificabile causa errore percorso
            }
            if(dplPrec != null){
                io.permessi.checkPermessoLocalita(dplPrec.idLocalita);
            }
            io.permessi.checkPermessoLocalita(idLocalita);
            if(dplSucc != null){
                io.permessi.checkPermessoLocalita(dplSucc.idLocalita);
            }
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if(!gruppoAzioniAperto){
                io.azioniManager.iniziaGruppoAzioni();
            }
            io.azioniManager.backupTreno(idTreno);
            dpl.idLocalita = idLocalita;
            // The old track belongs to the old location, so it is cleared.
            dpl.idBinarioPiazzamento = null;
            if(dplPrec != null){
                // Re-points the previous stop's leg and this stop's leg to arcs joining the new
                // neighbours; the last matching arc in mapArchi wins, as neither loop stops on a
                // match.
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dplPrec.idLocalita){
                        if(da.idLocalitaDestinazione == dpl.idLocalita){
                            //update dplPrec
                            dplPrec.datiPercorsoArco.idArco = da.idArco;
                        }
                    }
                }
            }
            if(dplSucc != null){
                for(DatiArco da : io.mapArchi.values()){
                    if(da.idLocalitaProvenienza == dpl.idLocalita){
                        if(da.idLocalitaDestinazione == dplSucc.idLocalita){
                            //update dpl
                            dpl.datiPercorsoArco.idArco = da.idArco;
                        }
                    }
                }
            }
        }
        
        //OK! Possiamo procedere!
        this.controllaPercorsoTreno(idTreno, percorso);//a1
        this.resetRTCTimeAndFolder(idTreno);//a2

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        
        if(!gruppoAzioniAperto){
            io.azioniManager.commitGruppoAzioni();
        }
        return true;
    }

    /**
     * Changes the arc leaving a stop to another arc between the same two locations and returns
     * true; any other arc returns false with no change. The pass must lie between 1 and last minus
     * 1, since the last stop has no leg. Train permission is checked before the range, so a caller
     * without it gets PermessiException even for a bad pass.
     */
    @Override
    public boolean modificaArcoPassaggio(IDTreno idTreno, int passaggio, int idArco) throws PermessiException {
        if(idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()){
            throw new IllegalArgumentException();//molto male
        }
        io.permessi.checkPermessoTreno(idTreno);
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if(passaggio < 1 || percorso.isEmpty() || passaggio > (percorso.getLast().passaggio-1)){
            throw new IllegalArgumentException();//passaggio errato!
        }
        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        // Selecting the arc already in use returns true without permission checks or a backup.
        if(dpl.datiPercorsoArco.idArco == idArco){
            return true;//ottimizzazione: niente permessi, niente modifiche, tutto ok
        }
        //di questo percorso successivo, controllo i permessi
        DatiPercorsoLocalita dplSucc = percorso.get(passaggio);//localita successiva
        DatiArco da = io.mapArchi.get(idArco);
        if(da.idLocalitaDestinazione == dplSucc.idLocalita){
            if(da.idLocalitaProvenienza == dpl.idLocalita){
                //test positivo! Possiamo modificare!
                io.permessi.checkPermessoLocalita(dpl.idLocalita);
                io.permessi.checkPermessoLocalita(dplSucc.idLocalita);
                boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
                if(!gruppoAzioniAperto){
                    io.azioniManager.iniziaGruppoAzioni();
                }
                io.azioniManager.backupTreno(idTreno);
                
                dpl.datiPercorsoArco.idArco = idArco;
                
                this.controllaPercorsoTreno(idTreno, percorso);//a1
                this.resetRTCTimeAndFolder(idTreno);//a2

                io.treniModificati.add(idTreno);
                io.percorsiTreniModificati.add(idTreno);
                io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

                if(!gruppoAzioniAperto){
                    io.azioniManager.commitGruppoAzioni();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Changes how a single train passes a stop and adjusts times and dwell parts. Interpolated
     * stops return false. Departure is allowed only at pass 1 and arrival only at the last pass,
     * both clearing dwell parts and the missing time. Through passes clear dwell and published
     * times and either equalise arrival to departure or remove the dwell and move later stops
     * earlier. Service stops book the whole dwell as supplementary. Passenger stop types keep an
     * existing stop's data, otherwise they get dwell times from perditempi.
     */
    @Override
    public boolean setTipoPassaggio(IDTreno idTreno, int passaggio, TipoPassaggio tipoPassaggio, boolean editaOre) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        if (tipoPassaggio == null) throw new IllegalArgumentException();

        DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);
        LinkedList<DatiPercorsoLocalita> percorso = dt.getPercorsoTreno();
        if (percorso.isEmpty()) throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        // Each branch reads the group state itself, so only the branch that runs decides whether
        // the final commit belongs to this call.
        boolean gruppoAzioniAperto = false;
        //Arrivo/partenza verificano di essere al capolinea
        if (tipoPassaggio.equals(TipoPassaggio.PARTENZA)) {
            if (dpl.passaggio != 1) return false;
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.oraArrivo = null;
        }
        if (tipoPassaggio.equals(TipoPassaggio.TRANSITO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = tipoPassaggio;
            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.arrivoPubblicato = null;
            dpl.partenzaPubblicata = null;

            if (editaOre) {
                // With editaOre the arrival is set to the departure and no other stop moves.
                dpl.oraArrivo = dpl.oraPartenza;
            } else {
                //Si elimina la sosta e si anticipano di conseguenza i passaggi successivi
                if (dpl.oraArrivo == null) dpl.oraArrivo = dpl.oraPartenza;
                if (dpl.oraPartenza == null) dpl.oraPartenza = dpl.oraArrivo;

                // Example: arrival 36000 and departure 36120 give a dwell of 120; the departure
                // becomes 36000 and every later time moves 120 earlier.
                int sosta = dpl.oraPartenza - dpl.oraArrivo;
                dpl.oraPartenza -= sosta;
                for(int x = passaggio; x < percorso.size(); x++){
                    DatiPercorsoLocalita dpl2 = percorso.get(x);
                    if(dpl2.oraArrivo != null)
                        dpl2.oraArrivo -= sosta;

                    if(dpl2.oraPartenza != null)
                        dpl2.oraPartenza -= sosta;
                }
            }
        }
        if (tipoPassaggio.equals(TipoPassaggio.FERMATA_SERVIZIO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            dpl.tipoPassaggio = TipoPassaggio.FERMATA_SERVIZIO;

            if ((dpl.oraPartenza != null) && (dpl.oraArrivo != null)) {
                // Example: arrival 36000 and departure 36300 give minimum 0, additional 0 and
                // supplementary 300; with a missing time the parts stay as they were.
                int sosta = dpl.oraPartenza - dpl.oraArrivo;
                //tempo minimo, pianificato
                dpl.tempoDiSostaMinimo = 0;
                dpl.tempoDiSostaAddizionale = 0;
                dpl.tempoDiSostaSupplementare = sosta;
            }

        }
        if (tipoPassaggio.equals(TipoPassaggio.FERMATA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_DISCESA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_SALITA) || tipoPassaggio.equals(TipoPassaggio.FERMATA_SENZA_ORARIO)) {
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            // A stop that already stops only changes its type, keeping its dwell parts and times.
            if (dpl.tipoPassaggio.isFermata()) {
                dpl.tipoPassaggio = tipoPassaggio;
            } else {
                // A Boolean object because archiDalloStessoLato may return null, which is then
                // read as false.
                Boolean ribattuta = false;
                if ((passaggio > 1) && (dpl.datiPercorsoArco != null)) {
                    DatiPercorsoLocalita dplPrec = percorso.get(passaggio - 2);

                    // ribattuta is true when archiDalloStessoLato reports the entering and leaving
                    // arcs of this stop on the same side of its location.
                    if (dplPrec.datiPercorsoArco != null)
                        ribattuta = io.infrastruttura.archiDalloStessoLato(dplPrec.datiPercorsoArco.idArco, dpl.datiPercorsoArco.idArco, dpl.idLocalita);
                }
                if (ribattuta == null) ribattuta = false;

                dpl.tipoPassaggio = tipoPassaggio;

                // Dwell times are computed for the composition in effect at this pass and the
                // train's category; both must exist before anything is written, and both are
                // applied in the downward direction, so later stops move.
                IDatiCambioComposizioneTreno dct = getComposizioneTreno(idTreno, dpl.passaggio);
                if (dct != null) {
                    IDatiCategoriaTreno dc = io.datiComuni.getCategorieTreni().getCategoriaTrenoDaID(dt.idCategoria);
                    Integer tdsMin = io.perditempi.calcolaTempoMinimoSosta(dct.getComposizioneModel(), dpl.idLocalita, dc, ribattuta, false, true);
                    Integer tds = io.perditempi.calcolaPianificatoSosta(dct.getComposizioneModel(), dpl.idLocalita, dc, ribattuta, false);
                    if (tdsMin != null && tds != null) {
                        setTDSMinimo(idTreno, dpl.passaggio, tdsMin, true);
                        setTempoDiSosta(idTreno, dpl.passaggio, tds, true);
                    }
                }
            }
        }
        if (tipoPassaggio.equals(TipoPassaggio.ARRIVO)) {
            if (dpl.passaggio != percorso.size()) return false;
            gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
            if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
            io.azioniManager.backupTreno(idTreno);

            //tempo minimo, pianificato
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;

            dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
            dpl.oraPartenza = null;
        }

        // Normalisation runs even when only the type changed, since end stops and through passes
        // get their times reset there.
        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    /**
     * Marks an interior stop as interpolated or not; pass 1 and the last pass throw
     * IllegalArgumentException. Setting it first turns the stop into a through pass, removing its
     * dwell and pulling later stops earlier, and then sets the flag so interpolation derives its
     * times. An unchanged flag returns true at once.
     */
    @Override
    public boolean setOrarioInterpolato(IDTreno idTreno, int passaggio, boolean interpolato) throws PermessiException {
        if ((idTreno == null) || (!idTreno.isTrenoSingolo()) || (!io.isEditabile()))
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if ((passaggio <= 1) || (passaggio >= percorso.getLast().passaggio))
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (dpl.orarioInterpolato == interpolato) return true;

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        if (interpolato) {
            // Must run before the flag is set, because setTipoPassaggio returns false for
            // interpolated stops.
            setTipoPassaggio(idTreno , passaggio, TipoPassaggio.TRANSITO, false);
            dpl.orarioInterpolato = true;
        } else {
            dpl.orarioInterpolato = false;
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    /**
     * Sets a stop's arrival. With editaOre only this stop changes: its departure is raised to the
     * arrival when earlier, or made equal for through passes and missing departures, then
     * interpolated stops are recomputed. Without editaOre the whole train moves by the difference
     * between new and old arrival, needing permission on every location. Pass 1 is rejected when
     * it is a pure departure.
     */
    @Override
    public boolean setOraArrivo(IDTreno idTreno, int passaggio, boolean editaOre, int ora) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (passaggio <= 0 || percorso.isEmpty() || ((passaggio == 1) && (percorso.getFirst().tipoPassaggio.isPartenza())) || passaggio > percorso.getLast().passaggio)
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!


        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        // Editing a time makes the stop a fixed point for interpolation.
        dpl.orarioInterpolato = false; //Abbiamo modificato una delle due ore -> va a false
        if (editaOre) {
            io.permessi.checkPermessoLocalita(dpl.idLocalita);

            dpl.orarioInterpolato = false; //Abbiamo modificato una delle due ore -> va a false
            dpl.oraArrivo = ora;
            if ((dpl.oraPartenza != null) && (dpl.oraPartenza < dpl.oraArrivo)) {
                dpl.oraPartenza = dpl.oraArrivo;
            }

            if (dpl.oraPartenza == null || dpl.tipoPassaggio.isTransito()) {
                dpl.oraPartenza = dpl.oraArrivo;
            }

            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        } else {
            if (dpl.oraArrivo != null) {
                // Example: old arrival 36000 and new 36300 add 300 to every arrival and departure
                // of the path; with no old arrival nothing moves.
                int deltaOut = ora - dpl.oraArrivo;

                for (DatiPercorsoLocalita dpl2 : percorso) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);

                    if (dpl2.oraArrivo != null)
                        dpl2.oraArrivo += deltaOut;

                    if (dpl2.oraPartenza != null)
                        dpl2.oraPartenza += deltaOut;
                }
            }
        }

        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    /**
     * Sets a stop's departure, mirroring setOraArrivo: with editaOre an arrival later than the new
     * departure is pulled back to it and through passes get equal times; without it the whole
     * train moves by the difference. The last pass is rejected when it is a pure arrival.
     */
    @Override
    public boolean setOraPartenza(IDTreno idTreno, int passaggio, boolean editaOre, int ora) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (passaggio <= 0 || percorso.isEmpty() || ((passaggio == percorso.getLast().passaggio) && (percorso.getLast().tipoPassaggio.isArrivo())) || passaggio > percorso.getLast().passaggio)
            throw new IllegalArgumentException();

        DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
        if (dpl.orarioInterpolato) return false; //Gestire prima la modifica dell'interpolazione!


        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        if (editaOre) {
            io.permessi.checkPermessoLocalita(dpl.idLocalita);

            dpl.oraPartenza = ora;
            if ((dpl.oraArrivo != null) && (dpl.oraPartenza < dpl.oraArrivo)) {
                dpl.oraArrivo = dpl.oraPartenza;
            }

            if (dpl.oraArrivo == null || dpl.tipoPassaggio.isTransito()) {
                dpl.oraArrivo = dpl.oraPartenza;
            }

            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        } else {
            if (dpl.oraPartenza != null) {
                // Example: old departure 36000 and new 35700 move every time of the path 300
                // earlier.
                int deltaOut = ora - dpl.oraPartenza;

                for (DatiPercorsoLocalita dpl2 : percorso) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);

                    if (dpl2.oraArrivo != null)
                        dpl2.oraArrivo += deltaOut;

                    if (dpl2.oraPartenza != null)
                        dpl2.oraPartenza += deltaOut;
                }

            }
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    /**
     * Shifts every time of one single train by shift, then normalises, which folds the first
     * departure back into one day. Example: shift 90000 on a train starting at 36000 gives 126000,
     * folded to 39600.
     */
    @Override
    public boolean traslaOrario(IDTreno idTreno, int shift) throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile())
            throw new IllegalArgumentException();

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        for(DatiPercorsoLocalita dpl2:percorso) {
            if (dpl2.oraArrivo != null)
                dpl2.oraArrivo += shift;

            if (dpl2.oraPartenza != null)
                dpl2.oraPartenza += shift;
        }
        controllaPercorsoTreno(idTreno, percorso);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();
        return true;
    }

    /**
     * Shifts a set of single trains by the same amount. All ids are validated before any change.
     * Each train is shifted, normalised and checked by rotabili.verificaGiriMateriale; a failure
     * rolls back the group, refreshes the caches of every train in the set and rethrows. Dirty
     * sets are updated only after all trains pass. Shift 0 returns true at once and a locked
     * scenario returns false.
     */
    @Override
    public boolean traslaOrari(Set<IDTreno> treni, int shift) throws VincoloOrarioException, PermessiException {
        if (!io.isEditabile()) return false;
        if (shift == 0) return true;

        //Verifica se possibile slittare i treni
        for(IDTreno idTreno:treni) {
            if (idTreno == null || !idTreno.isTrenoSingolo())
                throw new IllegalArgumentException();
        }

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) io.azioniManager.iniziaGruppoAzioni();

        for (IDTreno idTreno : treni) {
            io.permessi.checkPermessoTrenoLocalita(idTreno);
            io.azioniManager.backupTreno(idTreno);
            LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            for (DatiPercorsoLocalita dpl2 : percorso) {
                if (dpl2.oraArrivo != null)
                    dpl2.oraArrivo += shift;

                if (dpl2.oraPartenza != null)
                    dpl2.oraPartenza += shift;
            }
            controllaPercorsoTreno(idTreno, percorso);

            // The cache is refreshed before the rolling-stock check so the check reads the shifted
            // times.
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
            try {
                io.rotabili.verificaGiriMateriale(idTreno);
            } catch (VincoloOrarioException ex) {
                io.azioniManager.rollbackGruppoAzioni();
                for(IDTreno idT:treni)
                    io.cache.invalidaCachePercorsiEPeriodicita(idT, null);
                throw ex;
            }
        }

        for (IDTreno idTreno : treni) {
            io.treniModificati.add(idTreno);
            io.percorsiTreniModificati.add(idTreno);
        }
        if (!gruppoAzioniAperto) io.azioniManager.commitGruppoAzioni();

        return true;
    }

    /**
     * Sets the minimum running time on the leg leaving a stop and moves times by the change. diff
     * is new minus old, with null counting 0; following interpolated legs have their minimum
     * zeroed, or cleared when the new value is null, and subtracted from diff, since this leg now
     * carries them. Downward, every later stop moves by diff; upward, this and earlier stops move
     * by minus diff. Supplements are then realigned and train connections checked; a conflict
     * rolls back and throws VincoloOrarioException.
     */
    @Override
    public void setTDPMinimo(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        // The last pass has no leg, so it is refused along with passes below 1.
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP minimo su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaMinimo!=null?dpl.datiPercorsoArco.tempoPercorrenzaMinimo:0);
        dpl.datiPercorsoArco.tempoPercorrenzaMinimo=newTDP;
        int p=passaggio;
        // The walk ends at the first non-interpolated stop, which exists because normalisation
        // never leaves an interpolated stop last.
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaMinimo==null?0:dpa.tempoPercorrenzaMinimo);
            if(newTDP==null)
                dpa.tempoPercorrenzaMinimo=null;
            else
                dpa.tempoPercorrenzaMinimo=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        // Realigns the leg's supplementary time against the times just moved, keeping those times.
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        // controllaGiriTrenoPriv returns true when the new times break a train connection.
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        resetRTCTimeAndFolder(idTreno);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setTDPMinimo for the additional running time; unlike it, RTC data is not reset.
     */
    @Override
    public void setTDPAdd(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP addizionale su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaAddizionale!=null?dpl.datiPercorsoArco.tempoPercorrenzaAddizionale:0);
        dpl.datiPercorsoArco.tempoPercorrenzaAddizionale=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaAddizionale==null?0:dpa.tempoPercorrenzaAddizionale);
            if(newTDP==null)
                dpa.tempoPercorrenzaAddizionale=null;
            else
                dpa.tempoPercorrenzaAddizionale=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setTDPMinimo for the supplementary running time; unlike it, RTC data is not reset.
     */
    @Override
    public void setTDPSupp(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP supplementare su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaSupplementare!=null?dpl.datiPercorsoArco.tempoPercorrenzaSupplementare:0);
        dpl.datiPercorsoArco.tempoPercorrenzaSupplementare=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaSupplementare==null?0:dpa.tempoPercorrenzaSupplementare);
            if(newTDP==null)
                dpa.tempoPercorrenzaSupplementare=null;
            else
                dpa.tempoPercorrenzaSupplementare=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setTDPMinimo for the further running time; unlike it, RTC data is not reset.
     */
    @Override
    public void setTDPUlt(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP ulteriore su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaUlteriore!=null?dpl.datiPercorsoArco.tempoPercorrenzaUlteriore:0);
        dpl.datiPercorsoArco.tempoPercorrenzaUlteriore=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaUlteriore==null?0:dpa.tempoPercorrenzaUlteriore);
            if(newTDP==null)
                dpa.tempoPercorrenzaUlteriore=null;
            else
                dpa.tempoPercorrenzaUlteriore=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Sets the minimum dwell at a stopping pass before the last one. When both old and new values
     * exist, the dwell changes by their difference through setTempoDiSosta, which moves later or
     * earlier stops; then the value is stored and fixSupplementiSosta rebalances the other parts
     * against the actual dwell. Example: old minimum 60, new 90 and a dwell of 120 call
     * setTempoDiSosta with 150.
     */
    @Override
    public void setTDSMinimo(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS minimo su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaMinimo != null) {
            int delta=newTDS-dpl.tempoDiSostaMinimo;
            // The nested call finds the group already open, so it neither opens nor commits one.
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        dpl.tempoDiSostaMinimo=newTDS;
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setTDSMinimo for the additional dwell.
     */
    @Override
    public void setTDSAdd(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS addizionale su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaAddizionale != null) {
            int delta=newTDS-dpl.tempoDiSostaAddizionale;
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        dpl.tempoDiSostaAddizionale=newTDS;
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Same as setTDSMinimo for the supplementary dwell.
     */
    @Override
    public void setTDSSupp(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS supplementare su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaSupplementare != null) {
            int delta=newTDS-dpl.tempoDiSostaSupplementare;
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        dpl.tempoDiSostaSupplementare=newTDS;
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    /**
     * Rebalances dwell parts so minimum, additional and supplementary add up to the actual dwell.
     * Non-stopping types lose all three; with any part null nothing changes. The additional part
     * is capped by what remains after the minimum and a shortfall becomes a negative
     * supplementary. Examples: dwell 300, minimum 60, additional 120 give supplementary 120; dwell
     * 100 gives additional 40 and supplementary 0; dwell 30 gives additional 0 and supplementary
     * -30. Only bloccaTDS true is supported; null or family ids return true, everything else
     * false.
     */
    private boolean fixSupplementiSosta(IDTreno idTreno, int passaggio, boolean bloccaTDS) {

        if (idTreno == null) {
            return true;
        }

        if (!idTreno.isTrenoSingolo()) {
            return true;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (!dpl.tipoPassaggio.isFermata()) {
            dpl.tempoDiSostaMinimo = null;
            dpl.tempoDiSostaAddizionale = null;
            dpl.tempoDiSostaSupplementare = null;
            return false;
        }

        if (bloccaTDS) {

            if (dpl.tempoDiSostaMinimo == null || dpl.tempoDiSostaAddizionale == null || dpl.tempoDiSostaSupplementare == null) {
                return false;
            }

            int tds = dpl.oraPartenza - dpl.oraArrivo;

            //sottraggo il minimo
            tds -= dpl.tempoDiSostaMinimo;

            if (tds >= 0) {
                if (tds > dpl.tempoDiSostaAddizionale) {
                    dpl.tempoDiSostaSupplementare = tds - dpl.tempoDiSostaAddizionale;
                } else {
                    dpl.tempoDiSostaSupplementare = 0;
                    dpl.tempoDiSostaAddizionale  = tds;
                }
            } else {
                dpl.tempoDiSostaAddizionale = 0;
                dpl.tempoDiSostaSupplementare = tds; //negativo
            }

        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        return false;
    }

    /**
     * Fissa i supplementi in un dato punto di un percorso con alcuni vincoli:
     * <ul>
     * <li>devono essere tutti specificati, perché non è possibile crearne uno dall'altro;</li>
     * <li>bisogna che combacino con il minimo tra due punti del percorso;</li>
     * <li>bisogna che combacino con il tempo di percorrenza del treno.</li>
     * </ul>
     * 
     * @param idTreno ID del treno su cui operare
     * @param passaggio  l'indice del passaggio su cui operare
     * @param bloccaTDP  mantiene il tempo di percorrenza e ricalcola il supplemento; altrimenti sposta gli orari successivi
     * @return  <em>true</em> se l'azione non è stata completata a causa dell'assenza di valori, <em>false</em> altrimenti
     */
    private boolean fixSupplementiPercorrenza(IDTreno idTreno, int passaggio, boolean bloccaTDP) {

        if (idTreno == null) {
            return true;
        }

        if (!idTreno.isTrenoSingolo()) {
            return true;
        }

        final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (dpl.datiPercorsoArco == null) {
            return true;
        }

        // With all four parts set, the parts of following interpolated legs are added into this
        // leg and zeroed there, so one leg carries the time up to the next non-interpolated stop.
        // With bloccaTDP the scheduled times stay and supplementary becomes the remainder.
        // Example: departure 36000 and next real arrival 36600 with minimum 400, additional 60 and
        // further 40 give supplementary 100.
        if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null
                && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null
                && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null
                && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null) {

            int sommaMinimi = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
            int sommaAddizionali = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
            int sommaSupplementari = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
            int sommaUlteriori = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;

            DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
            int p = passaggio;

            // dplSucc ends on the next non-interpolated stop, whose arrival closes the combined
            // leg.
            while (dplSucc.orarioInterpolato) {
                sommaMinimi += dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo;
                sommaAddizionali += dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale;
                sommaSupplementari += dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare;
                sommaUlteriori += dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore;

                dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = 0;
                dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = 0;
                p++;

                dplSucc = percorso.get(p);
            }

            dpl.datiPercorsoArco.tempoPercorrenzaMinimo = sommaMinimi;
            dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = sommaAddizionali;
            dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = sommaSupplementari;
            dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = sommaUlteriori;

            if (bloccaTDP) {

                int tdp = (dplSucc.oraArrivo - dpl.oraPartenza);
                dpl.datiPercorsoArco.tempoPercorrenzaSupplementare =
                        tdp - sommaMinimi - sommaAddizionali - sommaUlteriori;

            } else {

                // Without bloccaTDP the parts stay and every later stop moves by the parts' total
                // minus the current running time.
                int tdpOld = (dplSucc.oraArrivo - dpl.oraPartenza);

                int tdpNew = sommaMinimi + sommaAddizionali + sommaSupplementari + sommaUlteriori;

                int delta = tdpOld - tdpNew;

                //cambio tutti gli orari (non solo quelli interpolati) perche' non mi pare
                //una necessita' trovarmi due o piu' fermate incastrate con gli stessi orari

                if (delta != 0) {

                    //parto da passaggio perche' da li in poi i tempi successivi cambiano
                    for (int p1 = passaggio + 1; p1 <= percorso.size(); p1++) {

                        dpl = percorso.get(p1 - 1);

                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo -= delta;
                        }

                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza -= delta;
                        }
                    }
                }
            }
        } else {

            // With some part missing, only the missing parts are also cleared on the following
            // interpolated legs, and no time moves.
            if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }

            if (dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null) {

                DatiPercorsoLocalita dplSucc = percorso.get(passaggio);
                int p = passaggio;

                while (dplSucc.orarioInterpolato) {

                    dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = null;
                    p++;
                    dplSucc = percorso.get(p);
                }
            }
        }

        // Interpolated times are recomputed at the end in every case.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true, false);

        return false;
    }

    /**
     * Clears published arrival and departure on every stop of the given trains inside one group;
     * each train and each of its locations needs permission.
     */
    @Override
    public void eliminaPubblicatoTreni(Set<IDTreno> setTreni) throws PermessiException {

        if (!io.isEditabile()) {
            return;
        }

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        for (IDTreno idTreno : setTreni) {

            io.permessi.checkPermessoTreno(idTreno);
            io.azioniManager.backupTreno(idTreno);

            for (DatiPercorsoLocalita dpl : io.mapTreni.get(idTreno).getPercorsoTreno()) {

                io.permessi.checkPermessoLocalita(dpl.idLocalita);
                dpl.arrivoPubblicato = null;
                dpl.partenzaPubblicata = null;
            }

            io.treniModificati.add(idTreno);
            io.percorsiTreniModificati.add(idTreno);
            //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        }

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Sets or clears the published arrival at a stop. A through pass only accepts clearing; a
     * non-null value there is ignored. Out-of-range passes and unchanged values return silently,
     * and the path is not normalised.
     */
    @Override
    public void setArrivoPubblicato(IDTreno idTreno, int passaggio, Integer oraArrivo) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (dpl.tipoPassaggio.isTransito() && oraArrivo != null) {
            return;
        }

        if (Objects.equals(dpl.arrivoPubblicato, oraArrivo)) {
            return;
        }

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.arrivoPubblicato = oraArrivo;
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Mirror of setArrivoPubblicato for the published departure.
     */
    @Override
    public void setPartenzaPubblicata(IDTreno idTreno, int passaggio, Integer oraPartenza) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio > percorso.size()) {
            return;
        }

        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (dpl.tipoPassaggio.isTransito() && oraPartenza != null) {
            return;
        }

        if (Objects.equals(dpl.partenzaPubblicata, oraPartenza)) { //TODO VEDERE SE PUO ESSERE GESTITO ANCHE PRIMA
            return;
        }

        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.partenzaPubblicata = oraPartenza;
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Sets the setting speed on the leg leaving a stop; the last pass has no leg and is ignored.
     * Normalisation then copies values onto following interpolated legs, so a value set on an
     * interpolated stop is replaced by the preceding non-interpolated one. RTC data is reset.
     */
    @Override
    public void setVelocitaImpostazione(IDTreno idTreno, int passaggio, Integer velocitaImpostazione) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.datiPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);

        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Same as setVelocitaImpostazione for the maximum speed.
     */
    @Override
    public void setVelocitaMassima(IDTreno idTreno, int passaggio, Integer velocitaMassima) throws PermessiException {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.datiPercorsoArco.setVelocitaMassima(velocitaMassima);

        controllaPercorsoTreno(idTreno, percorso);
        resetRTCTimeAndFolder(idTreno);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        //ho modificato il percorso, quindi devo invalidare la cache di tutti i treni/famiglie modificati
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Sets the service code of the leg leaving a stop. Missing permission makes it return silently
     * instead of throwing; there is no normalisation, cache refresh or RTC reset.
     */
    @Override
    public void setServiceCode(IDTreno idTreno, int passaggio, String serviceCode) {

        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            return;
        }

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

        if (percorso == null) {
            return;
        }

        if (passaggio < 1 || passaggio >= percorso.size()) {
            return;
        }

        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);

        if (!io.permessi.hasPermessoTreno(idTreno) || !io.permessi.hasPermessoLocalita(dpl.idLocalita)) {
            return;
        }

        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }

        io.azioniManager.backupTreno(idTreno);

        dpl.datiPercorsoArco.setServiceCode(serviceCode);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);

        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Returns only the number stored explicitly on a family train, null when it uses the computed
     * one; single trains give null.
     */
    @Override
    public String getNumeroTrenoFamiglia(IDTreno idTreno) {

        if (idTreno.isTrenoSingolo()) {
            return null;
        }

        final DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        return dtf.numeroTreno;
    }

    /**
     * Number in effect at pass 1.
     */
    @Override
    public String getNumeroTreno(IDTreno idTreno) {

        return getNumeroTreno(idTreno, 1);
    }

    /**
     * Colour with the family's taken into account, through the true flag.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno) {

        return getColoreTreno(idTreno, true);
    }

    /**
     * Returns the given id unchanged.
     */
    @Override
    public IDTreno getIDTrenoDB(IDTreno idTreno) {

        return idTreno;
    }

    /**
     * Null for a null or unknown id; otherwise the flag is passed to the train data.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno, boolean coloreDellaFamiglia) {

        if (idTreno == null) {
            return null;
        }

        DatiTreno dt = io.mapTreni.get(idTreno);

        if (dt == null) {
            return null;
        }

        return dt.getColor(coloreDellaFamiglia);
    }

    /**
     * Chooses the colour source: the train's colour including its family's, its category's colour
     * or its manager's colour. A missing train colour, category id or manager id gives
     * COLORE_TRENI_DEFAULT, as does any other selection.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno, SelezioneColoreTrenoEnum selezioneColoreTreno) {

        Preconditions.checkNotNull(idTreno);
        Preconditions.checkNotNull(selezioneColoreTreno);

        switch (selezioneColoreTreno) {
            case DA_TRENO:
                Color coloreTreno = getColoreTreno(idTreno, true);
                return coloreTreno == null ? COLORE_TRENI_DEFAULT : coloreTreno;
            case DA_CATEGORIA:
                Integer idCategoria = getCategoriaTreno(idTreno);
                if (idCategoria == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria).getColore();
            case DA_TOC:
                Integer idGestore = getGestoreTreno(idTreno);
                if (idGestore == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return io.getDatiComuni().getGestori().getGestoreDaID(idGestore).getColore();
            default:
                return COLORE_TRENI_DEFAULT;
        }
    }

    /**
     * For single trains walks the changes in list order and returns the number of the last change
     * starting at or before the pass; a pass before every change gets the first number. Example:
     * 1:A and 4:B give A at pass 3 and B at pass 4. Family trains use their stored number or the
     * family's computed number.
     */
    @Override
    public String getNumeroTreno(IDTreno idTreno, int passaggio) {

        if (idTreno == null) {
            return null;
        }

        if (idTreno.isTrenoSingolo()) {

            DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);

            if (dt == null) {
                return null;
            }

            if (dt.cambiNumero.isEmpty()) {
                return null;
            }

            String numeroPrecedente = dt.cambiNumero.getFirst().numero;

            for (DatiCambioNumero dcn : dt.cambiNumero) {

                if (dcn.daPassaggio > passaggio) {
                    return numeroPrecedente;
                }

                numeroPrecedente = dcn.numero;
            }

            return numeroPrecedente;

        }

        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        if (dtf == null) {
            return null;
        }

        return getNumeroTreno(idTreno, dtf);
    }

    /**
     * Ritorna il numero di un treno di famiglia. Se sono presenti dei numeri
     * specifici per il treno (e non per la famiglia) questo treno verrà
     * associato a quel numero; in caso contrario al numero calcolato dalla
     * famiglia. Un numero specifico uguale a quello calcolato viene rimosso.
     *
     * @param idTreno ID del treno
     * @param dtf Treno di cui si vuole trovare il numero; se <em>null</em>
     * viene ritornato <em>null</em>
     *
     * @return Il numero del treno o null se il numero non è disponibile
     */
    public String getNumeroTreno(IDTreno idTreno, DatiTrenoFamiglia dtf) {

        if (dtf == null) {
            return null;
        }

        String numero = getNumeroTrenoDefault(dtf);

        if (dtf.numeroTreno != null) {

            // This read has a side effect: a stored number equal to the computed one is cleared
            // and both train and family are marked modified, directly and outside any action
            // group.
            if (dtf.numeroTreno.trim().equals(numero)) {

                dtf.numeroTreno = null;

                io.treniModificati.add(idTreno);
                io.famiglieModificate.add(dtf.idFamiglia);

                return numero;
            }

            return dtf.numeroTreno;
        }

        return numero;
    }

    @Override
    public String getSuffissoTrenoFamiglia(IDTreno idTreno) {

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null; //cancellato
        }

        if (dt instanceof DatiTrenoFamiglia) {
            return getSuffissoTrenoFamiglia((DatiTrenoFamiglia) dt);
        }

        return null;
    }

    /**
     * Builds the suffix from zero-based positions: "A" plus position plus 1 for trains without a
     * symmetric position, otherwise "R" plus symmetric position plus 1. Example: progressive 0
     * gives A1 and symmetric 2 gives R3.
     */
    private String getSuffissoTrenoFamiglia(DatiTrenoFamiglia dtf) {

        if (dtf.progressivaTrenoFamigliaSimmetrico == null) {
            return "A" + (dtf.progressivaTrenoFamiglia + 1);
        }

        return "R" + (dtf.progressivaTrenoFamigliaSimmetrico + 1);
    }

    /**
     * Family trains only; single trains get null.
     */
    @Override
    public String getNumeroTrenoDefault(IDTreno idTreno) {

        if (idTreno.isTrenoSingolo()) {
            return null;
        }

        final DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);

        return getNumeroTrenoDefault(dtf);
    }

    /**
     * Computed family number. Without a first number, symmetric shift or step it is the family
     * description, a dot and the suffix. Otherwise it is numeric: first plus progressive times
     * step for trains with a progressive, otherwise first plus shift plus symmetric position times
     * step. Example: first 100 and step 2 give 106 for progressive 3, and with shift 1 give 107
     * for symmetric 3.
     */
    private String getNumeroTrenoDefault(DatiTrenoFamiglia dtf) {

        final DatiFamigliaTreni dft = io.mapFamiglie.get(dtf.idFamiglia);

        if (dft.numeroPrimoTreno == null || dft.shiftSimmetrico == null || dft.stepSomma == null) {
            return dft.descrizione + "." + getSuffissoTrenoFamiglia(dtf);
        } else {

            int numeroTreno = dft.numeroPrimoTreno;

            if (dtf.progressivaTrenoFamiglia != null) {
                numeroTreno += dtf.progressivaTrenoFamiglia * dft.stepSomma;
            } else {
                numeroTreno += dft.shiftSimmetrico + dtf.progressivaTrenoFamigliaSimmetrico * dft.stepSomma;
            }

            return Integer.toString(numeroTreno);
        }
    }

    /**
     * Sets the single train's calculated-extensions flag; family or unknown trains and unchanged
     * values are ignored. The path is marked modified too, but caches are not refreshed.
     */
    @Override
    public void setAllungamentiCalcolati(IDTreno idTreno, boolean b) throws PermessiException {
        if (!io.isEditabile()) {
            return;
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        if (!(dt instanceof DatiTrenoSingolo)) {
            return;
        }
        DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
        if (dts.isAllungamentiCalcolati() == b) {
            return; // GIA' UGUALE
        }
        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        dts.setAllungamentiCalcolati(b);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Realigns the running time supplements of the given passages.
     * <p/>
     * bloccaTDP=true --> keeps the times and recomputes the supplements
     * bloccaTDP=false --> keeps the supplements and shifts the following times
     */
    private boolean fixSupplementiPercorrenza(IDTreno idTreno, Collection<Integer> passaggi, boolean bloccaTDP) {
        // Works through the given passes in order on the live path; a pass without a leaving leg
        // stops the whole call with true, leaving later passes untouched.
        LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        for (int passaggio : passaggi) {
            DatiTreno dt = io.mapTreni.get(idTreno);
            DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
            if (dpl.datiPercorsoArco == null) {
                return true;
            }
            // Legs that are interpolated themselves or lack a part are skipped; for the others the
            // following interpolated legs are merged into this one.
            if (dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null
                    && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null && !dpl.orarioInterpolato) {
                // The additional and supplementary sums start at 0, so only minimum and further
                // values feed the computation below.
                int sommaMinimi = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
                int sommaAddizionali = 0;
                int sommaSupplementari = 0;
                int sommaUlteriori = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
                // SOMMO LE LOCALITA' SUCCESSIVE FINCHE' L'ORARIO E' INTERPOLATO...
                DatiPercorsoLocalita dplSucc = percorso.get(passaggio - 1 + 1);
                int p = passaggio;
                int oraPartenza = dpl.oraPartenza;
                int oraArrivo = dplSucc.oraArrivo;
                int sommaLunghezzeArchi = io.getInfrastruttura().mapArchi()
                        .get(dpl.datiPercorsoArco.idArco).lunghezza;
                while (dplSucc.orarioInterpolato) {
                    sommaMinimi += dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo != null
                            ? dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo : 0;
                    sommaUlteriori += dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore != null
                            ? dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore : 0;
                    sommaLunghezzeArchi += io.getInfrastruttura().mapArchi()
                            .get(dpl.datiPercorsoArco.idArco).lunghezza;
                    // togliamo i supplementi
                    dplSucc.datiPercorsoArco.tempoPercorrenzaMinimo = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaSupplementare = 0;
                    dplSucc.datiPercorsoArco.tempoPercorrenzaUlteriore = 0;
                    p++;
                    dplSucc = percorso.get(p);
                    oraArrivo = dplSucc.oraArrivo;
                }
                // AGGIORNO dp
                dpl.datiPercorsoArco.tempoPercorrenzaMinimo = sommaMinimi;
                dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = sommaUlteriori;
                // With bloccaTDP the times stay and the parts are rewritten from the span between
                // this departure and the next real arrival.
                if (bloccaTDP) {
                    int margini = oraArrivo - oraPartenza - sommaMinimi;
                    int tdpAdds = sommaAddizionali;
                    int tdpSupps = sommaSupplementari;
                    int tdpUltNew = 0;
                    int tdpSuppsNew = 0;
                    int tdpAddsNew = 0;
                    if (margini >= 0) {
                        tdpSuppsNew = margini - tdpAdds - sommaUlteriori;
                        tdpAddsNew = tdpAdds;
                        tdpUltNew = sommaUlteriori;
                    } else {
                        tdpUltNew = 0;
                        tdpAddsNew = tdpAdds;
                        tdpSuppsNew = tdpSupps;
                    }
                    dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = tdpAddsNew;
                    dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppsNew;
                    dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = tdpUltNew;
                } else {
                    // CALCOLO TEMPO DI PERCORRENZA
                    int tdpOld = dplSucc.oraArrivo - dpl.oraPartenza;
                    int tpA = sommaAddizionali;
                    int tpS = sommaSupplementari;
                    int tpU = sommaUlteriori;
                    int tdpNew = sommaMinimi + tpA + tpS + tpU;
                    int delta = tdpOld - tdpNew;
                    // AGGIORNO LE LOCALITA' SUCCESSIVE
                    if (delta != 0) {
                        p = passaggio + 1;
                        for (; p < percorso.size(); p++) {
                            dpl = percorso.get(p - 1);
                            if (dpl.oraArrivo != null) {
                                dpl.oraArrivo -= delta;
                            }
                            if (dpl.oraPartenza != null) {
                                dpl.oraPartenza -= delta;
                            }
                        }
                    }
                }
            }
        }
        // FORZ. ORARI
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true);
        return false;
    }

    /**
     * Sets the dwell at a stopping pass to nuovoTDS. diff is the new dwell minus the old.
     * Downward, the departure moves later by diff and every later stop follows; upward, the
     * arrival moves earlier by diff and every earlier stop follows. Dwell parts are then
     * rebalanced. Example: arrival 36000, departure 36060 and a new dwell of 120 give diff 60,
     * departure 36120 and later stops 60 later. Non-stopping types return unchanged.
     */
    @Override
    public void setTempoDiSosta(IDTreno idTreno, int passaggio, int nuovoTDS, boolean direzioneModificaGiu)
            throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            throw new IllegalArgumentException();
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if (!dpl.tipoPassaggio.isFermata()) {
            return;
        }
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        int diff = nuovoTDS + (dpl.oraArrivo - dpl.oraPartenza);
        if (direzioneModificaGiu) {
            dpl.oraPartenza += diff;
        } else {
            dpl.oraArrivo -= diff;
        }
        for (DatiPercorsoLocalita dpl2 : percorso) {
            if (direzioneModificaGiu) {
                if (dpl2.passaggio > passaggio) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                    if (dpl2.oraArrivo != null) {
                        dpl2.oraArrivo += diff;
                    }
                    if (dpl2.oraPartenza != null) {
                        dpl2.oraPartenza += diff;
                    }
                }
            } else {
                if (dpl2.passaggio < passaggio) {
                    io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                    if (dpl2.oraArrivo != null) {
                        dpl2.oraArrivo -= diff;
                    }
                    if (dpl2.oraPartenza != null) {
                        dpl2.oraPartenza -= diff;
                    }
                }
            }
        }
        fixSupplementiSosta(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Sets the running time from a non-interpolated stop to the next non-interpolated one. Missing
     * end times take each other's value first. diff is old minus new; later stops (downward) or
     * this and earlier stops (upward) move by it, wrapped into [0, 86400) by modulo. When all four
     * parts are set, the supplementary part absorbs the change, supplements are realigned and
     * times re-derived from the parts.
     */
    @Override
    public void setTempoPercorrenza(IDTreno idTreno, int passaggio, int newTDP, boolean direzioneModificaGiu)
            throws PermessiException {
        if (idTreno == null || !idTreno.isTrenoSingolo() || !io.isEditabile()) {
            throw new IllegalArgumentException();
        }
        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (percorso.isEmpty()) {
            throw new IllegalArgumentException();
        }
        io.permessi.checkPermessoTreno(idTreno);
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        io.azioniManager.backupTreno(idTreno);
        DatiPercorsoLocalita dp1 = percorso.get(passaggio - 1);
        if (dp1.orarioInterpolato) {
            return;
        }
        int p = passaggio;
        DatiPercorsoLocalita dp2 = percorso.get(p);
        // Skips interpolated stops, so the span measured runs to the next stop with its own times.
        while (dp2.orarioInterpolato) {
            dp2 = percorso.get(++p);
        }
        io.permessi.checkPermessoLocalita(dp1.idLocalita);
        io.permessi.checkPermessoLocalita(dp2.idLocalita);
        if (dp1.oraPartenza == null) {
            dp1.oraPartenza = dp2.oraArrivo;
            if (dp1.oraArrivo == null) {
                dp1.oraArrivo = dp2.oraArrivo;
            }
        }
        if (dp2.oraArrivo == null) {
            dp2.oraArrivo = dp1.oraPartenza;
            if (dp2.oraPartenza == null) {
                dp2.oraPartenza = dp2.oraArrivo;
            }
        }
        // Example: old 600 and new 540 give diff 60; downward, a later arrival of 86390 becomes
        // 86330, while one at 30 wraps to 86370.
        int oldTDP = dp2.oraArrivo - dp1.oraPartenza;
        int diff = oldTDP - newTDP;
        DatiPercorsoArco dpa = dp1.datiPercorsoArco;
        if (dpa.tempoPercorrenzaMinimo != null && dpa.tempoPercorrenzaAddizionale != null
                && dpa.tempoPercorrenzaSupplementare != null && dpa.tempoPercorrenzaUlteriore != null) {
            // SE C'E' INFO DI % ALLUNGAMENTI... MANTENGO E QUINDI PRENDO LA DIFF E LA
            // APPLICO SUL SUPPLEMENTO DELLA PERCORRENZA CHE HO CAMBIATO
            dpa.tempoPercorrenzaSupplementare -= diff;
            // APPLICO IL DIFF SULLE LOCALITA' A VALLE O A MONTE DEL PASSAGGIO
            if (direzioneModificaGiu) {
                for (DatiPercorsoLocalita dpl : percorso) {
                    if (dpl.passaggio > dp1.passaggio) {
                        io.permessi.checkPermessoLocalita(dpl.idLocalita);
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo - diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza - diff + 86400) % 86400;
                        }
                    }
                }
            } else {
                for (DatiPercorsoLocalita dpl : percorso) {
                    io.permessi.checkPermessoLocalita(dpl.idLocalita);
                    if (dpl.passaggio <= dp1.passaggio) {
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo + diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza + diff + 86400) % 86400;
                        }
                    }
                }
            }
            // Realignment recomputes the supplementary part from the moved times; the next call
            // moves times again if the parts' total still differs from the actual time to the next
            // stop.
            fixSupplementiPercorrenza(idTreno, passaggio, true);
            ricalcolaTempiDiPercorrenzaDaTDPs(percorso, passaggio, direzioneModificaGiu);
        } else {
            // APPLICO IL DIFF SULLE LOCALITA' A VALLE O A MONTE DEL PASSAGGIO
            if (direzioneModificaGiu) {
                for (DatiPercorsoLocalita dpl : percorso) {
                    if (dpl.passaggio > dp1.passaggio) {
                        io.permessi.checkPermessoLocalita(dpl.idLocalita);
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo - diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza - diff + 86400) % 86400;
                        }
                    }
                }
            } else {
                for (DatiPercorsoLocalita dpl : percorso) {
                    io.permessi.checkPermessoLocalita(dpl.idLocalita);
                    if (dpl.passaggio <= dp1.passaggio) {
                        if (dpl.oraArrivo != null) {
                            dpl.oraArrivo = (dpl.oraArrivo + diff + 86400) % 86400;
                        }
                        if (dpl.oraPartenza != null) {
                            dpl.oraPartenza = (dpl.oraPartenza + diff + 86400) % 86400;
                        }
                    }
                }
            }
        }
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        /* INVALIDA CACHE PERCORSI E PERIODICITA' DEL TRENO */
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if (!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * True only for a family train with no stored number whose family lacks a first number, shift
     * or step, so its default number is the description-based text; a numerically computed default
     * returns false. A null id throws NullPointerException.
     */
    @Override
    public boolean isNumeroTrenoDefault(IDTreno idTreno) {
        if (idTreno == null) {
            throw new NullPointerException("IDTreno can not be null");
        }
        if (idTreno.isTrenoSingolo()) {
            return false;
        }
        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
        if (dtf.numeroTreno != null) {
            return false;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        if (dft.numeroPrimoTreno == null || dft.shiftSimmetrico == null || dft.stepSomma == null) {
            return true;
        }
        return false;
    }

    /**
     * Single trains get "-".
     */
    @Override
    public String getDescrizioneFamiglia(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            return "-";
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.descrizione;
    }

    /**
     * Returns the live list, not a copy; callers that change it change the train.
     */
    @Override
    public LinkedList<DatiPercorsoLocalita> getPercorso(IDTreno idTreno) {
        return io.mapTreni.get(idTreno).getPercorsoTreno();
    }

    /**
     * Same live list, but only for single trains; family trains give null.
     */
    @Override
    public LinkedList<DatiPercorsoLocalita> getPercorsoTrenoSingolo(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            return io.mapTreni.get(idTreno).getPercorsoTreno();
        }
        return null;
    }

    /**
     * RTC calculation time from the train data; null for unknown trains.
     */
    @Override
    public Long getRTCTime(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getRTCCalculationTime();
    }

    @Override
    public String getRTCFolder(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getRTCCalculationFolder();
    }

    /**
     * Stores calculation metadata directly, with no permission check, backup or dirty mark.
     */
    @Override
    public void setRTCTimeAndFolder(IDTreno idTreno, long time, String folder) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.setRTCCalculationTimeAndFolder(time, folder);
    }

    /**
     * Called after changes that affect running-time results in this class; records no undo step.
     */
    @Override
    public void resetRTCTimeAndFolder(IDTreno idTreno) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.resetRTCCalculationTimeAndFolder();
    }

    @Override
    public String getDatiCalcoloTDP(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        return dt.getDatiCalcoloTDP();
    }

    /**
     * Changing the calculation input also clears the stored RTC time and folder.
     */
    @Override
    public void setDatiCalcoloTDP(IDTreno idTreno, String datiCalcoloTDP) throws PermessiException {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return;
        }
        dt.setDatiCalcoloTDP(datiCalcoloTDP);
        resetRTCTimeAndFolder(idTreno);
    }

    /**
     * Single trains answer from their own flag; everything else, unknown ids included, is answered
     * by io.famiglie for the id's family.
     */
    @Override
    public boolean isAllungamentiCalcolati(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt instanceof DatiTrenoSingolo) {
            DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
            return dts.isAllungamentiCalcolati();
        }
        return io.famiglie.isAllungamentiCalcolati(idTreno.getIDFamiglia());
    }

    /**
     * Returns a new set of the ids in mapTreni, skipping and logging at SEVERE any id also queued
     * in treniDaEliminare.
     */
    @Override
    public Set<IDTreno> getListaIDTreni() {
        Set<IDTreno> ret = new HashSet<IDTreno>();
        for (IDTreno idT : io.mapTreni.keySet()) {
            if (io.treniDaEliminare.contains(idT)) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, "Treno da eliminare ancora in lista?");
                continue;
            }
            ret.add(idT);
        }
        return ret;
    }

    /**
     * Single trains return their live list; family trains get a new one-entry list with their
     * current number from pass 1, so editing it has no effect. Reading a family number may clear a
     * redundant stored one, as getNumeroTreno with the family data does.
     */
    @Override
    public LinkedList<DatiCambioNumero> getCambiNumero(IDTreno idTreno) {
        if (idTreno == null) {
            return null;
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) {
            return null;
        }
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dts = (DatiTrenoSingolo) dt;
            return dts.cambiNumero;
        } else {
            DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) dt;
            DatiCambioNumero dcn = new DatiCambioNumero();
            dcn.daPassaggio = 1;
            dcn.idTreno = idTreno;
            dcn.numero = getNumeroTreno(idTreno, dtf);
            LinkedList<DatiCambioNumero> l = new LinkedList<DatiCambioNumero>();
            l.add(dcn);
            return l;
        }
    }

    /**
     * Single trains get copies of their entries; a missing list gives an empty list for known
     * trains and null for unknown ones. Family trains rebuild entries from cached day intervals: a
     * service interval becomes a service entry, the others carry their day flags. The result is
     * sorted by the entries' natural order, since the cache is a HashSet.
     */
    @Override
    public LinkedList<DatiPeriodicitaTreno> getPeriodicitaTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            LinkedList<DatiPeriodicitaTreno> ldpt = io.mapPeriodicitaTreni.get(idTreno);
            if (ldpt != null) {
                LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<DatiPeriodicitaTreno>();
                for (DatiPeriodicitaTreno dpt : ldpt) {
                    DatiPeriodicitaTreno newDPT = new DatiPeriodicitaTreno(dpt);
                    ret.add(newDPT);
                }
                return ret;
            } else {
                if (io.mapTreni.containsKey(idTreno)) {
                    return new LinkedList<DatiPeriodicitaTreno>();
                } else {
                    return null; // NO TRENO
                }
            }
        } else {
            HashSet<IntervalloPercorsoGiorno> sipg = io.cacheMapPeriodicitaTreni.get(idTreno);
            if (sipg == null) {
                return new LinkedList<DatiPeriodicitaTreno>();
            }
            LinkedList<DatiPeriodicitaTreno> ret = new LinkedList<DatiPeriodicitaTreno>();
            for (IntervalloPercorsoGiorno ipg : sipg) {
                DatiPeriodicitaTreno newDPT;
                if (ipg.getServizio() != null) {
                    newDPT = new DatiPeriodicitaTreno(idTreno, ipg.daPassaggio,
                            Integer.valueOf(ipg.getServizio().getId()));
                } else {
                    newDPT = new DatiPeriodicitaTreno(idTreno, ipg.daPassaggio, ipg.getGiornate());
                }
                ret.add(newDPT);
            }
            Collections.sort(ret);
            return ret;
        }
    }

    
    /**
     * When all four parts of the leg are set, compares their sum with the actual time to the next
     * stop and moves times by the difference: later stops downward, this and earlier stops
     * otherwise. Example: parts adding to 600 against an actual 540 give delta 60, so later stops
     * move 60 later. The last pass returns at once.
     */
    private void ricalcolaTempiDiPercorrenzaDaTDPs(final LinkedList<DatiPercorsoLocalita> percorso, final int passaggio, final boolean direzioneModificaGiu) throws PermessiException {
        final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
        if(percorso.size() <= passaggio) {
            return;
        }
        final DatiPercorsoLocalita dplNext = percorso.get(passaggio);
        if(dpl.datiPercorsoArco.tempoPercorrenzaMinimo != null && dpl.datiPercorsoArco.tempoPercorrenzaAddizionale != null && dpl.datiPercorsoArco.tempoPercorrenzaSupplementare != null && dpl.datiPercorsoArco.tempoPercorrenzaUlteriore != null) {
            final int tempoDiPercorrenza = dpl.datiPercorsoArco.tempoPercorrenzaMinimo + dpl.datiPercorsoArco.tempoPercorrenzaAddizionale + dpl.datiPercorsoArco.tempoPercorrenzaSupplementare + dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
            final int delta = tempoDiPercorrenza - (dplNext.oraArrivo - dpl.oraPartenza);
            if(delta != 0) {
                if(direzioneModificaGiu) {
                    for(final DatiPercorsoLocalita dpl2 : percorso) {
                        if(dpl2.passaggio > dpl.passaggio) {
                            io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                            if(dpl2.oraArrivo != null) {
                                dpl2.oraArrivo += delta;
                            }
                            if(dpl2.oraPartenza != null) {
                                dpl2.oraPartenza += delta;
                            }
                        }
                    }
                }
                else {
                    for(final DatiPercorsoLocalita dpl2 : percorso) {
                        if(dpl2.passaggio <= dpl.passaggio) {
                            io.permessi.checkPermessoLocalita(dpl2.idLocalita);
                            if(dpl2.oraArrivo != null) {
                                dpl2.oraArrivo += delta;
                            }
                            if(dpl2.oraPartenza != null) {
                                dpl2.oraPartenza += delta;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Per-train track overrides of a family train, keyed by family pass; single trains have none
     * and get null.
     */
    @Override
    public Map<Integer, DatiPercorsoPiazzamento> getPiazzamentiSpecificiTreno(IDTreno idTreno) {
        if(idTreno.isTrenoSingolo()) {
            return null;
        }
        return io.piazzamentiDiversi.get(idTreno);
    }

    /**
     * Sets the track at a pass, then the same track on the other passes tied to it by a train
     * connection. Checks location and train or family permission, opens a group when needed and
     * delegates with recursion on. A matching track returns before any check.
     */
    @Override
    public void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario) throws PermessiException {
    	if(!io.isEditabile()) {
    		return;
    	}
        final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso == null || passaggio <= 0 || passaggio > percorso.size()) {
            throw new IllegalArgumentException("Illegal arguments");
        }
        if(Objects.equals(percorso.get(passaggio - 1).idBinarioPiazzamento, idBinario)) {
            return;
        }
        io.permessi.checkPermessoLocalita(percorso.get(passaggio - 1).idLocalita);
        if(idTreno.isTrenoSingolo()) {
            io.permessi.checkPermessoTreno(idTreno);
        }
        else {
            io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
        }
        final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto) {
            io.azioniManager.iniziaGruppoAzioni();
        }
        setPiazzamento(idTreno, passaggio, idBinario, true);
        if(!gruppoAzioniAperto) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Public variant without permission checks and without its own action group.
     */
    public void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario, final boolean ricorsivo) throws PermessiException {
    	if(!io.isEditabile()) {
    		return;
    	}
        this.setPiazzamento(idTreno, passaggio, idBinario, ricorsivo, false);
    }
    /**
     * Applies a track to one pass and, when ricorsivo, to every other pass of the train connection
     * holding this pass, through calls with recursion off and secondoLivelloRicorsione on, so
     * linked trains neither recurse nor refresh caches. Single trains store the track directly.
     * Family trains record it as a per-train override keyed by family pass and then recompute the
     * placement type of the family stop for the affected direction.
     */
    private void setPiazzamento(final IDTreno idTreno, final int passaggio, final Integer idBinario, final boolean ricorsivo, final boolean secondoLivelloRicorsione) throws PermessiException {
        if(idTreno.isTrenoSingolo()) {
            final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            if(passaggio > 0 && passaggio <= percorso.size()) {
                final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
                if(!Objects.equals(dpl.idBinarioPiazzamento, idBinario)) {
                    io.azioniManager.backupTreno(idTreno);
                    if(idBinario == null) {
                        dpl.idBinarioPiazzamento = null;
                    }
                    else {
                        Map<Integer, DatiBinario> binari = io.mapDatiBinari.get(dpl.idLocalita);
                        // A track not listed for the location in mapDatiBinari is ignored, though
                        // the RTC reset and dirty marks still happen.
                        if(binari != null && binari.containsKey(idBinario)) {
                            dpl.idBinarioPiazzamento = idBinario;
                        }
                    }
                    resetRTCTimeAndFolder(idTreno);
                    io.treniModificati.add(idTreno);
                    io.percorsiTreniModificati.add(idTreno);
                }
            }
        }
        else {
            final LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
            if(percorso != null && passaggio > 0 && passaggio <= percorso.size()) {
                final DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
                // Family trains compare with the effective track (stored, family or default), so
                // choosing the track that already applies changes nothing.
                Integer idBinarioPiazzamento = getIdBinarioPiazzamentoCalcolato(dpl.idTreno, dpl.passaggio);
                if(!Objects.equals(idBinarioPiazzamento, idBinario)) {
                    // Refuses a track the infrastructure does not list for the location, with a
                    // message on standard error and no changes.
                    if(idBinario != null && (io.getInfrastruttura().getBinariStazione(dpl.idLocalita) == null || !io.getInfrastruttura().getBinariStazione(dpl.idLocalita).keySet().contains(idBinario))) {
                        System.err.println("setPiazzamento is trying to set idBinario=" + idBinario + " to pass " + passaggio + " of train " + dpl.idTreno + ": forbidden!");
                        return;
                    }
                    io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
                    // Overrides are keyed by family pass rather than by the train's own pass.
                    int passaggioFamiglia = io.treni.getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                    Map<Integer, DatiPercorsoPiazzamento> mapDPP =  io.piazzamentiDiversi.get(idTreno);
                    if(mapDPP == null) {
                        mapDPP = new HashMap<>();
                        io.piazzamentiDiversi.put(idTreno,  mapDPP);
                    }
                    if(idBinario == null) {
                        dpl.idBinarioPiazzamento = null;
                        mapDPP.remove(passaggioFamiglia);
                    }
                    else {
                        Map<Integer, DatiBinario> binari = io.mapDatiBinari.get(dpl.idLocalita);
                        if(binari != null && binari.containsKey(idBinario)) {
                            dpl.idBinarioPiazzamento = idBinario;
                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                            dpp.idTreno = idTreno;
                            dpp.passaggioFamiglia = passaggioFamiglia;
                            dpp.idBinario = idBinario;
                            mapDPP.put(passaggioFamiglia, dpp);
                        }
                    }
                    final LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
                    DatiFamigliaPercorsoLocalita dfpl;
                    if(idTreno.isTrenoAndata()) {
                        dfpl = percorsoFamiglia.get(passaggioFamiglia - 1);
                        // Forward trains use placement slot 1 of the family stop, return trains
                        // slot 2.
                        boolean piazzamentiPersonalizzati = false;
                        final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                        for(IDTreno idT : treniFamiglia) {
                            if(idT.isTrenoAndata()) {
                                Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                if(mapDPP2 != null && mapDPP2.get(passaggioFamiglia) != null) {
                                    piazzamentiPersonalizzati = true;
                                }
                            }
                        }
                        // If any forward train of the family has an override at this family pass,
                        // slot 1 becomes PERTRENO and, when the slot has a track, every forward
                        // train without an override receives one with that track. Otherwise the
                        // slot goes back to DEFAULT.
                        if(piazzamentiPersonalizzati) {
                            if(dfpl.getPiazzamento1() != null) {
                                for(IDTreno idT : treniFamiglia) {
                                    if(idT.isTrenoAndata()) {
                                        Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                        if(mapDPP2 == null) {
                                            mapDPP2 = new HashMap<>();
                                            io.piazzamentiDiversi.put(idT,  mapDPP2);
                                        }
                                        if(mapDPP2.get(passaggioFamiglia) == null) {
                                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                                            dpp.idTreno = idT;
                                            dpp.passaggioFamiglia = passaggioFamiglia;
                                            dpp.idBinario = dfpl.getPiazzamento1();
                                            mapDPP2.put(passaggioFamiglia, dpp);
                                        }
                                    }
                                }
                            }
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.PERTRENO);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.DEFAULT);
                        }
                    }
                    else {
                        dfpl = percorsoFamiglia.get(passaggioFamiglia - 1);
                        boolean piazzamentiPersonalizzati = false;
                        final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                        for(IDTreno idT : treniFamiglia) {
                            if(idT.isTrenoRitorno()) {
                                Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                if(mapDPP2 != null && mapDPP2.get(passaggioFamiglia) != null) {
                                    piazzamentiPersonalizzati = true;
                                }
                            }
                        }
                        if(piazzamentiPersonalizzati) {
                            if(dfpl.getPiazzamento2() != null) {
                                for(IDTreno idT : treniFamiglia) {
                                    if(idT.isTrenoRitorno()) {
                                        Map<Integer, DatiPercorsoPiazzamento> mapDPP2 =  io.piazzamentiDiversi.get(idT);
                                        if(mapDPP2 == null) {
                                            mapDPP2 = new HashMap<>();
                                            io.piazzamentiDiversi.put(idT,  mapDPP2);
                                        }
                                        if(mapDPP2.get(passaggioFamiglia) == null) {
                                            DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
                                            dpp.idTreno = idT;
                                            dpp.passaggioFamiglia = passaggioFamiglia;
                                            dpp.idBinario = dfpl.getPiazzamento2();
                                            mapDPP2.put(passaggioFamiglia, dpp);
                                        }
                                    }
                                }
                            }
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.PERTRENO);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.DEFAULT);
                        }
                    }
                    Integer idBinarioFamiglia1;
                    Integer idBinarioFamiglia2;
                    idBinarioFamiglia1 = dfpl.getPiazzamento1();
                    idBinarioFamiglia2 = dfpl.getPiazzamento2();
                    Integer idBinarioDefault1 = null;
                    Integer idBinarioDefault2 = null;
                    final MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
                    // Station default for slot 1 uses the family arcs in and out; slot 2 below
                    // uses the inverse arcs in swapped roles and swaps departure and arrival.
                    List<Integer> scelteDefault = ms.leggiSceltaDefaultBinari(dfpl.passaggio == 1 ? null : io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(dfpl.passaggio - 2).datiFamigliaPercorsoArco.idArco, dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio, false);
                    if(scelteDefault != null && !scelteDefault.isEmpty()) {
                        idBinarioDefault1 = scelteDefault.get(0);
                        if(idBinarioFamiglia1 == null) {
                            idBinarioFamiglia1 = idBinarioDefault1;
                        }
                    }
                    TipoPassaggio tpInverso = dfpl.tipoPassaggio;
                    if(tpInverso == TipoPassaggio.ARRIVO) {
                        tpInverso = TipoPassaggio.PARTENZA;
                    }
                    else if(tpInverso == TipoPassaggio.PARTENZA) {
                        tpInverso = TipoPassaggio.ARRIVO;
                    }
                    scelteDefault = ms.leggiSceltaDefaultBinari(dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArcoInverso, dfpl.passaggio == 1 ? null : io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(dfpl.passaggio - 2).datiFamigliaPercorsoArco.idArcoInverso, tpInverso, false);
                    if(scelteDefault != null && !scelteDefault.isEmpty()) {
                        idBinarioDefault2 = scelteDefault.get(0);
                        if(idBinarioFamiglia2 == null) {
                            idBinarioFamiglia2 = idBinarioDefault2;
                        }
                    }
                    final Set<IDTreno> treniFamiglia = io.cacheTreniFamiglia.get(idTreno.getIDFamiglia());
                    Set<Integer> binariCorseDirette = new HashSet<>();
                    Set<Integer> binariCorseInverse = new HashSet<>();

                    // Collects the distinct effective tracks per direction, only for slots flagged
                    // as differing between trains.
                    for(final IDTreno idT : treniFamiglia) {
                        Map<Integer, DatiPercorsoPiazzamento> mapPiazzamentiDiversi = io.piazzamentiDiversi.get(idT);
                        if(idT.isTrenoAndata() && dfpl.isPiazzamentoDiverso1()) {
                            if(mapPiazzamentiDiversi != null && mapPiazzamentiDiversi.containsKey(passaggioFamiglia)) {
                                binariCorseDirette.add(mapPiazzamentiDiversi.get(passaggioFamiglia).idBinario);
                            }
                            else if(idBinarioFamiglia1 != null) {
                                binariCorseDirette.add(idBinarioFamiglia1);
                            }
                        }
                        else if(idT.isTrenoRitorno() && dfpl.isPiazzamentoDiverso2()) {
                            if(mapPiazzamentiDiversi != null && mapPiazzamentiDiversi.containsKey(passaggioFamiglia)) {
                                binariCorseInverse.add(mapPiazzamentiDiversi.get(passaggioFamiglia).idBinario);
                            }
                            else if(idBinarioFamiglia2 != null) {
                                binariCorseInverse.add(idBinarioFamiglia2);
                            }
                        }
                    }
                    // When all trains of a direction share one track, the slot collapses: DEFAULT
                    // if that track equals the station default and the slot has no own track,
                    // otherwise STATICO with that track. Example: three forward trains all on
                    // track 5 with default 4 make slot 1 STATICO on 5.
                    if(binariCorseDirette.size() == 1) {
                        Integer idBinarioCorseDirette = binariCorseDirette.iterator().next();
                        if(Objects.equals(idBinarioCorseDirette, idBinarioDefault1) && dfpl.getPiazzamento1() == null) {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.DEFAULT);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento1(TipologiaPiazzamento.STATICO);
                            dfpl.setPiazzamento1(idBinarioCorseDirette);
                        }
                    }
                    if(binariCorseInverse.size() == 1) {
                        Integer idBinarioCorseInverse = binariCorseInverse.iterator().next();
                        if(Objects.equals(idBinarioCorseInverse, idBinarioDefault2) && dfpl.getPiazzamento2() == null) {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.DEFAULT);
                        }
                        else {
                            dfpl.setTipologiaPiazzamento2(TipologiaPiazzamento.STATICO);
                            dfpl.setPiazzamento2(idBinarioCorseInverse);
                        }
                    }
                    resetRTCTimeAndFolder(idTreno);
                    io.famiglieModificate.add(idTreno.getIDFamiglia());
                    io.percorsiFamiglieModificate.add(idTreno.getIDFamiglia());
                }
            }
        }
        // Without recursion only a top-level call refreshes caches; second-level calls leave it to
        // their caller.
        if(!ricorsivo) {
        	if(!secondoLivelloRicorsione) {
        		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        	}
            return;
        }
        // Finds a connection with this train and pass among its arriving or departing entries;
        // when several match, the last one iterated is used.
        HashSet<Integer> setConn = io.cacheMapGiriTreniTreno.get(idTreno);
        if(setConn != null) {
            DatiTrenoCorrispondente dtcRef = null;
            final TrenoPassaggio tp = new TrenoPassaggio(idTreno, passaggio);
            for(int idConnection:setConn) {
                DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idConnection);
                if(dtc != null && (dtc.isInArrivo(tp) || dtc.isInPartenza(tp))) {
                    dtcRef = dtc;
                }
            }
            if(dtcRef != null) {
                // Every other train and pass in that connection gets the same track, without
                // further recursion.
                for(TrenoPassaggioCorrispondenza tp2:dtcRef.idTreniInArrivo) {
                    if(!tp.equals(tp2.getTrenoPassaggio())) {
                        setPiazzamento(tp2.getIDTreno(), tp2.getPassaggio(), idBinario, false, true);
                    }
                }
                for(TrenoPassaggioCorrispondenza tp2:dtcRef.idTreniInPartenza) {
                    if(!tp.equals(tp2.getTrenoPassaggio())) {
                        setPiazzamento(tp2.getIDTreno(), tp2.getPassaggio(), idBinario, false, true);
                    }
                }
            }
        }
    	if(!secondoLivelloRicorsione) {
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
    	}
        
    }
    
    /**
     * First family pass of a family train; single trains give null.
     */
    @Override
    public Integer getDaPassaggioFamiglia(IDTreno idTreno) {
        if(idTreno.isTrenoSingolo()) {
            return null;
        }
        DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
        return dtf.daPassaggioFamiglia;
    }

	/**
	 * Moves the first family pass a family train runs from. The value must be positive, different
	 * and below the family path size. Permission is needed on the family and on locations between
	 * the old and new start. A connection at the train's current first pass rolls back and throws
	 * VincoloOrarioException. Otherwise the end bound is raised if needed, connection entries are
	 * renumbered, overrides before the new start are dropped and caches refreshed.
	 */
	@Override
	public void setDaPassaggioFamiglia(IDTreno idTreno, int daPassaggio)
			throws VincoloOrarioException, PermessiException {
		if (idTreno != null && !idTreno.isTrenoSingolo() && io.isEditabile()) {
		
			if (daPassaggio <= 0)
				return;
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
			if (dtf.daPassaggioFamiglia == daPassaggio)
				return; //nessuna modifica

			LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
			if (daPassaggio < percorso.size()) {
				//controllo permessi sulle località e sulla famiglia
				io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
				int minA = Math.min(daPassaggio, dtf.daPassaggioFamiglia);
				int maxA = Math.max(daPassaggio, dtf.daPassaggioFamiglia);
				Iterator<DatiFamigliaPercorsoLocalita> i = percorso.iterator();
				while (i.hasNext()) {
					DatiFamigliaPercorsoLocalita dfpl = i.next();
					if (dfpl.passaggio >= minA && dfpl.passaggio <= maxA) {
						io.permessi.checkPermessoLocalita(dfpl.idLocalita);
					}
				}
				//iniziamo un ipotetico gruppo di azioni
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if (!gruppoAzioniAperto)
					io.azioniManager.iniziaGruppoAzioni();
				//facciamo un backup totale della famiglia in caso di rollback
				io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
				
				//controllo che non cada su un capolinea inizio o fine corrispondenza
				HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idTreno);
				if (corrispondenze != null) {
					// Works on a copy of the cached id set, so the cache may change while the
					// connections are processed.
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						Iterator<TrenoPassaggioCorrispondenza> iTPS = dtc.idTreniInArrivo.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							// The train pass is computed with the bounds before the change, so it
							// is the train's current first pass.
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.daPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						iTPS = dtc.idTreniInPartenza.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.daPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
					}					
				}
								
				int oldDaPassaggioFamiglia = dtf.daPassaggioFamiglia;				
				dtf.daPassaggioFamiglia = daPassaggio;
				// Keeps the end bound from falling below the new start.
				if (dtf.daPassaggioFamiglia > dtf.aPassaggioFamiglia)
					dtf.aPassaggioFamiglia = dtf.daPassaggioFamiglia;			
				
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();					
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();						
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						HashSet<TrenoPassaggioCorrispondenza> nuoviTPC = new HashSet<TrenoPassaggioCorrispondenza>();
						Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								// Each entry is converted to a family pass with the old start and
								// back to a train pass with the new bounds. Example: a forward
								// train with old start 3 and new start 5 has train pass 4 at
								// family pass 6, which becomes train pass 2. A result of -1,
								// outside the new range, rolls back and throws.
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), oldDaPassaggioFamiglia, dtf.aPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, 
											tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									// Entries are replaced rather than mutated: removed through
									// the iterator and added after the loop, since adding while
									// iterating would invalidate the iterator.
									iTP.remove();
									nuoviTPC.add(tpNew);
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInArrivo.addAll(nuoviTPC);
						nuoviTPC.clear();

						iTP = dtc.idTreniInPartenza.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), oldDaPassaggioFamiglia, dtf.aPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, 
											tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									iTP.remove();
									nuoviTPC.add(tpNew);
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());									
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInPartenza.addAll(nuoviTPC);									
					}					
				}
				
				//rimuoviamo eventuali piazzamenti diversi prima del da passaggio famiglia
				if (io.piazzamentiDiversi != null && io.piazzamentiDiversi.containsKey(idTreno)) {
					Map<Integer, DatiPercorsoPiazzamento> piazzamentiDiversi = io.piazzamentiDiversi.get(idTreno);
					HashSet<Integer> keys = new HashSet<Integer>(piazzamentiDiversi.keySet());
					for (int key : keys) {
						// Overrides are keyed by family pass; those before the new start no longer
						// match a pass of this train.
						if (key < daPassaggio)
							piazzamentiDiversi.remove(Integer.valueOf(key));
					}
				}
				
				// Refreshes both the family's caches and the train's.
				io.cache.invalidaCachePercorsiEPeriodicita(null, idTreno.getIDFamiglia());
						
				io.famiglieModificate.add(idTreno.getIDFamiglia());
				io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
				//chiudiamo ipoteticamente il gruppo di azioni
				if (!gruppoAzioniAperto)
					io.azioniManager.commitGruppoAzioni();
			}
		}
	}

	/**
	 * Last family pass of a family train; single trains give null.
	 */
	@Override
	public Integer getAPassaggioFamiglia(IDTreno idTreno) {
		if (idTreno.isTrenoSingolo())
			return null;
		DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
		return dtf.aPassaggioFamiglia;
	}

	/**
	 * Mirror of setDaPassaggioFamiglia for the last family pass: it must be at most the family
	 * path size and greater than the start, otherwise nothing happens. A connection at the current
	 * end blocks the change; entries are renumbered with the old end and the new bounds; overrides
	 * after the new end are dropped. Example: a return train with old end 8 and new end 10 has
	 * train pass 2 at family pass 7, which becomes train pass 4.
	 */
	@Override
	public void setAPassaggioFamiglia(IDTreno idTreno, int aPassaggio)
			throws VincoloOrarioException, PermessiException {
		if (idTreno != null && !idTreno.isTrenoSingolo() && io.isEditabile()) {
		
			if (aPassaggio <= 0)
				return;
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
			
			if (dtf.aPassaggioFamiglia == aPassaggio)
				return; //nessuna modifica			
			
			LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
			if (aPassaggio <= percorso.size()) {
				if (dtf.daPassaggioFamiglia >= aPassaggio) 
					return; //non posso avere un a passaggio minore o uguale al passaggio di partenza
				//controllo permessi sulle località e sulla famiglia
				io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
				int minA = Math.min(aPassaggio, dtf.aPassaggioFamiglia);
				int maxA = Math.max(aPassaggio, dtf.aPassaggioFamiglia);
				Iterator<DatiFamigliaPercorsoLocalita> i = percorso.iterator();
				while (i.hasNext()) {
					DatiFamigliaPercorsoLocalita dfpl = i.next();
					if (dfpl.passaggio >= minA && dfpl.passaggio <= maxA) {
						io.permessi.checkPermessoLocalita(dfpl.idLocalita);
					}
				}
				//iniziamo un ipotetico gruppo di azioni
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if (!gruppoAzioniAperto)
					io.azioniManager.iniziaGruppoAzioni();
				//facciamo un backup totale della famiglia in caso di rollback
				io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
				
				//controllo che non cada su un capolinea inizio o fine corrispondenza
				HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idTreno);
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();					
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();						
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						Iterator<TrenoPassaggioCorrispondenza> iTPS = dtc.idTreniInArrivo.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.aPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						iTPS = dtc.idTreniInPartenza.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.aPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						
					}					
				}
				
				int oldAPassaggioFamiglia = dtf.aPassaggioFamiglia;				
				dtf.aPassaggioFamiglia = aPassaggio;				
				
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();											
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						HashSet<TrenoPassaggioCorrispondenza> nuoviTPC = new HashSet<TrenoPassaggioCorrispondenza>();
						Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), dtf.daPassaggioFamiglia, oldAPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									nuoviTPC.add(tpNew);
									iTP.remove();
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());									
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInArrivo.addAll(nuoviTPC);
						nuoviTPC.clear();

						iTP = dtc.idTreniInPartenza.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), dtf.daPassaggioFamiglia, oldAPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									nuoviTPC.add(tpNew);
									iTP.remove();
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInPartenza.addAll(nuoviTPC);
					}					
				}
				
				//rimuoviamo eventuali piazzamenti diversi oltre l'a passaggio famiglia
				if (io.piazzamentiDiversi != null && io.piazzamentiDiversi.containsKey(idTreno)) {
					Map<Integer, DatiPercorsoPiazzamento> piazzamentiDiversi = io.piazzamentiDiversi.get(idTreno);
					HashSet<Integer> keys = new HashSet<Integer>(piazzamentiDiversi.keySet());
					for (int key : keys) {
						// Overrides past the new end no longer match a pass of this train.
						if (key > aPassaggio)
							piazzamentiDiversi.remove(Integer.valueOf(key));
					}
				}
				
				io.famiglieModificate.add(idTreno.getIDFamiglia());
				io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
				//chiudiamo ipoteticamente il gruppo di azioni
				if (!gruppoAzioniAperto)
					io.azioniManager.commitGruppoAzioni();
			}
		}
	}


	/**
	 * Replaces the stops between two passes of a single train with stops along a given arc list. A
	 * composition change or period starting strictly inside the range throws RerouteException. The
	 * first new stop copies the start stop and the others are interpolated through passes. The
	 * additional, supplementary and further times of the replaced legs are summed onto the first
	 * new leg, and the start leg's speeds and service code go on every new leg. Times are
	 * interpolated and, if the length changed, later composition, period, number and connection
	 * entries are shifted.
	 */
	@Override
	public void reroute(final IDTreno idTreno, final int passaggioInizio, final int passaggioFine, final List<DatiArco> listaArchi) throws PermessiException, RerouteException, ConflittoCorrispondenzeException {
		if ( !io.isEditabile ( ) ) return;
		if ( !idTreno.isTrenoSingolo ( ) ) throw new IllegalArgumentException ( "Cannot reroute course from train group" );
		// Works on a copy; the train keeps its old path until the copy is normalised and written
		// back.
		final LinkedList <DatiPercorsoLocalita> percorso = new LinkedList <> ( io.mapTreni.get ( idTreno ).getPercorsoTreno ( ) );
		if ( percorso == null ) throw new IllegalArgumentException ( "Train does not exist" );
		if ( passaggioInizio < 1 || passaggioFine > percorso.size ( ) || passaggioInizio > passaggioFine ) throw new IllegalArgumentException ( "Invalid rerouting passes" );
		io.permessi.checkPermessoTreno ( idTreno );
		// vede se ci sono composizioni tra i punti che si e' scelto di interpolare
		for ( final IDatiCambioComposizioneTreno idcct : getComposizioneTreno ( idTreno, false ) ) {
			final DatiCambioComposizioneTreno dcct = ( DatiCambioComposizioneTreno ) idcct;
			if ( dcct.getDaPassaggio ( ) > passaggioInizio && dcct.getDaPassaggio ( ) < passaggioFine ) throw new RerouteException ( "Trainset change at pass " + dcct.getDaPassaggio ( ) + " for train " + getNumeroTreno ( idTreno ) );
		}
		for  ( final DatiPeriodicitaTreno dpt : getPeriodicitaTreno ( idTreno ) ) {
			if ( dpt.daPassaggio > passaggioInizio && dpt.daPassaggio < passaggioFine ) throw new RerouteException ( "Operating days change at pass " + dpt.daPassaggio + " for train " + getNumeroTreno ( idTreno ) );
		}
		// da qui le modifiche
		final boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto ( );
		if ( !gruppoAzioniAperto ) io.azioniManager.iniziaGruppoAzioni ( );
		io.azioniManager.backupTreno ( idTreno );
		final Integer velocitaImpostazione = percorso.get( passaggioInizio - 1 ).datiPercorsoArco.getVelocitaImpostazione();
		final Integer velocitaMassima = percorso.get( passaggioInizio - 1 ).datiPercorsoArco.getVelocitaMassima();
		// lettura tempi di margine da utilizzare per il nuovo percorso
		Integer margine1 = null, margine2 = null, margine3 = null;
		for ( int i = passaggioInizio; i < passaggioFine; i++ ) {
			final DatiPercorsoLocalita dpl = percorso.get( i - 1 );
			final DatiPercorsoArco dpa = dpl.datiPercorsoArco;
			if ( dpa == null ) continue;
			if ( margine1 == null ) margine1 = dpa.tempoPercorrenzaAddizionale;
			else if ( dpa.tempoPercorrenzaAddizionale != null ) margine1 += dpa.tempoPercorrenzaAddizionale;
			if ( margine2 == null ) margine2 = dpa.tempoPercorrenzaSupplementare;
			else if ( dpa.tempoPercorrenzaSupplementare != null ) margine2 += dpa.tempoPercorrenzaSupplementare;
			if ( margine3 == null ) margine3 = dpa.tempoPercorrenzaUlteriore;
			else if ( dpa.tempoPercorrenzaUlteriore != null ) margine3 += dpa.tempoPercorrenzaUlteriore;
		}
		// creazione del tratto di percorso
		final LinkedList <DatiPercorsoLocalita> aggiuntaIntermedia = new LinkedList <> ( );
		String serviceCode = null;
		for ( int i = 0; i < listaArchi.size ( ); i++ ) {
			final DatiArco da = listaArchi.get( i );
			DatiPercorsoLocalita dpl;
			// Every new stop is the origin of its arc; the stop at passaggioFine, the end of the
			// last arc, is kept from the old path.
			if ( i == 0 ) {
				// riutilizzo i dati della localita di inizio interpolazione
				dpl = new DatiPercorsoLocalita ( percorso.get ( passaggioInizio - 1 ) );
				serviceCode = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.getServiceCode ( );
			} else {
				dpl = new DatiPercorsoLocalita ( );
				dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				// Intermediate stops are interpolated, so their times come from the neighbouring
				// fixed stops.
				dpl.orarioInterpolato = true;
			}
			dpl.passaggio = i + passaggioInizio;
			dpl.idLocalita = da.idLocalitaProvenienza;
			dpl.datiPercorsoArco = new DatiPercorsoArco ( );
			dpl.datiPercorsoArco.idArco = da.idArco;
			dpl.datiPercorsoArco.passaggio = dpl.passaggio;
			dpl.datiPercorsoArco.setVelocitaImpostazione(velocitaImpostazione);
			dpl.datiPercorsoArco.setVelocitaMassima(velocitaMassima);
			dpl.datiPercorsoArco.setServiceCode(serviceCode);
			if ( i == 0 ) {
				if ( margine1 != null ) dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = margine1; 
				if ( margine2 != null ) dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = margine2; 
				if ( margine3 != null ) dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = margine3; 
			}
			aggiuntaIntermedia.add ( dpl );
			io.permessi.checkPermessoLocalita ( dpl.idLocalita );
		}
		// rimozione del tratto da rimpiazzare
		for ( int x = 0; x < passaggioFine - passaggioInizio; x++ ) {
			final DatiPercorsoLocalita dpl = percorso.remove ( passaggioInizio - 1 );
			io.permessi.checkPermessoLocalita ( dpl.idLocalita );
		}
		// aggiunta del tratto sostitutivo
		percorso.addAll ( passaggioInizio - 1, aggiuntaIntermedia );
		// modifica numerazione dei tratti successivi al tratto nuovo
		for ( int i = passaggioFine; i < percorso.size ( ); i++ ) {
			percorso.get( i ).passaggio = i + 1;
			if ( percorso.get( i ).datiPercorsoArco != null ) percorso.get( i ).datiPercorsoArco.passaggio = i + 1;
		}
		try {
			// Interpolation fails with IllegalArgumentException, which is logged with the train
			// number and rethrown.
			UtilitaInterpolazioneOrario.applicaInterpolazioniOrario ( io, percorso, true );
		} catch ( final IllegalArgumentException iae ) {
			System.err.println ( "Exception interpolating train " + io.getTreni ( ).getNumeroTreno ( idTreno ) );
			throw iae;
		}
		// controlla se ha allungato o accorciato il percorso 
		if ( passaggioFine - passaggioInizio != listaArchi.size ( ) ) {
			// controllo cambi di composizione
			for ( final IDatiCambioComposizioneTreno idcct : getComposizioneTreno ( idTreno, false ) ) {
				final DatiCambioComposizioneTreno dcct = ( DatiCambioComposizioneTreno ) idcct;
				if ( dcct.getDaPassaggio ( ) >= passaggioFine ) {
					dcct.setDaPassaggio ( dcct.getDaPassaggio ( ) + listaArchi.size ( ) - ( passaggioFine - passaggioInizio ) );
				}
			}
			// controllo cambi di periodicita'
			final LinkedList <DatiPeriodicitaTreno> ldptShift = getPeriodicitaTreno ( idTreno );
			for  ( final DatiPeriodicitaTreno dpt : ldptShift ) {
				if ( dpt.daPassaggio >= passaggioFine ) dpt.daPassaggio += listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
			}
			// The shifted copies are stored directly, without the cleaning done by
			// setPeriodicitaTreno.
			io.mapPeriodicitaTreni.put ( idTreno, ldptShift );
			// controllo cambi di numero
			final Set <DatiCambioNumero> dcnToRemove = new HashSet <> ( );
			for ( final DatiCambioNumero dcn : getCambiNumero ( idTreno ) ) {
				if ( dcn.daPassaggio >= passaggioFine ) {
					dcn.daPassaggio += listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
				} else if ( dcn.daPassaggio > passaggioInizio ) {
					dcnToRemove.add ( dcn );
				}
			}
			if ( !dcnToRemove.isEmpty ( ) ) ( ( DatiTrenoSingolo ) io.mapTreni.get ( idTreno ) ).cambiNumero.removeAll ( dcnToRemove );
		}
		// controlla dati percorso treno
		controllaPercorsoTreno ( idTreno, percorso );
		// copia percorso
		final LinkedList <DatiPercorsoLocalita> percorsoVecchio = io.mapTreni.get ( idTreno ).getPercorsoTreno ( );
		percorsoVecchio.clear ( );
		percorsoVecchio.addAll ( percorso );
		final int delta = listaArchi.size ( ) - ( passaggioFine - passaggioInizio );
		if ( delta != 0 ) {
			// mofica corrispondenze
			final HashSet <DatiTrenoCorrispondente> corrispondenzeModificate = new HashSet <> ( );
			for ( final DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni ( idTreno ) ) {
				boolean mod = false;
				{
					final HashSet <TrenoPassaggioCorrispondenza> tpcModificati = new HashSet <> ( );
					for ( final Iterator <TrenoPassaggioCorrispondenza> iTC = dtc.idTreniInArrivo.iterator ( ); iTC.hasNext ( ); ) {
						final TrenoPassaggioCorrispondenza tpc = iTC.next ( );
						// Entries of this train after the start pass are shifted by delta,
						// replaced rather than edited, and each changed connection is saved
						// through setGiroTreni.
						if ( tpc.getPassaggio ( ) > passaggioInizio ) {
							if ( tpc.getIDTreno ( ).equals ( idTreno ) ) {
								final TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza ( tpc.getIDTreno ( ), tpc.getPassaggio ( ) + delta, tpc.getInArrivo ( ), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata );
								iTC.remove ( );
								tpcModificati.add ( tpcNew );
								mod = true;
							}
						}
					}
					dtc.idTreniInArrivo.addAll ( tpcModificati );
				}
				{
					final HashSet <TrenoPassaggioCorrispondenza> tpcModificati = new HashSet <> ( );
					for ( final Iterator <TrenoPassaggioCorrispondenza> iTC = dtc.idTreniInPartenza.iterator ( ); iTC.hasNext ( ); ) {
						final TrenoPassaggioCorrispondenza tpc = iTC.next ( );
						if ( tpc.getPassaggio ( ) > passaggioInizio ) {
							if ( tpc.getIDTreno ( ).equals ( idTreno ) ) {
								final TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza ( tpc.getIDTreno ( ), tpc.getPassaggio ( ) + delta, tpc.getInArrivo ( ), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata );
								iTC.remove ( );
								tpcModificati.add ( tpcNew );
								mod = true;
							}
						}
					}
					dtc.idTreniInPartenza.addAll ( tpcModificati );
				}
				if ( mod ) corrispondenzeModificate.add ( dtc );
			}
			for ( final DatiTrenoCorrispondente dtc : corrispondenzeModificate ) io.getManovre ( ).setGiroTreni ( dtc );
		}
		resetRTCTimeAndFolder ( idTreno );
		io.treniModificati.add ( idTreno );
		io.percorsiTreniModificati.add ( idTreno );
		io.cache.invalidaCachePercorsiEPeriodicita ( idTreno, null );
		if ( !gruppoAzioniAperto ) io.azioniManager.commitGruppoAzioni ( );
	}


	/**
	 * Converts a family train's own pass to a family path pass with its current bounds; null or
	 * single trains throw IllegalArgumentException.
	 */
	@Override
	public int getPassaggioFamigliaDaPassaggioTreno ( final IDTreno idTreno, final int passaggioTreno ) {
		if ( idTreno == null ) throw new IllegalArgumentException ( "null train" );
		if ( idTreno.isTrenoSingolo ( ) ) throw new IllegalArgumentException ( "train cannot be single train" );
		return getPassaggioFamigliaDaPassaggioTreno ( idTreno, passaggioTreno, getDaPassaggioFamiglia ( idTreno ).intValue ( ), getAPassaggioFamiglia ( idTreno ).intValue ( ) ); 
	}


	/**
	 * Trains without a symmetric position count from the start bound: family pass equals train
	 * pass plus start minus 1. The others run the family path backwards from the end bound: family
	 * pass equals end minus train pass plus 1. Example: start 3 maps train pass 2 to family 4; end
	 * 9 maps train pass 2 to family 8.
	 */
	private int getPassaggioFamigliaDaPassaggioTreno ( final IDTreno idTreno, final int passaggioTreno, final int daPassaggioFamiglia, final int aPassaggioFamiglia ) {
		if ( idTreno.getProgressivaTrenoFamigliaSimmetrico ( ) == null ) {
			return passaggioTreno + daPassaggioFamiglia - 1;
		} else {
			return aPassaggioFamiglia - passaggioTreno + 1;
		}
	}


	/**
	 * Public inverse using the train's current bounds; null or single trains throw
	 * IllegalArgumentException.
	 */
	@Override
	public int getPassaggioTrenoDaPassaggioFamiglia(final IDTreno idTreno, final int passaggioFamiglia) {
		if (idTreno == null) {
			throw new IllegalArgumentException("null train");
		}
		if (idTreno.isTrenoSingolo()) {
			throw new IllegalArgumentException("train cannot be single train");
		}
		return getPassaggioTrenoDaPassaggioFamiglia (idTreno, passaggioFamiglia, getDaPassaggioFamiglia(idTreno).intValue(), getAPassaggioFamiglia(idTreno).intValue());
	}
	
	/**
	 * Inverse of the conversion above, returning -1 when the family pass lies outside the train's
	 * bounds. Example: a forward train with start 3 and end 7 maps family 5 to 3, and family 2 or
	 * 8 to -1.
	 */
	public int getPassaggioTrenoDaPassaggioFamiglia(final IDTreno idTreno, final int passaggioFamiglia, final int daPassaggioFamiglia, final int aPassaggioFamiglia) {
		if (idTreno.getProgressivaTrenoFamigliaSimmetrico() == null) {
			final int ret = passaggioFamiglia - daPassaggioFamiglia + 1;
			if (ret > 0 && passaggioFamiglia <= aPassaggioFamiglia) {
				return ret;
			} else {
				return -1;
			}
		} else {
			final int ret = aPassaggioFamiglia - passaggioFamiglia + 1;
			if (ret > 0 && passaggioFamiglia >= daPassaggioFamiglia) {
				return ret;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Calcola i piazzamenti di default per le localita stazione dei treni che non hanno già un binario di piazzamento.
	 */
	public void setPiazzamentiDefault() {
		// calcolo per ogni coppia di archi il binario di default
		final Map<Pair<Integer, Integer>, Integer> mapPiazzamentiDefault = new HashMap<>();
		// For each train, station stops without a track take the family slot track when the train
		// belongs to a family and that slot has one, otherwise the first station default for the
		// arcs in and out, cached per arc pair across all trains. A default choice is also
		// recorded as a per-train override, and family slots are marked PERTRENO.
		for (final IDTreno idt : getListaIDTreni()) {
			Integer idArcoIn = null;
			// A forward family train starting after family pass 1 enters over the family leg
			// before its start; a return train ending before the family end enters over the
			// inverse of the leg after its end; other trains start with no entering arc.
			if (idt.getIDFamiglia() != null) {
				if (io.treni.getDaPassaggioFamiglia(idt).intValue()>1 && idt.getProgressivaTrenoFamiglia() != null) {
                    idArcoIn =  io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).get(io.treni.getDaPassaggioFamiglia(idt).intValue() - 2).datiFamigliaPercorsoArco.idArco;
                } else if (io.treni.getAPassaggioFamiglia(idt).intValue() < io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).size() && idt.isTrenoRitorno()) {
                    idArcoIn =  io.famiglie.getPercorsoFamiglia(idt.getIDFamiglia()).get(io.treni.getAPassaggioFamiglia(idt).intValue() - 1).datiFamigliaPercorsoArco.idArcoInverso;
                }
			}
			for (final DatiPercorsoLocalita dpl : getPercorso(idt)) {
				final Integer idArcoOut = dpl.datiPercorsoArco == null ? null : Integer.valueOf(dpl.datiPercorsoArco.idArco);
				if (io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getTipo().isStazione() && dpl.idBinarioPiazzamento == null) {
                    Integer idBinario = null;
                    if (idt.getIDFamiglia() != null) {
                        if (idt.getProgressivaTrenoFamiglia() != null) {
                            idBinario = io.percorsoFamiglie.get(idt.getIDFamiglia()).get(io.treni.getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).getPiazzamento1();
                        } else {
                            idBinario = io.percorsoFamiglie.get(idt.getIDFamiglia()).get(io.treni.getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).getPiazzamento2();
                        }
                    }
                    if (idBinario == null) {
    					// Results are cached per pair of entering and leaving arcs in
    					// mapPiazzamentiDefault; a missing station matrix caches null.
    					final Pair<Integer, Integer> archiPair = new Pair<>(idArcoIn, idArcoOut);
    					if (!mapPiazzamentiDefault.containsKey(archiPair)) {
    						final MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
    						if (ms == null) {
    							mapPiazzamentiDefault.put(archiPair, null);
    						} else {
    							final List<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIn, idArcoOut, dpl.tipoPassaggio, false);
    							final Integer binarioDefault = binariDefault != null && !binariDefault.isEmpty() ? binariDefault.get(0) : null;
    							mapPiazzamentiDefault.put(archiPair, binarioDefault);
    						}
    					}
    					dpl.idBinarioPiazzamento = mapPiazzamentiDefault.get(archiPair);
    					if (!io.piazzamentiDiversi.containsKey(idt)) {
    						io.piazzamentiDiversi.put(idt, new HashMap<Integer, DatiPercorsoPiazzamento>());
    					}
    					final DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento();
    					dpp.idTreno = idt;
    					// Family trains key overrides by family pass, single trains by their own
    					// pass.
    					final int passaggioChiave = idt.getIDFamiglia() != null ? getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) : dpl.passaggio;
    					dpp.passaggioFamiglia = passaggioChiave;
    					dpp.idBinario = dpl.idBinarioPiazzamento;
                        io.piazzamentiDiversi.get(idt).put(passaggioChiave, dpp);
                    } else {
                        dpl.idBinarioPiazzamento = idBinario;
                    }
                    if (idt.getIDFamiglia() != null) {
                        if (idt.getProgressivaTrenoFamiglia() != null) {
                            io.percorsoFamiglie.get(idt.getIDFamiglia()).get(getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO);
                        } else {
                            io.percorsoFamiglie.get(idt.getIDFamiglia()).get(getPassaggioFamigliaDaPassaggioTreno(idt, dpl.passaggio) - 1).setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO);
                        }
                    }
				}
				// The leaving arc becomes the entering arc of the next stop.
				idArcoIn = idArcoOut;
			}
		}
	}

	/**
	 * Effective track at a pass: the stop's own track; else, for family trains, the family slot
	 * track for the train's direction when that slot is not default; else the first station
	 * default for the arcs in and out, taken from the family path for family trains. Returns null
	 * for a pass out of range, a missing station matrix, no default choice, or a family pass
	 * outside the train's range.
	 */
	@Override
	public Integer getIdBinarioPiazzamentoCalcolato(IDTreno idTreno, int passaggio) {
		DatiPercorsoLocalita dpl=null;
		List<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
		if ((percorso==null) ||
			(passaggio<1) || (passaggio>percorso.size()))
			   return null;

		dpl=percorso.get(passaggio-1);

		if (dpl.idBinarioPiazzamento!=null) {

			// Se è stato impostato un piazzamento, ritorna questo
			return dpl.idBinarioPiazzamento;
        }
		else {

			//Se non è stato impostato il piazzamento sul treno, ricalcola
			if (dpl.idTreno.getIDFamiglia()!=null) {
				// è un treno di una famiglia
				int passaggioFamiglia=io.getTreni().getPassaggioFamigliaDaPassaggioTreno(dpl.idTreno, dpl.passaggio);
				if (passaggioFamiglia>0) {
					DatiFamigliaPercorsoLocalita dfpl=io.getFamiglie().getPercorsoFamiglia(dpl.idTreno.getIDFamiglia()).get(passaggioFamiglia-1);

					// Se è un treno di andata ed è stato specificato un piazzamento non di default, ritorna il piazzamento
					if (dpl.idTreno.isTrenoAndata() && !dfpl.isPiazzamentoDefault1() && dfpl.getPiazzamento1()!=null)
						return dfpl.getPiazzamento1();
					// Se è un treno di ritorno ed è stato specificato un piazzamento non di default, ritorna il piazzamento
					else if (dpl.idTreno.isTrenoRitorno() && !dfpl.isPiazzamentoDefault2() && dfpl.getPiazzamento2()!=null)
						return dfpl.getPiazzamento2();

					// se non riesce a ritornarlo prima, prova con il piazzamento di default 
					MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
					if (ms==null)
						return null;
					Integer init = dfpl.passaggio>1 ? Integer.valueOf(io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio-2).datiFamigliaPercorsoArco.idArco) : null;
					Integer end = dfpl.datiFamigliaPercorsoArco!=null ? Integer.valueOf(dfpl.datiFamigliaPercorsoArco.idArco) : null;
					List<Integer> defTrackChoices = ms.leggiSceltaDefaultBinari(init, end, dfpl.tipoPassaggio, false);
					if (defTrackChoices==null || defTrackChoices.isEmpty())
						return null;
					return defTrackChoices.get(0);
				}
			}
			else {
				// non è un treno di una famiglia
				MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
				if (ms==null)
					return null;
				Integer init = dpl.passaggio>1 ? Integer.valueOf(io.getTreni().getPercorso(dpl.idTreno).get(dpl.passaggio-2).datiPercorsoArco.idArco) : null;
				Integer end = dpl.datiPercorsoArco!=null ? Integer.valueOf(dpl.datiPercorsoArco.idArco) : null;
				List<Integer> defTrackChoices = ms.leggiSceltaDefaultBinari(init, end, dpl.tipoPassaggio, false);
				if (defTrackChoices==null || defTrackChoices.isEmpty())
					return null;
				return defTrackChoices.get(0);
			}
		}
		return null;
	}

	/**
	 * True when the track at a pass comes from station defaults, mirroring
	 * getIdBinarioPiazzamentoCalcolato: false for a stop's own track or a non-default family slot
	 * track with a track. Passes out of range count as calculated.
	 */
	@Override
	public boolean isPiazzamentoCalcolato(IDTreno idTreno, int passaggio) {
		DatiPercorsoLocalita dpl = null;
		int passaggioFamiglia = -1;
		List<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
		if ((percorso==null) ||
			(passaggio<1) || (passaggio>percorso.size()))
			   return true;

		dpl=percorso.get(passaggio-1);

		//Se è stato impostato il piazzamento del treno, ritorna false
		if (dpl.idBinarioPiazzamento!=null)
			return false;
		else {
			// Se non è stato impostato il piazzamento sul treno, controlla il piazzamento sulla famiglia
			if (dpl.idTreno.getIDFamiglia()!=null) {
				// è un treno di una famiglia
				passaggioFamiglia=io.getTreni().getPassaggioFamigliaDaPassaggioTreno(dpl.idTreno, dpl.passaggio);
				if (passaggioFamiglia>0) {
					DatiFamigliaPercorsoLocalita dfpl=io.getFamiglie().getPercorsoFamiglia(dpl.idTreno.getIDFamiglia()).get(passaggioFamiglia-1);

					// Se è un treno di andata ed è stato specificato un piazzamento non di default, ritorna false
					if (dpl.idTreno.isTrenoAndata() && !dfpl.isPiazzamentoDefault1() && dfpl.getPiazzamento1()!=null)
						return false;
					// Se è un treno di ritorno ed è stato specificato un piazzamento non di default, ritorna false
					else if (dpl.idTreno.isTrenoRitorno() && !dfpl.isPiazzamentoDefault2() && dfpl.getPiazzamento2()!=null)
						return false;
				}
			}
		}
		return true;
	}
}
